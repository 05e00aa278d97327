/*
 * Connects a Weex/uni-app JavaScript page to a VIN recognition SDK. The exposed launch methods put
 * the caller's auth code and crop flag into the static VinConfig and pass the license and model
 * files to VinStreamUtil.initLicenseFile. They then start one of three recognition activities for
 * a result, first requesting camera and storage permission on Android 6.0 and later.
 * onRequestPermissionsResult resumes a launch once both permissions are granted. onActivityResult
 * turns the returned intent extras into a map and hands it to the JSCallback kept in a field, so
 * each new launching call replaces the callback that a pending result will reach.
 */
package uni.ocr.io.uniplugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ocrgroup.activity.ScanVinActivity;
import com.ocrgroup.activity.VinRecogActivity;
import com.ocrgroup.activity.VinSystemActivity;
import com.ocrgroup.utils.VinConfig;
import com.ocrgroup.utils.VinStreamUtil;
import com.ocrgroup.vin.VINAPI;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Each launch is split across calls: a JS method stores the callback and starts an activity, and
 * the matching override later answers through that stored callback.
 */
public class UniOcrModule extends WXSDKEngine.DestroyableModule {
    /**
     * Set by the three launchers and initLicenseFile, and read in onActivityResult, which runs
     * after the launching call has returned, so it must still hold that call's callback then.
     */
    private JSCallback jsCallback;
    private Map<String, Object> resultMap;
    /**
     * All three VIN launchers and the permission resumptions use this one code, so results from
     * ScanVinActivity, VinRecogActivity and VinSystemActivity all go through the same branch of
     * onActivityResult.
     */
    private static final int VIN_RECOG_CODE = 101;
    /**
     * Each permission code stands for one activity, which is how onRequestPermissionsResult knows
     * which screen to start once access is granted.
     */
    private static final int VIN_SCAN_PERMISSION_CODE = 102;
    private static final int VIN_IMPORT_PERMISSION_CODE = 103;
    private static final int VIN_SYSTEM_PERMISSION_CODE = 104;
    /**
     * A result returned under 201 takes the plate branch of onActivityResult, which reads
     * different extras and keys than the VIN branch.
     */
    private static final int PLATE_REQUEST_CODE = 201;
    private static final int PLATE_SCAN_PERMISSION_CODE = 202;

