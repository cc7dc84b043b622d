package com.lorvonor.musicplayer.mp3.hd.player.sak;

import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.nowPlayingAdapterVandi;
import com.lorvonor.musicplayer.mp3.hd.player.cur.NowPlayingCursor;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The play queue in car mode (Act_vandi puts it into R.id.content_holder, over the player, with
 * the back-stack name "playlistfrag"; back closes it). The rows (row_dragdrop_item_vandi, bound by
 * nowPlayingAdapterVandi) come from a NowPlayingCursor over SangeethaSahayika.sService, and a
 * tapped row plays. The list is read again when the queue or the track changes.
 */
public class sakalam_queue_lite extends fragmentEventbus {

    private nowPlayingAdapterVandi adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque and clickable, so the player under it neither shows nor takes touches.
        listView.setBackgroundColor(Color.BLACK);
        listView.setClickable(true);
        listView.setDivider(null);

        // The row menu's remove acts on the adapter's cursor, given here through changeCursor.
        adapter = new nowPlayingAdapterVandi(getActivity(), null, new String[]{}, new int[]{});
        adapter.changeCursor(new NowPlayingCursor(getActivity(), SangeethaSahayika.sService));
        adapter.setFolderColor(MyApplication.getSecondaryColor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IMediaPlaybackService service = SangeethaSahayika.sService;
                if (service == null) {
                    return;
                }
                try {
                    service.setQueuePosition(position, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        IMediaPlaybackService service = SangeethaSahayika.sService;
        if (service != null) {
            try {
                int position = service.getQueuePosition();
                if (position >= 0 && position < adapter.getCount()) {
                    listView.setSelection(position);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Closes the cursor.
            adapter.changeCursor(null);
            adapter = null;
        }
        listView = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event == null || adapter == null) {
            return;
        }
        if (event.contains("queuechanged") || event.contains("metachanged_aby")) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                adapter.changeCursor(new NowPlayingCursor(activity, SangeethaSahayika.sService));
            }
        } else if (event.contains("playstatechanged_aby")) {
            adapter.notifyDataSetChanged();
        }
    }
}
