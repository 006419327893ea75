/*
 * Shows a prompt asking the user to follow a social page, driven by the "follow" online parameter.
 * canShow lazily parses that parameter into a FollowConfig kept for the life of the process and
 * asks it whether to show. show then takes the next link, marks it used, and picks the layout,
 * animation assets, height and label by the link's type index (facebook 0, instagram 1, youtube
 * 2). The positive button opens the link if some activity resolves it; every button dismisses the
 * dialog, ends first-launch mode and calls the caller's listener.
 */
package com.ixtafen.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.ew.sdk.SDKAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowDialog {
    /**
     * Parallel arrays indexed by the values in typeIndex; all of them must keep the same order.
     */
    private static final String[] assetFolders = "facebook_like/images,instagram_follow/images,subscribe_youtube/images".split(",");
    private static final int[] layouts = new int[]{R.layout.ewc_follow, R.layout.ewc_follow, R.layout.ewc_follow};
    private static final int[] heights = new int[]{R.dimen.ewc_facebook_height, R.dimen.ewc_instagram_height, R.dimen.ewc_youtube_height};
    private static final String[] dataFiles = new String[]{"facebook_like/data.json", "instagram_follow/data.json", "subscribe_youtube/data.json"};
    private static final Map<String, Integer> typeIndex = new HashMap<>();
    static {
        typeIndex.put("facebook", 0);
        typeIndex.put("instagram", 1);
        typeIndex.put("youtube", 2);
    }
    static FollowType followType = FollowType.UNAVAILABLE;
    private static FollowConfig config;

    static boolean canShow(Context context) {
        // When SDKAgent.getCheckCtrl() is true, the prompt never shows.
        if (SDKAgent.getCheckCtrl()) {
            return false;
        }
        // The config is parsed once and cached. An empty parameter returns false without caching,
        // so later calls try again; a malformed one throws from parse.
        if (config == null) {
            String json = SDKAgent.getOnlineParam("follow");
            if (!TextUtils.isEmpty(json)) {
                config = FollowConfig.parse(context, json);
            } else {
                return false;
            }
        }
        return config.shouldShow();
    }
    public static boolean show(final Activity activity, int followTextRes, int followByTextRes, final View.OnClickListener listener) {
        // A followType other than UNAVAILABLE skips canShow for this one call; it is then set
        // back, so later calls go through canShow.
        if (followType != FollowType.UNAVAILABLE || canShow(activity)) {
            followType = FollowType.UNAVAILABLE;
        } else {
            return false;
        }
        // The link is consumed and marked used before the dialog is built, so it is not offered
        // again even if the user just dismisses the prompt.
        final FollowConfig.FollowUrl url = config.nextUrl();
        config.markUrlUsed(url);
        // url.type must be facebook, instagram or youtube; any other value has no entry to unbox.
        final int type = typeIndex.get(url.type);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated against the content view for proper layout params but not attached; the dialog
        // takes it through setView.
        ViewGroup contentView = (ViewGroup) inflater.inflate(layouts[type], activity.findViewById(android.R.id.content), false);
        View continueView = inflater.inflate(followTextRes, contentView, false);
        TextView title = continueView.findViewById(android.R.id.text1);
        // followByTextRes must be a string array with one entry per type index.
        title.setText(activity.getResources().getStringArray(followByTextRes)[type]);

        contentView.addView(continueView);

        final LottieAnimationView animationView = contentView.findViewById(R.id.animation_view);
        animationView.setImageAssetsFolder(assetFolders[type]);
        ViewGroup.LayoutParams params = animationView.getLayoutParams();
        params.height = activity.getResources().getDimensionPixelOffset(heights[type]);
        animationView.setLayoutParams(params);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.EwcPrivateDialog)
                .setView(contentView)
                .create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.EwcDialogAnimation;
        continueView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                config.markFirstLaunchDone();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.url));
                // Starts the activity only when something resolves the URL; the caller's listener
                // runs either way.
                List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
                if (resolveInfo != null && !resolveInfo.isEmpty()) {
                    activity.startActivity(intent);
                }
                listener.onClick(v);
            }
        });
        // The secondary buttons are optional; each one present dismisses the dialog without
        // opening the link.
        for (int buttonId : new int[]{android.R.id.button2, android.R.id.button3}) {
            View button = continueView.findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        config.markFirstLaunchDone();
                        listener.onClick(v);
                    }
                });
            }
        }
        // Reads and parses the animation file synchronously on the calling thread.
        LottieComposition composition = LottieComposition.Factory.fromFileSync(activity, dataFiles[type]);
        // The animation loops for as long as the dialog stays open.
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.setComposition(composition);
        animationView.playAnimation();
        dialog.show();
        // The width is applied after show, through the window's attributes.
        WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
        // In landscape a fixed dimension is used; otherwise the width is a fraction of the screen
        // width, so a fraction of 0.85 on a 1080px screen gives 918px.
        if (activity.getResources().getBoolean(R.bool.land)) {
            attr.width = activity.getResources().getDimensionPixelOffset(R.dimen.ewc_dialog_width);
        } else {
            float percent = activity.getResources().getFraction(R.fraction.ewc_width_percent, 1, 1);
            attr.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * percent);
        }
        dialog.getWindow().setAttributes(attr);
        return true;
    }
}
