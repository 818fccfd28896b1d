package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the library class com.adjust.sdk.AdjustConfig, holding only what the callers and
 * the Util stand-in read: the context and the two flags that restrict reading device ids.
 */
public class AdjustConfig {
    public Context context;
    public boolean playStoreKidsAppEnabled;
    public boolean coppaCompliantEnabled;

    public AdjustConfig(Context context) {
        this.context = context;
    }
}
