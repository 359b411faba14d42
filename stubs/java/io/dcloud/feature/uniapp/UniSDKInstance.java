package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime's page instance: only what the modules call, the context it runs
 * in.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
