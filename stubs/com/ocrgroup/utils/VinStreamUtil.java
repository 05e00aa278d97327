// Stand-in for the VIN recognition SDK's file helper: copies an app asset to where the kernel reads it.
package com.ocrgroup.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VinStreamUtil {
    /** Copies the app's asset {@code name} into its files folder; false when there is no such asset or it can't be written. */
    public static boolean initLicenseFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
