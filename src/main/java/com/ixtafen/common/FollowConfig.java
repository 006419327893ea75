/*
 * Holds the parsed remote follow settings: a first-launch flag, a probability of showing, and
 * candidate links sorted by descending weight. Persistent state lives in a private
 * SharedPreferences file: a first-launch flag, and for each used link a stored weight of -1 that
 * parse reads back to leave that link out.
 */
package com.ixtafen.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FollowConfig {
    boolean firstLaunch;
    double followRatio;
    List<FollowUrl> urls = new ArrayList<>();
    SharedPreferences prefs;

    void markFirstLaunchDone() {
        // Writes to storage only once; after the flag clears, later calls touch nothing.
        if (firstLaunch) {
            firstLaunch = false;
            prefs.edit().putBoolean("firstLaunch", false).apply();
        }
    }

    void markUrlUsed(FollowUrl url) {
        // Storing -1 under the link's key means the next parse reads a negative weight and skips
        // it.
        if (url.weight >= 0) {
            prefs.edit().putInt(url.urlKey(), -1).apply();
        }
    }

    static FollowConfig parse(Context context, String json) {
        FollowConfig config = new FollowConfig();
        config.prefs = context.getSharedPreferences(".ewc_follow", Context.MODE_PRIVATE);
        try {
            JSONObject object = new JSONObject(json);
            config.firstLaunch = object.getBoolean("first_launch");
            // The server value only enables first-launch mode; once a stored false exists, the
            // mode stays off.
            if (config.firstLaunch) {
                config.firstLaunch = context.getSharedPreferences(".ewc_follow", Context.MODE_PRIVATE).getBoolean("firstLaunch", true);
            }
            config.followRatio = object.getDouble("follow_ratio");
            JSONArray array = object.getJSONArray("urls");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                try {
                    FollowUrl url = FollowUrl.fromJson(item);
                    // A stored weight overrides the server's value; for example, a used link reads
                    // -1 and is not added.
                    if (config.prefs.contains(url.urlKey())) {
                        url.weight = config.prefs.getInt(url.urlKey(), url.weight);
                    }
                    if (url.weight >= 0) {
                        config.urls.add(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(config.urls);
            return config;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    boolean shouldShow() {
        // On first launch the prompt shows whenever links remain; otherwise it shows with
        // probability follow_ratio, so a ratio of 0.3 gives about a 30% chance per call.
        return !urls.isEmpty() && (firstLaunch || Math.random() <= followRatio);
    }

    FollowUrl nextUrl() {
        // Takes the heaviest remaining link. Callers must check shouldShow first, because
        // remove(0) throws on an empty list.
        return urls.remove(0);
    }

    static class FollowUrl implements Comparable {
        static Random random = new Random();
        String url;
        String type;
        int weight;

        @Override
        public int compareTo(Object o) {
            return compareByWeight((FollowUrl) o);
        }

        static FollowUrl fromJson(JSONObject obj) throws JSONException {
            FollowUrl url = new FollowUrl();
            url.url = obj.getString("url");
            url.type = obj.getString("type");
            url.weight = obj.getInt("weight");
            return url;
        }

        public int compareByWeight(FollowUrl o) {
            // Sorts by descending weight: o.weight - weight is positive when this link is lighter,
            // so heavier links come first. Equal weights return a random sign, which shuffles
            // ties.
            return o.weight == this.weight ? (random.nextBoolean() ? 1 : -1) : o.weight - weight;
        }

        String urlKey() {
            // Preferences are keyed by the URL's String hash, so two URLs with equal hashes share
            // one stored weight.
            return String.valueOf(url.hashCode());
        }
    }
}
