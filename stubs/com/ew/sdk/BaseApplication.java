// Stand-in for com.ew.sdk.BaseApplication, the application base class of the app maker's ad SDK
// (not served). It only hands the application context to the SDKAgent stand-in and to the
// plugin context that the SDK's install check reads.
package com.ew.sdk;

import android.app.Application;

import com.ew.sdk.plugin.PluginContext;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SDKAgent.context = this;
        PluginContext.appContext = this;
    }
}
