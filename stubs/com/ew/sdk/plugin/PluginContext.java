// Stand-in for com.ew.sdk.plugin.PluginContext of the app maker's ad SDK (not served): the
// application context that the SDK's host sets when it starts.
package com.ew.sdk.plugin;

import android.content.Context;

public class PluginContext {

    public static Context appContext;
}
