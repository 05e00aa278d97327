// Stand-in for the VIN recognition SDK's kernel, which can't be had here. It can verify no licence,
// so it never starts: initVinKernal never returns success (0).
package com.ocrgroup.vin;

import android.content.Context;

import com.ocrgroup.utils.VinConfig;

import java.io.File;

public class VINAPI {
    /** Status when the licence file named by VinConfig.licenseId (none yet) is not in the app's files folder. */
    public static final int LICENCE_MISSING = 1;
    /** Status when the licence file is there but can't be verified. */
    public static final int LICENCE_REFUSED = 2;
    private static final VINAPI INSTANCE = new VINAPI();
    public final int VERSION_CODE = 1;

    public static VINAPI getVinInstance() {
        return INSTANCE;
    }

    public int initVinKernal(Context context) {
        boolean present = VinConfig.licenseId != null && new File(context.getFilesDir(), VinConfig.licenseId).exists();
        return present ? LICENCE_REFUSED : LICENCE_MISSING;
    }

    public String VinGetVersionInfo() {
        return "stand-in";
    }

    /** The stand-in kernel holds nothing to release. */
    public void releaseKernal() {
    }
}
