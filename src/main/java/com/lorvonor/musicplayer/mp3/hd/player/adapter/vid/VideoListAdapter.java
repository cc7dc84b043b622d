/*
 * Binds VideoItem rows from the list kept in SelectableListAdapter into row_video views, and
 * paints selected positions with abyutils.colorselected. Each bind shows a placeholder image at
 * once and starts a ThumbTask on the thread pool. The row's thumbnail view is tagged with the
 * video's path, so a thumbnail that finishes after the row has been reused for another video is
 * dropped. Menu taps go to the listener set with setVidmenuClick, along with the row's position at
 * the moment of the tap.
 */
package com.lorvonor.musicplayer.mp3.hd.player.adapter.vid;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.VideoItem;

import java.lang.ref.WeakReference;

/**
 * Video rows: a thumbnail made from the file off the main thread, the title, the duration and a
 * menu button. Selected rows are highlighted.
 */
public class VideoListAdapter extends SelectableListAdapter<VideoItem, VideoListAdapter.ViewHolder> {

    /**
     * Receives menu-button taps; position is the row's adapter position when tapped, not when
     * bound.
     */
    public interface vidmenuClick {
        void vidmenuClicked(View view, int position);
    }

    /**
     * Null until setVidmenuClick is called; taps are ignored while it is null.
     */
    private vidmenuClick menuClick;

    public VideoListAdapter(Context context) {
    }

    public void setVidmenuClick(vidmenuClick click) {
        menuClick = click;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        VideoItem item = items.get(position);
        // The colour is set on every bind, 0 included, because a recycled holder may still carry
        // the highlight of a row it showed before.
        holder.itemView.setBackgroundColor(isSelected(position) ? abyutils.colorselected : 0);
        holder.titleView.setText(item.getTitle());
        holder.durationView.setText(item.getDuration());
        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so it stays right
                // after rows move; NO_POSITION, as for a row being removed, drops the tap.
                int pos = holder.getAdapterPosition();
                if (menuClick != null && pos != RecyclerView.NO_POSITION) {
                    menuClick.vidmenuClicked(v, pos);
                }
            }
        });

        String path = item.getPath();
        // The tag records which video this view now shows, and ThumbTask compares against it
        // before showing its bitmap; with a null path no task runs and the placeholder stays.
        holder.thumbView.setTag(path);
        holder.thumbView.setImageResource(R.drawable.default_img_sm);
        if (path != null) {
            // THREAD_POOL_EXECUTOR lets several rows build thumbnails at once instead of waiting
            // in line on AsyncTask's serial default executor.
            new ThumbTask(holder.thumbView, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Makes a video's thumbnail and shows it, if the row still shows that video.
     */
    private static final class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Weak, so a pending task does not keep the view of a row that scrolled away alive.
         */
        private final WeakReference<ImageView> viewRef;
        private final String path;

        ThumbTask(ImageView view, String path) {
            this.viewRef = new WeakReference<>(view);
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Any Throwable, errors included, becomes null, which onPostExecute treats as no
                // thumbnail.
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            ImageView view = viewRef.get();
            // Skips the bitmap when the view is gone or has been rebound to a different path.
            if (view != null && path.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbView;
        final TextView titleView;
        final TextView durationView;
        final ImageView menuView;

        ViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.img_thumb);
            titleView = itemView.findViewById(R.id.line1);
            durationView = itemView.findViewById(R.id.line2);
            menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
