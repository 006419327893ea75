/*
 * Stand-in for the JPush Android push client (not served by the registries here; the served
 * io.github.jpush:jiguang-sdk is the server-side REST SDK). It holds the members the app calls;
 * no push service is started and no message ever arrives.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /** Starts the push client for this application: nothing to start here. */
    public static void init(Context context) {
    }
}
