/*
 * Runs one @JSMethod of UniOcrModule, named by a system property, on a Robolectric activity, then
 * answers as the host would until the page has no start left. Permission requests get answers that
 * are all granted or all denied. Other activities either get a result built from the result
 * property or are run for real, and their result goes back to the module. Every reply to JS is
 * printed.
 */
package uni.ocr.io.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * Does the uni-app host's part for one JS call, under Robolectric:
 * mvn test -Dtest=UniOcrExample -Dmethod=showVinCamera -Doptions='{"authCode":"demo"}'
 * [-Dgrant=false] [-Dresult='{"recogCode":"0","vinResult":"..."}' [-DrequestCode=201]]
 */
@RunWith(RobolectricTestRunner.class)
public class UniOcrExample {
    @Test
    public void run() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniOcrModule module = new UniOcrModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        JSCallback print = data -> System.out.println("JS receives: " + data);

        String name = System.getProperty("method", "showVinCamera");
        // Takes the first public method of that name that is marked @JSMethod; orElseThrow ends
        // the run when none matches.
        Method method = Arrays.stream(UniOcrModule.class.getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)).findFirst().orElseThrow();
        // Methods with parameters are called as (options, callback); a missing options property
        // gives an empty object.
        if (method.getParameterCount() == 0) {
            method.invoke(module);
        } else {
            method.invoke(module, JSONObject.parseObject(System.getProperty("options", "{}")), print);
        }

        // Each pass removes one start from the queue. An answer may start another, such as the
        // scan screen after a grant, and the next pass picks that up.
        for (IntentForResult next; (next = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                String[] permissions = next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // Only the exact value false denies; with no property set, the request is granted.
                boolean grant = !"false".equals(System.getProperty("grant"));
                System.out.println("Asks " + Arrays.toString(permissions) + " (" + next.requestCode + "): "
                        + (grant ? "granted" : "denied"));
                if (grant) {
                    // Granting on the application too lets later permission checks see the grant,
                    // not just the answers array.
                    shadowOf(page.getApplication()).grantPermissions(permissions);
                }
                int[] answers = new int[permissions.length];
                Arrays.fill(answers, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                module.onRequestPermissionsResult(next.requestCode, permissions, answers);
                if (ShadowToast.getTextOfLatestToast() != null) {
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
                continue;
            }
            String activity = next.intent.getComponent().getClassName();
            System.out.println("Starts " + activity + " (" + next.requestCode + ")");
            // Every value becomes a string extra, so {"recogCode":0} gives "0".
            String result = System.getProperty("result");
            if (result != null) {
                Intent data = new Intent();
                for (Map.Entry<String, Object> extra : JSONObject.parseObject(result).entrySet()) {
                    data.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
                }
                // -DrequestCode, when set, replaces the started code; 201, for example, reaches
                // the module's other result branch.
                module.onActivityResult(Integer.getInteger("requestCode", next.requestCode), Activity.RESULT_OK, data);
            } else {
                // The activity is built from the started intent and run through setup; whatever
                // result it set before finishing goes back to the module.
                Activity started = Robolectric.buildActivity(
                        Class.forName(activity).asSubclass(Activity.class), next.intent).setup().get();
                module.onActivityResult(next.requestCode, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
            }
        }
    }
}
