/*
 * Holds the config request address and the status and url keys shared by the launch screen.
 */
package com.learn.draw.sub.activity.xc;

import com.learn.draw.sub.util.DrawApi;

public class Constants {
    public static String URL = DrawApi.INSTANCE.host("http://config.example:8081") + "/?appId=YOUR_APP_ID";

    public static String Status = "status";
    public static String Url = "url";
}
