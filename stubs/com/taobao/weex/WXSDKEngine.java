// Stand-in for the uni-app/Weex host's class: only what UniOcrModule uses. The host loads the module.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        /** The page instance that the host sets before it calls the module. */
        public WXSDKInstance mWXSDKInstance;

        /** The host hands each activity result of its page here. */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /** The host hands each permission answer of its page here. */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public abstract void destroy();
    }
}
