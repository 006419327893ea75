package com.learn.draw.sub.activity.xc;

public class Constants {
    public static String URL = "http://config.example:8081/?appId=YOUR_APP_ID";

    public static String Status = "status";
    public static String Url = "url";
}