    /**
     * Starts the live camera scanner; if the Weex context is not an Activity nothing runs and the
     * callback is never invoked.
     */
    @JSMethod(uiThread = true)
    public void showVinCamera(JSONObject options, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // The license file name is authCode plus ".lic", e.g. "abc" gives "abc.lic"; a missing
            // authCode gives "null.lic" by Java string concatenation.
            VinConfig.licenseId = options.getString("authCode") + ".lic";
            VinConfig.isLicWirte = VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), VinConfig.licenseId);
            // VinConfig is static, so the crop flag is reset here; otherwise a value left by an
            // earlier album or system call would carry into the camera scan.
            VinConfig.isImportCrop = false;
            // The model files go through the same helper as the license, and their return values
            // are not kept.
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.bin");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.dic");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.param");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.bin");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.param");
            // Runtime permissions exist only from API 23; below that they are granted at install
            // time, so the scanner starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If either permission is missing, both are requested, and the launch continues in
                // onRequestPermissionsResult under code 102 instead of here.
                if ((ContextCompat.checkSelfPermission(mWXSDKInstance
                        .getContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                            new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, VIN_SCAN_PERMISSION_CODE);
                } else {
                    // Started from the host activity with code 101, so the result arrives in
                    // onActivityResult and is reported through the stored callback.
                    Intent intent = new Intent(mWXSDKInstance.getContext(), ScanVinActivity.class);
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
                }
            } else {
                Intent intent = new Intent(mWXSDKInstance.getContext(), ScanVinActivity.class);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
            }
        }
    }

    /**
     * Same sequence as showVinCamera, but it starts VinRecogActivity, reads the crop flag from
     * options and requests permissions under code 103.
     */
    @JSMethod(uiThread = true)
    public void showVinAlbum(JSONObject options, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            VinConfig.licenseId = options.getString("authCode") + ".lic";
            VinConfig.isLicWirte = VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), VinConfig.licenseId);
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.bin");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.dic");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.param");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.bin");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.param");
            // Only the exact string "1" turns cropping on, and any other value turns it off;
            // needTailor must be present because equals is called on the returned string.
            VinConfig.isImportCrop = options.getString("needTailor").equals("1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((ContextCompat.checkSelfPermission(mWXSDKInstance
                        .getContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                            new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, VIN_IMPORT_PERMISSION_CODE);
                } else {
                    Intent intent = new Intent(mWXSDKInstance.getContext(), VinRecogActivity.class);
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
                }
            } else {
                Intent intent = new Intent(mWXSDKInstance.getContext(), VinRecogActivity.class);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
            }
        }
    }

    /**
     * Same sequence again for VinSystemActivity with permission code 104; here the crop flag is
     * set before the files are prepared, which changes nothing because the two steps are
     * independent.
     */
    @JSMethod(uiThread = true)
    public void showVinSystem(JSONObject options, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            VinConfig.isImportCrop = options.getString("needTailor").equals("1");
            VinConfig.licenseId = options.getString("authCode") + ".lic";
            VinConfig.isLicWirte = VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), VinConfig.licenseId);
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.bin");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.dic");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.param");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.bin");
            VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.param");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((ContextCompat.checkSelfPermission(mWXSDKInstance
                        .getContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                            new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, VIN_SYSTEM_PERMISSION_CODE);
                } else {
                    Intent intent = new Intent(mWXSDKInstance.getContext(), VinSystemActivity.class);
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
                }
            } else {
                Intent intent = new Intent(mWXSDKInstance.getContext(), VinSystemActivity.class);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
            }
        }
    }

    /**
     * Answers at once through the passed callback rather than the stored field, so a pending
     * launch keeps its own callback.
     */
    @JSMethod(uiThread = true)
    public void getVinVersion(JSONObject options, JSCallback jsCallback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            VINAPI api = VINAPI.getVinInstance();
            // The kernel is initialised only to read its version and is released before the answer
            // is built, so nothing is held after the call.
            api.initVinKernal(mWXSDKInstance.getContext());
            String versionInfo = api.VinGetVersionInfo();
            api.releaseKernal();
            resultMap = new HashMap<>();
            resultMap.put("version", versionInfo + "." + VINAPI.getVinInstance().VERSION_CODE);
            // The reply is the kernel version, a dot and VERSION_CODE, e.g. "5.1" and 20 give
            // "5.1.20".
            jsCallback.invoke(versionInfo + "." + VINAPI.getVinInstance().VERSION_CODE);
        }
    }

    /**
     * Prepares the license and model files without launching anything or checking for an Activity,
     * then replies with the stored license result.
     */
    @JSMethod(uiThread = true)
    public void initLicenseFile(JSONObject options, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        VinConfig.licenseId = options.getString("authCode") + ".lic";
        // isImportScan must be present, since the Integer is unboxed for the comparison with 1.
        VinConfig.isImportScan = options.getInteger("isImportScan") == 1;
        VinConfig.isLicWirte = VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), VinConfig.licenseId);
        VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.bin");
        VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.dic");
        VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_recog_moblie.param");
        VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.bin");
        VinStreamUtil.initLicenseFile(mWXSDKInstance.getContext(), "vin_line_moblie.param");
        // The reply is the text "VinConfig.isLicWirte:" followed by true or false from the license
        // step.
        this.jsCallback.invoke("VinConfig.isLicWirte:" + VinConfig.isLicWirte);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent sends nothing back to JS, so the stored callback stays unanswered.
        if (data != null && requestCode == VIN_RECOG_CODE) {
            String vinResult = data.getStringExtra("vinResult");
            String recogCode = data.getStringExtra("recogCode");
            String vinThumbPath = data.getStringExtra("vinThumbPath");
            String vinAreaPath = data.getStringExtra("vinAreaPath");
            resultMap = new HashMap<>();
            Log.e("result:", vinResult);
            Log.e("recogCode:", recogCode);
            // Whether or not recogCode is "0", the map carries vinResult and the code under the
            // key "errocode". The two image paths are added only when non-empty, so the JS side
            // must treat them as optional.
            if (recogCode.equals("0")) {
                resultMap.put("vinResult", vinResult);
                resultMap.put("errocode", recogCode);
                if (!TextUtils.isEmpty(vinAreaPath)) {
                    resultMap.put("vinAreaPath", vinAreaPath);
                }
                if (!TextUtils.isEmpty(vinThumbPath)) {
                    resultMap.put("vinThumbPath", vinThumbPath);
                }
            } else {
                resultMap.put("vinResult", vinResult);
                resultMap.put("errocode", recogCode);
                if (!TextUtils.isEmpty(vinAreaPath)) {
                    resultMap.put("vinAreaPath", vinAreaPath);
                }
                if (!TextUtils.isEmpty(vinThumbPath)) {
                    resultMap.put("vinThumbPath", vinThumbPath);
                }
            }
            jsCallback.invoke(resultMap);
        } else if (data != null && requestCode == PLATE_REQUEST_CODE) {
            String result = data.getStringExtra("result");
            String imgSmallPath = data.getStringExtra("imgSamllPath");
            String imgAreaPath = data.getStringExtra("imgAreaPath");
            // This local map is separate from the resultMap field, so a plate result leaves the
            // field as it was.
            Map<String, Object> resultMap = new HashMap<>();
            Log.e("result:", result);
            resultMap.put("recogResult", result);
            if (!TextUtils.isEmpty(imgAreaPath)) {
                resultMap.put("AreaPath", imgAreaPath);
            }
            if (!TextUtils.isEmpty(imgSmallPath)) {
                resultMap.put("ThumbPath", imgSmallPath);
            }
            jsCallback.invoke(resultMap);
        }
    }

    /**
     * Each code replays the launch that was deferred for lack of permission, so a granted request
     * opens the same activity the JS call asked for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case VIN_SCAN_PERMISSION_CODE:
                // grantResults[0] is CAMERA and grantResults[1] WRITE_EXTERNAL_STORAGE, in the request's
                // order. An empty permissions array, as on a cancelled request, starts nothing.
                if (permissions.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    // On denial only a short toast is shown, and the JS callback is not invoked.
                    Toast.makeText(mWXSDKInstance.getContext(), "请允许权限在识别", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(mWXSDKInstance.getContext(), ScanVinActivity.class);
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
                }
                break;
            // Same check as the scan case, resuming VinRecogActivity for the album launch.
            case VIN_IMPORT_PERMISSION_CODE:
                if (permissions.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mWXSDKInstance.getContext(), "请允许权限在识别", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(mWXSDKInstance.getContext(), VinRecogActivity.class);
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
                }
                break;
            // Same check again, resuming VinSystemActivity.
            case VIN_SYSTEM_PERMISSION_CODE:
                if (permissions.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mWXSDKInstance.getContext(), "请允许权限在识别", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(mWXSDKInstance.getContext(), VinSystemActivity.class);
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, VIN_RECOG_CODE);
                }
                break;
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Exposed to JS; it runs destroy, whose body is empty, so the stored callback and VinConfig
     * keep their values.
     */
    @JSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }


}
