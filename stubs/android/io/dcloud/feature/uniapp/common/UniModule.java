/*
 * Stand-in for the uni-app host (not served by any registry): the base class of a native module.
 * The host creates the module and sets the instance it runs in.
 */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public abstract class UniModule {
    public WXSDKInstance mWXSDKInstance;
}
