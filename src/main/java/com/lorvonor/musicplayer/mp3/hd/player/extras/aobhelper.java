package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;

/**
 * Stand-in for the ad service: where the app would load a banner ad, this shows a plain
 * placeholder banner reading "Ad". No ad network is contacted. The banner goes into the
 * activity's ad container (R.id.linearlayout_ad) when its layout has one, otherwise below the
 * content. Once ad removal has been bought (preference "key_ip",
 * abyutils.key_ispurchased) nothing is shown and an earlier banner is removed.
 */
public class aobhelper {

    private static final int BANNER_HEIGHT_DP = 50;

    /**
     * Shows or removes the placeholder banner. Calling it again (for example on every
     * configuration change) keeps a single banner.
     */
    public static void parasyamKanikkuka(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        boolean purchased = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(abyutils.key_ispurchased, false);
        View container = activity.findViewById(R.id.linearlayout_ad);
        View banner = activity.findViewById(R.id.shared_ad_banner);

        if (purchased) {
            if (banner != null && banner.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) banner.getParent();
                if (parent != container) {
                    // The content gave the banner room below it.
                    parent.setPadding(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(),
                            parent.getPaddingBottom() - banner.getLayoutParams().height);
                }
                parent.removeView(banner);
            }
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            return;
        }
        if (banner != null) {
            return;
        }

        banner = makeBanner(activity);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
                activity.getResources().getDisplayMetrics());
        if (container instanceof ViewGroup) {
            // The screen shows and hides its ad container itself (the video player: while paused).
            ((ViewGroup) container).addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof FrameLayout) {
                // The screen's own views keep the space above the banner, so it covers none of them.
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(),
                        content.getPaddingBottom() + height);
                ((FrameLayout) content).setClipToPadding(false);
                ((FrameLayout) content).addView(banner, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
                ((FrameLayout.LayoutParams) banner.getLayoutParams()).bottomMargin = -height;
            }
        }
    }

    private static TextView makeBanner(Activity activity) {
        TextView banner = new TextView(activity);
        banner.setId(R.id.shared_ad_banner);
        banner.setText(R.string.shared_ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.DKGRAY);
        banner.setBackgroundColor(Color.LTGRAY);
        return banner;
    }
}
