package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback: the host hands one in, the module answers JS
 * through invoke.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
