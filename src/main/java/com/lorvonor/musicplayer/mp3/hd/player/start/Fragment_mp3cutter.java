/*
 * Lists every song from SangeethaSahayika.getAllSongCursor and sends the chosen song to a cutter
 * or opener. A tap passes the row's media ID to SangeethaSahayika.cutSong. A long press pauses
 * playback and opens the song through playUsingOpenWith. The cursor is loaded off the main thread
 * by SongLoaderTask, which starts in onActivityCreated and restarts on a file-deleted event. The
 * adapter built in onCreate is shared by the view and the task. Any unfinished load is cancelled
 * when the view or fragment is destroyed, and theme events recolor the adapter.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_mp3cutter_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_mp3cutter extends fragmentEventbus implements SangeethaSahayika.Defs
{
    private RecyclerView recyclerView;
    /**
     * The current background load, kept so that a newer load or the destroy callbacks can cancel
     * it. It is also passed to abyutils.isOktoEventCall before events are handled.
     */
    private SongLoaderTask loadTask;
    /**
     * Created once in onCreate with no cursor, so it exists before onCreateView attaches it.
     * SongLoaderTask later swaps the loaded cursor in.
     */
    private adapter_mp3cutter_recyclerview adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreate has built the adapter and onCreateView has attached
        // it, so the result has a list to fill.
        startLoad();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = new adapter_mp3cutter_recyclerview(getActivity(), null);
        // Passing false skips notifyDataSetChanged, because the adapter has no rows yet.
        refreshTheme(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragm_album, container, false);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);

        RecyclerViewFastScroller fastScroller = view.findViewById(R.id.fastscroller);


        // When MainActivity.isApi11 is false the scroller is hidden, but it is still wired to the
        // list below.
        if (!MainActivity.isApi11)
        {
            fastScroller.setVisibility(View.GONE);
        }
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v)
            {
                // A tap is ignored while no cursor has been loaded.
                if (((adapter_mp3cutter_recyclerview) Fragment_mp3cutter.this.recyclerView.getAdapter()).getCursor() != null)
                {
                    // The work is posted to run after the click handling returns. The cursor is
                    // fetched again inside the runnable because a finished load can replace it
                    // through changeCursor in between.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Cursor c = ((adapter_mp3cutter_recyclerview) Fragment_mp3cutter.this.recyclerView.getAdapter()).getCursor();
                            if (c != null && c.getCount() > 0)
                            {
                                try
                                {
                                    // moveToPosition returns false when position lies outside the
                                    // cursor's rows, for example after a reload shrank the list,
                                    // and then nothing is cut.
                                    if (!c.moveToPosition(position)) return;
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    return;
                                }

                                // The row's _ID column supplies the media ID that cutSong
                                // receives.
                                long songId = c.getLong(c.getColumnIndex(BaseColumns._ID));
                                SangeethaSahayika.cutSong(getActivity(), songId);
                            }
                        }
                    });
                }
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v)
            {
                // Unlike a tap, there is no outer null check here; the posted runnable checks the
                // cursor itself.
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Cursor c = ((adapter_mp3cutter_recyclerview) Fragment_mp3cutter.this.recyclerView.getAdapter()).getCursor();
                        if (c != null && c.getCount() > 0)
                        {
                            try
                            {
                                if (!c.moveToPosition(position)) return;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                return;
                            }

                            long songId = c.getLong(c.getColumnIndex(BaseColumns._ID));
                            // Playback is paused before the song is handed to playUsingOpenWith.
                            SangeethaSahayika.pause();
                            SangeethaSahayika.playUsingOpenWith(getActivity(), songId, false);
                        }
                    }
                });
                // Returning true reports the long press as handled.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroy()
    {
        // The load is cancelled in both onDestroy and onDestroyView. cancelLoad nulls the field,
        // so whichever call comes second finds nothing to cancel.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        cancelLoad();
        super.onDestroyView();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg)
    {
        if (msg != null)
        {
            // Events are acted on only when abyutils.isOktoEventCall accepts the current load
            // task.
            if (abyutils.isOktoEventCall(loadTask))
            {
                if (msg.equals(abyutils.FILE_DELETED))//Oru file delete aaynooo !!
                {
                    // A deleted file triggers a fresh load of the whole song cursor.
                    startLoad();
                }
                else if (msg.equals(abyutils.THEME_COLOR_CHANGED))
                {
                    refreshTheme(true);
                }
            }
        }
    }

    private void refreshTheme(boolean isNotify)
    {
        if (adapter != null)
        {
            // The adapter takes the application's secondary color as its folder color.
            adapter.setFolderColor(MyApplication.getSecondaryColor());
        }
        if (isNotify)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /*
     * Async Task loader
     */
    private final class SongLoaderTask extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on a worker thread. The cursor it returns reaches onPostExecute, or onCancelled
            // if the task was cancelled.
            return SangeethaSahayika.getAllSongCursor(getActivity());
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // A cancelled task or a null cursor leaves the currently shown cursor in place.
            if (isCancelled() || result == null)
            {
                return;
            }
            adapter.changeCursor((Cursor) result);
        }

        @Override
        protected void onCancelled(Object result)
        {
            // A cancelled load's cursor is never shown, so it is closed here.
            if (result != null)
            {
                ((Cursor) result).close();
            }
        }
    }

    /*
     * cancela any loading
     */
    private void cancelLoad()
    {
        // A finished task is left referenced. A pending or running one is interrupted and dropped,
        // so later events see no task.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void startLoad()
    {
        // An AsyncTask instance can run only once, so a new SongLoaderTask is created each time
        // after cancelling any unfinished one. The old task's cursor then goes to its onCancelled.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadTask.cancel(true);
        }
        loadTask = new SongLoaderTask();
        loadTask.execute();
    }
}//Clzss
