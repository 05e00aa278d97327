/*
 * Robolectric tests of UniOcrModule's JS methods and of the host callbacks that feed it permission
 * answers and activity results. Each test gets a fresh page activity and a module whose instance
 * points at it. The callback is replies::add, so replies holds, in order, what JS would receive.
 * Started activities, permission requests included, are read back one by one from the page's
 * shadow queue. VinConfig fields are static, so tests check them right after the call that sets
 * them.
 */
package uni.ocr.io.uniplugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.ocrgroup.activity.ScanVinActivity;
import com.ocrgroup.activity.VinRecogActivity;
import com.ocrgroup.activity.VinSystemActivity;
import com.ocrgroup.utils.VinConfig;
import com.ocrgroup.vin.VINAPI;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UniOcrModuleTest {
    private final List<Object> replies = new ArrayList<>();
    /**
     * JUnit builds a new instance per test, so every test starts with its own page, module and
     * empty queue.
     */
    private final Activity page = newPage();
    private final UniOcrModule module = moduleOn(page);

    private static Activity newPage() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Any Context will do, so a test can also put the module on the application instead of an
     * activity.
     */
    private UniOcrModule moduleOn(Context context) {
        UniOcrModule module = new UniOcrModule();
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    private static JSONObject options(String json) {
        return JSONObject.parseObject(json);
    }

    /**
     * With both permissions held, the show calls start their activity instead of asking.
     */
    private void grant() {
        shadowOf(page.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Removes and returns the next started activity, or null when there is none.
     */
    private IntentForResult started() {
        return shadowOf(page).getNextStartedActivityForResult();
    }

    /**
     * Every show call is expected to start its screen with request code 101; when nothing was
     * started, next is null and the check fails on it.
     */
    private void assertStarted(Class<?> activity) {
        IntentForResult next = started();
        assertEquals(activity.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
    }

    /**
     * Static and given a page, so it can check pages other than the field one; the permissions
     * must come in exactly this order.
     */
    private static void assertAskedPermissions(Activity page, int requestCode) {
        IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertEquals(requestCode, request.requestCode);
    }

    /**
     * Extras shaped as a finished scan returns them; a null path puts a null extra.
     */
    private Intent vinData(String recogCode, String areaPath, String thumbPath) {
        return new Intent().putExtra("vinResult", "LSVAU2180N2183294").putExtra("recogCode", recogCode)
                .putExtra("vinAreaPath", areaPath).putExtra("vinThumbPath", thumbPath);
    }

    /**
     * Each call has its own page, so its request is the first on that page's queue: camera 102,
     * album 103, system 104.
     */
    @Test
    public void showCallsAskForCameraAndStorageWithTheirOwnCodes() {
        JSONObject options = options("{\"authCode\":\"demo\",\"needTailor\":\"0\"}");
        module.showVinCamera(options, replies::add);
        assertAskedPermissions(page, 102);
        Activity albumPage = newPage();
        moduleOn(albumPage).showVinAlbum(options, replies::add);
        assertAskedPermissions(albumPage, 103);
        Activity systemPage = newPage();
        moduleOn(systemPage).showVinSystem(options, replies::add);
        assertAskedPermissions(systemPage, 104);
    }

    /**
     * isImportCrop follows needTailor: "1" gives true, while "0" or no key gives false. replies
     * stays empty because the started screens never run.
     */
    @Test
    public void showCallsWithPermissionsStartTheirActivityAndSetCrop() {
        grant();
        module.showVinAlbum(options("{\"authCode\":\"demo\",\"needTailor\":\"1\"}"), replies::add);
        assertStarted(VinRecogActivity.class);
        assertTrue(VinConfig.isImportCrop);
        module.showVinCamera(options("{\"authCode\":\"demo\"}"), replies::add);
        assertStarted(ScanVinActivity.class);
        assertFalse(VinConfig.isImportCrop);
        module.showVinSystem(options("{\"authCode\":\"demo\",\"needTailor\":\"1\"}"), replies::add);
        assertStarted(VinSystemActivity.class);
        assertTrue(VinConfig.isImportCrop);
        module.showVinSystem(options("{\"authCode\":\"demo\",\"needTailor\":\"0\"}"), replies::add);
        assertFalse(VinConfig.isImportCrop);
        assertTrue(replies.isEmpty());
    }

    /**
     * No permissions are held here, yet the licence is still handled. authCode demo gives
     * licenseId demo.lic, a copied file and isLicWirte true; for other there is no file to copy,
     * so isLicWirte turns false.
     */
    @Test
    public void licenceFileIsCopiedOnlyWhenTheAppShipsIt() {
        module.showVinCamera(options("{\"authCode\":\"demo\"}"), replies::add);
        assertEquals("demo.lic", VinConfig.licenseId);
        assertTrue(VinConfig.isLicWirte);
        assertTrue(new File(page.getFilesDir(), "demo.lic").exists());
        module.showVinCamera(options("{\"authCode\":\"other\"}"), replies::add);
        assertFalse(VinConfig.isLicWirte);
    }

    /**
     * The show call copies demo.lic, so the scan screen's initVinKernal finds it and returns
     * LICENCE_REFUSED (2). The screen finishes with recogCode "2" and vinResult "", which JS
     * receives as errocode "2".
     */
    @Test
    public void cameraScanReachesJsWithTheKernelsRefusal() {
        grant();
        module.showVinCamera(options("{\"authCode\":\"demo\"}"), replies::add);
        IntentForResult next = started();
        Activity scan = Robolectric.buildActivity(ScanVinActivity.class, next.intent).setup().get();
        module.onActivityResult(next.requestCode, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(Map.of("vinResult", "", "errocode", String.valueOf(VINAPI.LICENCE_REFUSED)), replies.get(0));
    }

    /**
     * Expects the kernel's version info and VERSION_CODE joined by a dot, with VERSION_CODE 1
     * here.
     */
    @Test
    public void getVinVersionRepliesVersionAndCode() {
        module.getVinVersion(options("{}"), replies::add);
        assertEquals(List.of("stand-in." + VINAPI.getVinInstance().VERSION_CODE), replies);
    }

    /**
     * isImportScan follows the number, 1 giving true and 0 false; each reply reports whether the
     * licence for that authCode was written.
     */
    @Test
    public void initLicenseFileRepliesAndSetsImportScan() {
        module.initLicenseFile(options("{\"authCode\":\"demo\",\"isImportScan\":1}"), replies::add);
        assertTrue(VinConfig.isImportScan);
        module.initLicenseFile(options("{\"authCode\":\"none\",\"isImportScan\":0}"), replies::add);
        assertFalse(VinConfig.isImportScan);
        assertEquals(List.of("VinConfig.isLicWirte:true", "VinConfig.isLicWirte:false"), replies);
    }

    @Test
    public void activityResultsReachJs() {
        // The show call comes first because onActivityResult takes no callback; its replies go to
        // the one given here.
        module.showVinCamera(options("{\"authCode\":\"demo\"}"), replies::add);
        module.onActivityResult(101, Activity.RESULT_OK, vinData("0", "/a.jpg", "/t.jpg"));
        module.onActivityResult(101, Activity.RESULT_OK, vinData("0", "", null));
        module.onActivityResult(101, Activity.RESULT_CANCELED, null);
        module.onActivityResult(201, Activity.RESULT_OK, new Intent().putExtra("result", "A12345")
                .putExtra("imgAreaPath", "/pa.jpg").putExtra("imgSamllPath", "/pt.jpg"));
        // Code 101 maps recogCode to errocode and adds each path only when it is set and
        // non-empty. The cancelled result sends nothing, so four results give three replies. Code
        // 201 renames result, imgAreaPath and imgSamllPath to recogResult, AreaPath and ThumbPath.
        assertEquals(List.of(
                Map.of("vinResult", "LSVAU2180N2183294", "errocode", "0", "vinAreaPath", "/a.jpg", "vinThumbPath", "/t.jpg"),
                Map.of("vinResult", "LSVAU2180N2183294", "errocode", "0"),
                Map.of("recogResult", "A12345", "AreaPath", "/pa.jpg", "ThumbPath", "/pt.jpg")), replies);
    }

    /**
     * Any denial, or no answers at all, shows the toast and starts nothing; reset clears the toast
     * so each check sees a new one.
     */
    @Test
    public void deniedPermissionsToastAndGrantedStartTheMatchingActivity() {
        String[] permissions = {CAMERA, WRITE_EXTERNAL_STORAGE};
        module.onRequestPermissionsResult(102, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请允许权限在识别", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        module.onRequestPermissionsResult(103, new String[0], new int[0]);
        assertEquals("请允许权限在识别", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        module.onRequestPermissionsResult(104, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("请允许权限在识别", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started anything.
        assertNull(started());
        // All granted starts the screen matching the code: 102 ScanVinActivity, 103
        // VinRecogActivity, 104 VinSystemActivity, each with code 101.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        module.onRequestPermissionsResult(102, permissions, granted);
        assertStarted(ScanVinActivity.class);
        module.onRequestPermissionsResult(103, permissions, granted);
        assertStarted(VinRecogActivity.class);
        module.onRequestPermissionsResult(104, permissions, granted);
        assertStarted(VinSystemActivity.class);
    }

    @Test
    public void withoutAnActivityNothingStartsAndNothingReplies() {
        // On the application, which is not an Activity, the module is expected to start nothing
        // and reply nothing, even to getVinVersion.
        Context app = RuntimeEnvironment.getApplication();
        UniOcrModule module = moduleOn(app);
        JSONObject options = options("{\"authCode\":\"demo\",\"needTailor\":\"1\"}");
        module.showVinCamera(options, replies::add);
        module.showVinAlbum(options, replies::add);
        module.showVinSystem(options, replies::add);
        module.getVinVersion(options, replies::add);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void dismissDestroysTheModule() {
        // A one-element array lets the anonymous subclass record the call, since it can only
        // capture effectively final locals.
        boolean[] destroyed = {false};
        new UniOcrModule() {
            @Override
            public void destroy() {
                destroyed[0] = true;
            }
        }.dismiss();
        assertTrue(destroyed[0]);
    }
}
