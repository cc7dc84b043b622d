/*
 * Feeds a RecyclerView with navigation drawer rows, one per NavDrawerItem in the list handed to
 * the constructor. Each row shows the item's title and an icon chosen by the row's position. Two
 * boolean preferences are read once at construction: one hides the row at position 11, and the
 * other switches the icon tint from iconColor to light gray. onCreateViewHolder inflates
 * row_nav_drawer and caches its views, onBindViewHolder fills them, and delete removes an entry
 * and notifies that one removal.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.model.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.NavigationDrawerViewHolder> {
    /**
     * The constructor replaces this with the caller's list itself, so delete changes the caller's
     * list too.
     */
    private List<NavDrawerItem> navItems = Collections.emptyList();
    private final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private final int iconColor = Color.parseColor("#FF7B7B7B");
    private final LayoutInflater inflater;
    private boolean hideRemoveAds = false;
    private boolean blackTheme = false;

    public NavigationDrawerAdapter(Context context, List<NavDrawerItem> data) {
        this.inflater = LayoutInflater.from(context);
        this.navItems = data;
        // Both flags are read only here, so a later change to either preference has no effect
        // until a new adapter is built.
        this.hideRemoveAds = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_ip", false);
        this.blackTheme = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(abyutils.key_black_theme, false);
    }

    /**
     * The list must support remove, because an immutable or fixed-size list throws
     * UnsupportedOperationException. Icons follow position, so a row that moves up shows the icon
     * of its new slot once it is rebound.
     */
    public void delete(int position) {
        this.navItems.remove(position);
        this.notifyItemRemoved(position);
    }

    public int getItemCount() {
        return this.navItems.size();
    }

    @SuppressLint({"NewApi"})
    public void onBindViewHolder(NavigationDrawerAdapter.NavigationDrawerViewHolder holder, int position) {
        NavDrawerItem current = this.navItems.get(position);
        holder.titleView.setText(current.getTitle());
        int iconResId;
        // The icon comes from the position alone, so the list order must match this table. For
        // example, position 3 always shows ic_music_queue whatever its title, and any position
        // above 11 falls back to ic_library.
        switch (position) {
            case 0:
                iconResId = R.drawable.ic_library;
                break;
            case 1:
                iconResId = R.drawable.ic_equalizer;
                break;
            case 2:
                iconResId = R.drawable.ic_playlist;
                break;
            case 3:
                iconResId = R.drawable.ic_music_queue;
                break;
            case 4:
                iconResId = R.drawable.ic_drive;
                break;
            case 5:
                iconResId = R.drawable.ic_timer;
                break;
            case 6:
                iconResId = R.drawable.ic_cut;
                break;
            case 7:
                iconResId = R.drawable.ic_theme;
                break;
            case 8:
                iconResId = R.drawable.ic_rec;
                break;
            case 9:
                iconResId = R.drawable.ic_dupli;
                break;
            case 10:
                iconResId = R.drawable.ic_settings;
                break;
            case 11:
                iconResId = R.drawable.ic_rmvad;
                break;
            default:
                iconResId = R.drawable.ic_library;
                break;

        }
        holder.iconView.setImageResource(iconResId);

        // Position 11 is the row tinted red and also the row hidden by hideRemoveAds.
        int removeAdsPosition = 11;
        if (position == removeAdsPosition) {
            holder.iconView.setColorFilter(Color.RED);
        } else {
            if (blackTheme) {
                holder.iconView.setColorFilter(Color.LTGRAY);
            } else {
                holder.iconView.setColorFilter(iconColor);
            }
        }
        // Both branches set visibility because holders are recycled, so a holder made GONE at
        // position 11 would otherwise stay hidden when reused. GONE collapses the row, but the row
        // still counts in getItemCount.
        if (hideRemoveAds && position == removeAdsPosition) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

    }

    public NavigationDrawerAdapter.NavigationDrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot set to false, the RecyclerView attaches the row itself while the row
        // still gets the parent's layout params.
        View view = this.inflater.inflate(R.layout.row_nav_drawer, parent, false);
        return new NavigationDrawerViewHolder(view);
    }

    final class NavigationDrawerViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView iconView;

        @SuppressLint({"NewApi"})
        public NavigationDrawerViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title);
            this.iconView = itemView.findViewById(R.id.img);
        }
    }
}
