/*
 * Lists the songs returned by SangeethaSahayika.getAllMiniSongCursor in a RecyclerView. A
 * background AsyncTask runs the query and hands the resulting cursor to an adapter that is created
 * once and kept across activity recreation. A tap plays the whole list from the tapped row. A long
 * press enters a selection mode that swaps the toolbar menu for batch actions and collects adapter
 * positions in a list shared with the adapter. Each row's menu opens a popup of single-song
 * actions. String messages from the event bus reload or recolor the list, and the back key leaves
 * selection mode.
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

/**
 * This fragment shows all the mini songs
 */
public class Fragment_lib_mini_songs_list extends fragmentEventbus implements SangeethaSahayika.Defs, adapter_details_recyclerview.menuClick {
    /**
     * Created once in onCreate and kept with the retained instance. Each new view from
     * onCreateView reattaches it, and it holds the current cursor.
     */
    private adapter_details_recyclerview adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Decides whether a tap toggles a selection or starts playback, and whether
     * onCreateOptionsMenu puts the action menu back on the toolbar.
     */
    private boolean selectionMode = false;//if selectionMode is true we are showing the actionmode acting correspondingly

    /**
     * Adapter positions of the selected rows, not song ids. The same list object is given to the
     * adapter in onCreate, so the adapter sees changes made here. The contains checks before each
     * add keep a position from appearing twice.
     */
    private ArrayList<Integer> selectedPositions;

    /**
     * The most recent load. startLoadTask replaces it, and cancelLoadTask clears it only while it
     * is still running.
     */
    private LoadSongsTask loadTask;

