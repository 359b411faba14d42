package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class: the host creates the module, sets
 * mUniSDKInstance and calls its UniJSMethod methods.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public String getModuleName() {
        return getClass().getSimpleName();
    }
}
