// Stand-in for the uni-app/Weex host's callback that carries a reply back to JS.
package com.taobao.weex.bridge;

/**
 * Weex's JSCallback also declares invokeAndKeepAlive; with only invoke here, lambdas and method
 * references fit it.
 */
public interface JSCallback {
    void invoke(Object data);
}
