/*
 * Stand-in for the uni-app host (not served by any registry): the JS callback handed to a module
 * method. It is a JSCallback, so the modules may store it where they keep JSCallbacks.
 */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