    /**
     * Applies the secondary color from MyApplication to the adapter. Passing true redraws every
     * row, as the "thmclr" event needs; onCreate passes false because no rows exist yet.
     */
    private void refreshColors(boolean notify) {
        if (adapter != null) {
            adapter.setFolderColor(MyApplication.getSecondaryColor());
        }
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true when the back key is used up, meaning selection mode was on and has now been
     * cleared. Returns false so the activity handles back normally. An exception while clearing is
     * printed and still counts as handled.
     */
    private boolean handleBackPress() {
        boolean handled = true;
        try {
            if (selectionMode) {
                clearSelection();
            } else {
                handled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    @Override
    public void menuClicked(View v, int pos) {
        // The order of these labels sets the index each popup entry reports to onPopUpClicked.
        String[] popupItems = new String[]{getResources().getString(R.string.play),
                getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue),
                getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist),
                getResources().getString(R.string.send),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cut),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details),
                getResources().getString(R.string.search_hint)
        };
        // Taken from the adapter at click time. Before the first load finishes there is no cursor,
        // so no popup is shown.
        final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                try {
                    // Moves to the clicked row so the id read below belongs to it. If this throws,
                    // the popup is not shown.
                    cursor.moveToPosition(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                // Copied into a final long so every popup callback uses this row's id, whatever
                // the shared cursor points at later.
                final long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                // Anchored to the row's menu image so the popup opens next to it.
                final animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), popupItems);
                popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                    @Override
                    public void onPopUpClicked(View v, int pos) {
                        // The case numbers are indexes into popupItems above, so reordering that
                        // array changes which action each entry runs. Index 1 (play next) passes
                        // 2, and indexes 2 and 3 (queue entries) pass 3.
                        switch (pos) {
                            case 5: {
                                // The helper methods take arrays, so each single-song action wraps
                                // songId in a one-element array.
                                long[] ids = new long[]{songId};
                                SangeethaSahayika.sendById(getActivity(), ids, false);
                                break;
                            }
                            case 1: {
                                long[] ids = new long[]{songId};
                                SangeethaSahayika.addToCurrentPlaylist(getActivity(), ids, 2);
                                break;
                            }
                            case 4: {
                                long[] ids = new long[]{songId};
                                SangeethaSahayika.addToPlaylist(getActivity(), ids);
                                break;
                            }
                            case 6: {
                                long[] ids = new long[]{songId};
                                SangeethaSahayika.deleteByIds(getActivity(), ids, false);
                                break;
                            }
                            case 2: {
                                long[] ids = new long[]{songId};
                                SangeethaSahayika.addToCurrentPlaylist(getActivity(), ids, 3);
                                break;
                            }
                            case 3: {
                                // Queues every song in the current cursor, not just this row. The
                                // Handler is made on the current thread, so the work runs after
                                // this click callback returns.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        long[] ids = SangeethaSahayika.getSongsIdsFromCursor(getActivity(), cursor);
                                        SangeethaSahayika.addToCurrentPlaylist(getActivity(), ids, 3);
                                    }
                                });
                                break;
                            }
                            // Plays only this song, as a one-item list starting at index 0, posted
                            // to run after the callback.
                            case 0: {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        long[] ids = new long[]{songId};
                                        SangeethaSahayika.playAll(getActivity(), ids, 0);
                                    }
                                });
                                break;

                            }

                            case 9:
                                SangeethaSahayika.getDetailsFromId(getActivity(), songId, false);
                                break;
                            case 8:
                                SangeethaSahayika.setRingtone(getActivity(), songId);
                                break;
                            case 7:
                                SangeethaSahayika.cutSong(getActivity(), songId);
                                break;
                            case 10:
                                SangeethaSahayika.songThirayukaIntentil(getActivity(), songId, 103);
                                break;


                        }
                    }
                });
                popUp.showPopUp();
            }
        }
    }

    /**
     * Cancels the task only while it is unfinished, interrupting its background thread. Its cursor
     * is then closed in onCancelled and never reaches the adapter. A finished task stays
     * referenced.
     */
    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
    /**
     * A running load is cancelled before the new one starts, so only the newest query's cursor is
     * passed to the adapter. AsyncTask calls onCancelled instead of onPostExecute for the
     * cancelled one.
     */
    private void startLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadSongsTask();
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has set progressBar, which onPreExecute uses. It runs again each
        // time a retained instance gets a new activity, so the list is reloaded then.
        startLoadTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and onDestroy run once, while onCreateView and
        // onDestroyView run for every new activity. The adapter and selection therefore outlive
        // rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Made before the adapter because the adapter takes this list.
        selectedPositions = new ArrayList<>();
        //creating the adapter without a cursor; it is filled by the load task
        adapter = new adapter_details_recyclerview(getActivity(), null, selectedPositions);
        adapter.setMenuClick(this);
        refreshColors(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the menu is rebuilt, for example after supportInvalidateOptionsMenu, the selection
        // actions are put back on the toolbar if selection mode is still on.
        if (selectionMode) {
            inflateActionMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragm_album, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        progressBar = rootView.findViewById(R.id.progressBar2);

        //fast scroller
        RecyclerViewFastScroller fastScroller = rootView.findViewById(R.id.fastscroller);
        // When MainActivity.isApi11 is false the scroller is hidden, but it is still wired to the
        // list below.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);
        }
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);


        //setting the layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        //item listeners
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, final int position, View v) {
                // In selection mode a tap toggles the row. Removing the last selected row ends
                // selection mode. Only the touched row is redrawn.
                if (selectionMode) {//if we are in selection mode add the selection and refresh the corresponding adapter position
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove((Integer) position);
                        if (selectedPositions.size() <= 0) {
                            clearSelection();
                        }
                    } else {
                        selectedPositions.add(position);
                    }
                    ((adapter_details_recyclerview) recyclerView.getAdapter()).refreshPos(position);

                } else {
                    // Outside selection mode, the ids of the whole cursor are played with the
                    // tapped position as the start index. This is posted to run after the click.
                    // Nothing happens before a cursor is loaded.
                    final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
                    if (cursor != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                long[] ids = SangeethaSahayika.getSongsIdsFromCursor(getActivity(), cursor);
                                SangeethaSahayika.playAll(getActivity(), ids, position);
                            }
                        });
                    }
                }
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView parent, int position, final View v) {
                // A long press turns on selection mode if needed, then toggles the row just as a
                // tap does. Long-pressing the only selected row therefore ends selection mode
                // again.
                if (!selectionMode) {
                    selectionMode = true;
                    inflateActionMenu();
                }
                if (selectedPositions != null) {
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove((Integer) position);
                        if (selectedPositions.size() <= 0) {
                            clearSelection();
                        }
                    } else {
                        selectedPositions.add(position);
                    }
                    ((adapter_details_recyclerview) recyclerView.getAdapter()).refreshPos(position);
                }
                // Returning true consumes the long press, so no tap is delivered for the same
                // touch.
                return true;
            }
        });


        //back press when we are in this mode
        rootView.setFocusableInTouchMode(true);
        // The root view takes focus so its key listener receives the back key.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down event is acted on; the matching key-up returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return handleBackPress();
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The load is cancelled first so no new cursor reaches the adapter after its cursor is
        // dropped below.
        cancelLoadTask();
        // The retained adapter goes with the instance, so its cursor is closed here.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A load still running when the view goes is cancelled; onActivityCreated starts a fresh
        // one for the next view.
        cancelLoadTask();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for ids not listed, so the activity or other fragments can handle them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                // All six actions share one path. actionModePressed gets the menu id to pick the
                // operation, and the selection is cleared only when it reports completion.
                handled = true;
                Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
                if (cursor != null) {
                    // selectedPositions holds adapter positions, not song ids. They are turned into
                    // ids through the current cursor.
                    long[] ids = SangeethaSahayika.getSongsIdsFromCursorAtPositions(getActivity(), cursor, selectedPositions);
                    SangeethaSahayika.actionModePressed(getActivity(), ids, item.getItemId(), false, new SangeethaSahayika.eventListener() {
                        @Override
                        public void onComplete() {
                            clearSelection();
                        }
                    });
                }
                break;
            // Leaves selection mode without running any action.
            case R.id.action_modecancel:
                //do nothing just clear the selection
                clearSelection();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Turns off selection mode, empties the shared positions and redraws every row to drop the
     * highlights. Invalidating the menu makes onCreateOptionsMenu run with selectionMode false, so
     * the action menu is not restored.
     */
    private final void clearSelection() {
        selectionMode = false;
        if (selectedPositions != null) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Replaces the items on the activity's toolbar with the action_mode_fragments menu. If the
     * activity has no view with that id, nothing changes.
     */
    private final void inflateActionMenu() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * Delivered on the main thread and only acted on when abyutils.isOktoEventCall accepts
     * loadTask. "filedel" reloads the cursor and "thmclr" recolors and redraws the rows. Any other
     * string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null && abyutils.isOktoEventCall(loadTask)) {
            if (event.equals("filedel"))
                startLoadTask();
            else if (event.equals("thmclr"))
                refreshColors(true);
        }
    }

    /**
     * A raw AsyncTask that runs the cursor query off the main thread and passes the result to the
     * adapter on the main thread.
     */
    private final class LoadSongsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and needs the fragment still attached for getActivity.
            return SangeethaSahayika.getAllMiniSongCursor(getActivity());
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The progress bar is hidden even when the result is null. In that case the adapter
            // keeps its previous cursor.
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            // A task cancelled after its query finished does not replace the adapter's cursor.
            if (!isCancelled() && result != null)
                adapter.changeCursor((Cursor) result);
        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled load's cursor reaches no adapter, so it is closed here.
            if (result != null)
                ((Cursor) result).close();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Called on the main thread by execute, before the query starts, to show that loading
            // is in progress.
            progressBar.setVisibility(View.VISIBLE);
        }

    }
}
