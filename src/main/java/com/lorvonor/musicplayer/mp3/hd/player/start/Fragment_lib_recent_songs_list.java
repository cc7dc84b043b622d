/*
 * Shows the device's recent songs in a list whose cursor is loaded off the main thread by an
 * AsyncTask and handed to one adapter. The fragment is retained, so it builds the adapter once in
 * onCreate, binds it to each new RecyclerView in onCreateView, and starts the load in
 * onActivityCreated. A tap plays from the tapped row, and a long press enters a selection mode
 * tracked by a position list the adapter shares; the toolbar menu then acts on the selected songs.
 * A per-row popup acts on one song, and posted String events either reload the list or recolor it.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_details_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_lib_recent_songs_list extends fragmentEventbus implements SangeethaSahayika.Defs, adapter_details_recyclerview.menuClick {
    /**
     * fields
     **/
    private RecyclerView recyclerView;
    /**
     * Hidden by onPostExecute; it is looked up again each time the view is recreated.
     */
    private ProgressBar progressBar;
    private adapter_details_recyclerview adapter;
    /**
     * True from the first long press until exitSelectionMode runs; it changes what a tap does and
     * which toolbar menu is shown.
     */
    private boolean selectionMode = false;
    /**
     * Adapter positions of the selected rows. The same list instance is passed to the adapter in
     * onCreate, so changes made here are what the adapter draws once refreshPos or
     * notifyDataSetChanged runs. Entries are removed by value through an Integer cast, not by
     * index.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * The running or most recent load, or null after cancelRecentSongsTask has cancelled it.
     */
    private Fragment_lib_recent_songs_list.RecentSongLoadTask recentSongsTask;


    /**
     * method to refresh colors
     **/
    private void refreshColors(boolean notify) {
        // The flag is false during onCreate, when no view exists yet to redraw.
        if (adapter != null) {
            adapter.setFolderColor(MyApplication.getSecondaryColor());
        }
        if (notify)
            adapter.notifyDataSetChanged();

    }

    /**
     * Returns true when the back press ended selection mode, so the key is consumed; false leaves
     * back to the activity.
     */
    private boolean consumeBackPress() {
        if (selectionMode) {
            try {
                exitSelectionMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the shared selection and redraws every row. It then invalidates the options menu so
     * onCreateOptionsMenu runs again with selectionMode false and the regular menu comes back.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        if (selectedPositions != null) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Replaces the activity toolbar's items with the selection action menu.
     */
    private void showSelectionMenu() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * methods to cancel and start recentSongsTask
     **/
    private void cancelRecentSongsTask() {
        // Only an unfinished task is cancelled; a finished one stays in the field.
        if (recentSongsTask != null && recentSongsTask.getStatus() != AsyncTask.Status.FINISHED) {
            recentSongsTask.cancel(true);
            recentSongsTask = null;
        }
    }

    private void startRecentSongsTask() {
        // Cancelling an unfinished earlier load makes its onCancelled close its cursor instead of
        // passing it to the adapter. If two reloads overlap, only the second one's cursor reaches
        // the list.
        if (recentSongsTask != null && recentSongsTask.getStatus() != AsyncTask.Status.FINISHED) {
            recentSongsTask.cancel(true);
        }
        recentSongsTask = new Fragment_lib_recent_songs_list.RecentSongLoadTask();
        recentSongsTask.execute();
    }

    /**
     * Shows the popup menu for the song at the given position
     */
    @Override
    public void menuClicked(View v, final int pos) {
        // Each label's index is the case number in the switch below, from 0 for play to 10 for
        // search.
        String[] popupItems = {getResources().getString(R.string.play), getResources().getString(R.string.playnext), getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall), getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send), getResources().getString(R.string.delete), getResources().getString(R.string.cut), getResources().getString(R.string.setasringtone), getResources().getString(R.string.details), getResources().getString(R.string.search_hint)};
        final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
        // No popup is shown when there is no cursor or it has no rows.
        if (cursor == null || cursor.getCount() <= 0)
            return;
        try {
            // Moves the cursor to the clicked row so that the _ID read below belongs to that song.
            cursor.moveToPosition(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        // The id is captured here so the listener still has the right song later, after the shared
        // cursor has moved.
        final long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        final animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), popupItems);

        popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
            @Override
            public void onPopUpClicked(View v, final int position) {
                // Each single-song action wraps the id in a one-element array. Play next (case 1)
                // passes 2 to addToCurrentPlaylist and add to queue (case 2) passes 3.
                switch (position) {

                    case 0:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                SangeethaSahayika.playAll(getActivity(), new long[]{songId}, 0);
                            }
                        });
                        break;
                    case 4:
                        SangeethaSahayika.addToPlaylist(getActivity(), new long[]{songId});
                        break;
                    case 5:
                        SangeethaSahayika.sendById(getActivity(), new long[]{songId}, false);
                        break;
                    case 9:
                        SangeethaSahayika.getDetailsFromId(getActivity(), songId, false);
                        break;
                    case 6:
                        SangeethaSahayika.deleteByIds(getActivity(), new long[]{songId}, false);
                        break;
                    case 8:
                        SangeethaSahayika.setRingtone(getActivity(), songId);
                        break;
                    case 7:
                        SangeethaSahayika.cutSong(getActivity(), songId);
                        break;
                    case 1:
                        SangeethaSahayika.addToCurrentPlaylist(getActivity(), new long[]{songId}, 2);
                        break;
                    case 2:
                        SangeethaSahayika.addToCurrentPlaylist(getActivity(), new long[]{songId}, 3);
                        break;
                    case 3:
                        // Queues every song in the cursor, not only the clicked one.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getSongsIdsFromCursor(getActivity(), cursor), 3);

                            }
                        });
                        break;
                    case 10:
                        SangeethaSahayika.songThirayukaIntentil(getActivity(),songId,103);
                        break;
                }
            }
        });
        popUp.showPopUp();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starting the load here means the progress bar from onCreateView exists before
        // onPreExecute shows it.
        super.onActivityCreated(savedInstanceState);
        startRecentSongsTask();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its adapter and selection across configuration changes,
        // because onCreate does not run again.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        selectedPositions = new ArrayList<>();
        // The adapter starts without a cursor and receives one when the load finishes.
        adapter = new adapter_details_recyclerview(getActivity(), null, selectedPositions);
        adapter.setMenuClick(this);

        refreshColors(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again after exitSelectionMode invalidates the menu; in selection mode the toolbar's
        // items are replaced.
        if (selectionMode) {
            showSelectionMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragm_album, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        progressBar = rootView.findViewById(R.id.progressBar2);

        RecyclerViewFastScroller fastScroller = rootView.findViewById(R.id.fastscroller);
        // The scroller is hidden when isApi11 is false but is still wired to the list.
        if (!MainActivity.isApi11)
            fastScroller.setVisibility(View.GONE);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // item click: toggle selection in selection mode, otherwise play from the clicked song
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                // In selection mode a tap toggles the row. Removing the last selected position
                // ends the mode: with rows 2 and 5 selected, tapping 5 and then 2 empties the list
                // and exits.
                if (selectionMode) {
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove((Integer) position);
                        if (selectedPositions.size() <= 0) {
                            exitSelectionMode();
                        }
                    } else {
                        selectedPositions.add(position);
                    }

                    ((adapter_details_recyclerview) recyclerView.getAdapter()).refreshPos(position);


                } else {
                    final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
                    if (cursor != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The whole list becomes the play queue, and the tapped position
                                // is passed as the start index.
                                SangeethaSahayika.playAll(getActivity(), SangeethaSahayika.getSongsIdsFromCursor(getActivity(),cursor), position);

                            }
                        });
                    }

                }
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                // A long press enters selection mode if needed and then toggles the row, so a long
                // press on a row that is already selected deselects it.
                if (!selectionMode) {
                    selectionMode = true;
                    showSelectionMenu();


                }
                if (selectedPositions != null) {
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove((Integer) position);
                        if (selectedPositions.size() <= 0) {
                            exitSelectionMode();
                        }
                    } else {
                        selectedPositions.add(position);
                    }
                    ((adapter_details_recyclerview) recyclerView.getAdapter()).refreshPos(position);

                }


                // Reports the long press as handled.
                return true;
            }
        });

        // The root view takes focus so that its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event is acted on, so one press ends selection mode once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return consumeBackPress();
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelled both here and in onDestroyView, since a retained fragment can lose its view
        // without being destroyed. The list's cursor is closed only here.
        cancelRecentSongsTask();
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        cancelRecentSongsTask();
        super.onDestroyView();
    }

    // Called when a String event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // "filedel" reloads the list because deletion changes its rows, so a selection, kept as
        // row positions, ends first. "thmclr" reapplies the secondary color and redraws.
        if (event != null && abyutils.isOktoEventCall(recentSongsTask)) {
            if (event.equals("filedel")) {
                if (selectionMode)
                    exitSelectionMode();
                startRecentSongsTask();
            } else if (event.equals("thmclr")) {
                refreshColors(true);
            }

        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The six selection actions share one path. The selected positions are mapped to song
            // ids through the cursor, and the item id tells actionModePressed which action to run.
            // Selection ends in the completion callback.
            case R.id.action_playnextc:
            case R.id.action_addtoqueue:
            case R.id.action_playselecd:

            case R.id.action_shareslctd:
            case R.id.action_delete:
            case R.id.action_addtoplaylist:
                final    Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();

                if (cursor != null) {
                    SangeethaSahayika.actionModePressed(getActivity(), SangeethaSahayika.getSongsIdsFromCursorAtPositions(getActivity(), cursor, selectedPositions), item.getItemId(), false, new SangeethaSahayika.eventListener() {
                        @Override
                        public void onComplete() {
                            exitSelectionMode();
                        }
                    });
                }
                // Returns true even when there is no cursor and nothing was done.
                return true;
            case R.id.action_modecancel:
                exitSelectionMode();
                return true;
            default:
                // Returning false leaves unknown items to other handlers.
                return false;
        }
    }


    /**
     * Class To load Recent Songs
     */
    private final class RecentSongLoadTask extends AsyncTask {

        /**
         * Runs on a worker thread. Because the task is declared without type arguments, the cursor
         * travels as an Object.
         */
        @Override
        protected Object doInBackground(Object... params) {
            return SangeethaSahayika.getRecentSongCursor(getContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the query starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The spinner is hidden whether or not the result is used.
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            // A null result leaves the previous list in place. changeCursor swaps in the new rows,
            // and the adapter takes over the cursor until onDestroy clears it.
            if (!isCancelled()&& result!=null) {
                adapter.changeCursor((Cursor) result);
            }
        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled load's cursor reaches no adapter, so it is closed here.
            if (result != null)
                ((Cursor) result).close();
        }
    }

}
