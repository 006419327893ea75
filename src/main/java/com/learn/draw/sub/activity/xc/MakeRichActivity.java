/*
 * Launch screen that fetches a remote config on a worker thread, saves its status and url to
 * shared preferences, and posts the outcome to a Handler. The Handler opens the web screen when
 * status is "1" and the main screen otherwise. When the fetch fails, it falls back to the last
 * saved status. Either way, the next screen starts from a two-second Timer and this activity then
 * finishes, so the worker, the Handler and the Timer task all share the status and url fields.
 */
package com.learn.draw.sub.activity.xc;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.learn.draw.sub.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeRichActivity extends Activity {

    /**
     * Filled by the worker thread on a good response and read by the Handler for message 0; stays
     * "" until then.
     */
    String status = "";
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化 JPush

        JPushInterface.init(this);

        // Android requires this call before any content view is set, so it comes before getWebUrl
        // starts anything.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWebUrl();
    }

    /**
     * The request runs on its own thread because Android rejects network calls on the main thread.
     * Every exit path sends exactly one message: 0 after a parsed and saved config, -1 on any
     * failure.
     */
    private void getWebUrl() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL mURL = new URL(Constants.URL);
                    conn = (HttpURLConnection) mURL.openConnection();
                    conn.setRequestMethod("GET");
                    // Each timeout is 10000 ms, so a stalled server reaches the -1 fallback after
                    // about 10 seconds per phase.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        InputStream is = conn.getInputStream();
                        String result = getStringFromInputStream(is);
                        // An empty body is treated as a failure, so the saved status from an
                        // earlier launch decides the screen.
                        if (result.length() == 0) {
                            Message message = new Message();
                            message.what = -1;
                            mHandler.sendMessage(message);
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            status = jsonObject.getString(Constants.Status);
                            url = jsonObject.getString(Constants.Url).replace("\t", "");//去掉url中的Tab符号
                            // The values are saved before message 0 is sent, so a later launch
                            // that fails to fetch can reuse them.
                            SharedPreferencesUtil.saveString(MakeRichActivity.this.getApplicationContext(), Constants.Status, status);
                            SharedPreferencesUtil.saveString(MakeRichActivity.this.getApplicationContext(), Constants.Url, url);

                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                        } catch (JSONException e) {
                            Message message = new Message();
                            message.what = -1;
                            mHandler.sendMessage(message);//jsonObject解析出错
                        }

                    } else {
                        // A non-200 code is thrown so that the outer catch sends the same -1
                        // message as other failures.
                        throw new NetworkErrorException("response status is " + code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                } finally {
                    // The connection is released on every path, including the early return for an
                    // empty body.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Created while the activity is built, so it runs on the main thread. Message -1 means the
     * fetch failed, and 0 means status holds the fresh value.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: {
                    // With no saved value, the default "" is not "1", so a first launch with no
                    // network goes to the main screen.
                    status = SharedPreferencesUtil.getString(MakeRichActivity.this, Constants.Status, "");
                    if (status.equals("1")) {
                        gotoWeb();
                    } else {
                        gotoMain();
                    }
                }
                break;
                case 0: {
                    if (status.equals("1")) {
                        gotoWeb();
                    } else {
                        gotoMain();
                    }
                }
                break;
            }
        }
    };

    /**
     * Reads 1024-byte chunks until read returns -1 and closes the input stream. The bytes are
     * decoded with the platform default charset. An empty body yields "", which the caller checks
     * for.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        String text = os.toString();
        os.close();
        return text;
    }


    /**
     * Runs after 2000 ms on the Timer's own thread. It reloads status and url from preferences,
     * keeping the current field values as defaults when nothing is saved, then starts WebActivity
     * and finishes this activity.
     */
    private void gotoWeb() {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                status = SharedPreferencesUtil.getString(MakeRichActivity.this.getApplicationContext(), Constants.Status, status);
                url = SharedPreferencesUtil.getString(MakeRichActivity.this.getApplicationContext(), Constants.Url, url);

                Intent intent = new Intent(MakeRichActivity.this, WebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finish();
            }
        };
        timer.schedule(timerTask, 2000);
    }

    /**
     * Same two-second delay as gotoWeb, but it opens MainActivity without reading preferences.
     */
    private void gotoMain() {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(MakeRichActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finish();
            }
        };
        timer.schedule(timerTask, 2000);
    }
}
