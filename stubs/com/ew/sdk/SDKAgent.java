// Stand-in for com.ew.sdk.SDKAgent, the app maker's ad SDK (not served). It shows no ads and runs
// no tasks (listeners are ignored): hasVideo is false, so no rewarded video unlocks anything.
// Online parameters come from the JSON object in filesDir/sdk_params.json (key -> string), which
// a run or test may write.
package com.ew.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SDKAgent {

    static Context context;

    public static void setUnityZoneId(String zoneId) {
    }

    public static void setVersionCheckEnable(boolean enable) {
    }

    public static void setTransparentNavBar(boolean transparent) {
    }

    public static void setHomeShowInterstitial(boolean show) {
    }

    public static void autoShowPolicy(boolean show) {
    }

    public static void setTaskActivedListener(TaskActiveListener listener) {
    }

    public static void setAdListener(AdListener listener) {
    }

    public static void setPolicyResult(boolean accepted) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static boolean hasVideo(String placement) {
        return false;
    }

    public static void showVideo(String placement) {
    }

    public static boolean getCheckCtrl() {
        return false;
    }

    /** The value of key in filesDir/sdk_params.json, or "" when the file or the key is missing. */
    public static String getOnlineParam(String key) {
        if (context == null) {
            return "";
        }
        File file = new File(context.getFilesDir(), "sdk_params.json");
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8")).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
