// Stand-in for the VIN recognition SDK's camera and import screens (no camera or album here). It
// starts the kernel and, as the licence is refused, finishes at once with the kernel's status.
package com.ocrgroup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ocrgroup.vin.VINAPI;

public class StandInVinActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VINAPI api = VINAPI.getVinInstance();
        int recogCode = api.initVinKernal(this);
        api.releaseKernal();
        setResult(RESULT_OK, new Intent().putExtra("recogCode", String.valueOf(recogCode)).putExtra("vinResult", ""));
        finish();
    }
}
