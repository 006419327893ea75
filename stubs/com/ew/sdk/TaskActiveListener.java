// Stand-in for com.ew.sdk.TaskActiveListener of the app maker's ad SDK (not served): the reward
// callback of the SDK's tasks. The SDKAgent stand-in runs no tasks, so it is never called.
package com.ew.sdk;

import android.content.Context;

public interface TaskActiveListener {

    void onReward(Context context, int reward);
}
