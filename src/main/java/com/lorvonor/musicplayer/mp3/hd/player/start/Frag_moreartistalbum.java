/*
 * Shows, in a dialog, the songs that SangeethaSahayika.getSongCursorForArtistAlbum returns for the
 * title and id given to newInstance. onActivityCreated reads those arguments and starts a
 * LoadSongsTask. The task shows the progress bar, runs the query off the main thread, then either
 * wraps the cursor in an adapter_details_recyclerview or shows the warning text. The row tap and
 * row menu handlers both read the cursor back from the adapter, so they always act on the latest
 * load. The task's callbacks use views set in onCreateView, which the fragment lifecycle runs
 * before onActivityCreated starts the task.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_details_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;

public class Frag_moreartistalbum extends DialogFragment implements SangeethaSahayika.Defs, adapter_details_recyclerview.menuClick {
    /**
     * Read from the arguments that newInstance sets, so a dialog recreated by the system keeps
     * its title and id. The dialog title and the load task use it.
     */
    private String itemTitle = "";
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private int itemId;
    /**
     * Holds the one tracked load; onActivityCreated replaces it, while cancelLoadTask and the
     * teardown callbacks stop it.
     */
    private Frag_moreartistalbum.LoadSongsTask loadTask;
    private ProgressBar progressBar;
    private boolean hasLoaded = false;
    private TextView warnText;

    /**
     * Only an unfinished task is cancelled. cancel(true) may interrupt the background query, and
     * AsyncTask then sends the result to onCancelled instead of onPostExecute.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    }

    /**
     * Puts the title and id in the new fragment's arguments, which onActivityCreated reads.
     */
    public static Frag_moreartistalbum newInstance(String title, int itemId) {
        Frag_moreartistalbum fragment = new Frag_moreartistalbum();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("id", itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void menuClicked(final View v, int position) {

        String[] items = new String[]{getResources().getString(R.string.play), getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cut),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details),
                getResources().getString(R.string.search_hint)};

        // Each row is one cursor row, so the adapter position indexes this cursor directly.
        final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();


        // With no cursor or no rows, no popup is shown.
        if (cursor != null && cursor.getCount() > 0) {

            try {
                cursor.moveToPosition(position);
            } catch (Exception e) {

                e.printStackTrace();
                return;
            }
            // Title and id are read once here and captured as finals, so the popup callback keeps
            // them even if the cursor moves later.
            final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            final long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            // The popup is anchored to the row's menu image, not to the row itself.
            animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), items);
            popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked(View v, int itemIndex) {
                    // Here itemIndex is the index of the chosen popup entry.
                    switch (itemIndex) {
                        case 0: {
                            // Posting defers playAll to a later main-thread message, so it runs
                            // after this click callback has returned.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SangeethaSahayika.playAll(getActivity(), new long[]{songId}, 0);
                                }
                            });
                            break;
                        }
                        case 1: {

                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), new long[]{songId}, 2);

                            break;
                        }
                        case 2: {

                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), new long[]{songId}, 3);

                            break;
                        }
                        case 3: {


                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the other cases, this one passes the ids of every row
                                    // in the shared cursor, not just songId.
                                    SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getSongsIdsFromCursor(getActivity(), cursor), 3);

                                }
                            });
                            break;
                        }
                        case 4: {
                            SangeethaSahayika.addToPlaylist(getActivity(), new long[]{songId});
                            break;
                        }
                        case 5: {
                            SangeethaSahayika.sendById(getActivity(), new long[]{songId}, false);

                            break;
                        }
                        case 6: {
                            SangeethaSahayika.deleteByIds(getActivity(), new long[]{songId}, false);
                            break;
                        }


                        case 7:

                            SangeethaSahayika.cutSong(getActivity(), songId);
                            break;

                        case 8:

                            SangeethaSahayika.setRingtone(getActivity(), songId);
                            break;

                        case 9:
                            SangeethaSahayika.getDetailsFromId(getActivity(), songId, false);
                            break;

                        case 10:

                            SangeethaSahayika.songThirayukaIntentil(getActivity(), songId, 103);


                            break;
                        default:
                            break;
                    }

                }
            });
            popUp.showPopUp();
        }


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be built through newInstance, because with no arguments getArguments()
        // is null.
        itemTitle = getArguments().getString("title");
        itemId = getArguments().getInt("id");
        getDialog().setTitle(itemTitle);

        // An unfinished earlier load is cancelled so that only the new task installs an adapter.
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }

        loadTask = new Frag_moreartistalbum.LoadSongsTask();
        loadTask.execute();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.frag_moreartialbm, container, false);

        warnText = root.findViewById(R.id.txt_warn);
        TextView cancelView = root.findViewById(R.id.txt_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        recyclerView = root.findViewById(R.id.rv);
        progressBar = root.findViewById(R.id.progressBar2);
        RecyclerViewFastScroller recyclerViewFastScroller = root.findViewById(R.id.fastscroller);

        // Below API 11 the scroller is hidden but still attached to the list.
        if (!MainActivity.isApi11) {
            recyclerViewFastScroller.setVisibility(View.GONE);
        }

        recyclerViewFastScroller.setRecyclerView(recyclerView);
        recyclerViewFastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);


        // A row tap plays the whole list starting at that row. For example, tapping position 3 of
        // a 10-song cursor plays all 10 ids, starting at index 3.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {


                // The adapter is looked up at tap time, so the tap uses whichever cursor the
                // latest load installed.
                final Cursor cursor = ((adapter_details_recyclerview) Frag_moreartistalbum.this.recyclerView.getAdapter()).getCursor();

                if (cursor != null) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            SangeethaSahayika.playAll(getActivity(), SangeethaSahayika.getSongsIdsFromCursor(getActivity(), cursor), position);
                        }
                    });
                }

            }

        });


        return root;

    }


    @Override
    public void onDestroy() {

        cancelLoadTask();
        super.onDestroy();


    }

    @Override
    public void onDestroyView() {
        // Both teardown callbacks cancel the load, so whichever runs first stops it. The list's
        // cursor is closed with its view.
        cancelLoadTask();
        // An adapter exists only after a load has finished with a cursor, hence the null check.
        if (recyclerView.getAdapter() != null) {
            ((adapter_details_recyclerview) recyclerView.getAdapter()).changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * The task is an inner class, so it reads itemTitle, itemId and the fragment's views directly.
     * AsyncTask calls onPreExecute, then doInBackground, then either onPostExecute or onCancelled.
     */
    private final class LoadSongsTask extends AsyncTask<Object, Object, Object> {


        private LoadSongsTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {

            // Runs off the main thread and reads the title and id. A null result shows the
            // warning text instead of a list.
            return SangeethaSahayika.getSongCursorForArtistAlbum(getActivity(), itemTitle, itemId);

        }

        @Override
        protected final void onPostExecute(Object result) {

            super.onPostExecute(result);

            // The progress bar is hidden whether the load succeeded or not.
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            int firstVisible = RecyclerView.NO_POSITION;
            int top = 0;

            // A null cursor takes the else branch and shows the warning text.
            if (!isCancelled() && result != null) {
                warnText.setVisibility(View.GONE);


                try {
                    // The scroll position is read before the new adapter is set, so the list can
                    // be put back where it was. For example, first visible row 12 with a child top
                    // of 30 and top padding of 8 restores with scrollToPositionWithOffset(12, 22).
                    // On the first load nothing is laid out yet, so firstVisible stays NO_POSITION
                    // and no restore happens.
                    firstVisible = layoutManager.findFirstVisibleItemPosition();


                    View firstChild = recyclerView.getChildAt(0);
                    if (firstChild != null) {
                        top = firstChild.getTop() - recyclerView.getPaddingTop();
                    }

                } catch (Exception e) {

                    // If measuring fails after firstVisible was read, the restore uses it with an
                    // offset of -1.
                    top = -1;
                    e.printStackTrace();
                }

                adapter_details_recyclerview songsAdapter = new adapter_details_recyclerview(getActivity(), (Cursor) result, null);
                songsAdapter.setMenuClick(Frag_moreartistalbum.this);
                songsAdapter.setFolderColor(MyApplication.getSecondaryColor());
                // A reload builds a fresh adapter over the new cursor instead of swapping the
                // cursor on the old one.
                recyclerView.setAdapter(songsAdapter);

                if (firstVisible != RecyclerView.NO_POSITION) {
                    // The offset comes from the row's top edge minus the list's top padding, so a
                    // partly scrolled row returns to the same place.
                    layoutManager.scrollToPositionWithOffset(firstVisible, top);
                }


            } else {

                warnText.setVisibility(View.VISIBLE);


            }
        }

        @Override
        protected final void onCancelled(Object result) {
            // A cancelled load's cursor reaches no adapter, so it is closed here.
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // This runs on the main thread before doInBackground, so the spinner is visible for
            // the whole query.
            progressBar.setVisibility(View.VISIBLE);

        }
    }
}
