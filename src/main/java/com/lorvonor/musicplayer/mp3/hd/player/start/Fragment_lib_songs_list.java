/*
 * Shows the device's songs in a list whose cursor is loaded off the main thread by SongsLoadTask
 * and handed to the adapter. A tap plays the whole list from that row. A long press turns on
 * selection mode, and while it is on, taps add or remove row positions in checkedPositions, the
 * list passed to the adapter. selectionMode decides which toolbar menu appears, whether a tap
 * plays or selects, and whether the back key is consumed. Sort menu items store a sort column and
 * reload the list. Each row's menu button opens a popup whose item index picks an action for that
 * song id. Bus events "filedel" and "thmclr" reload the list or recolor it.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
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

public class Fragment_lib_songs_list extends fragmentEventbus implements SangeethaSahayika.Defs,adapter_details_recyclerview .menuClick {

    private RecyclerView recyclerView;

    private ProgressBar progressBar ;

    /**
     * Adapter positions of the selected rows, created once in onCreate and given to the adapter;
     * after it changes, the affected rows must be redrawn so their checked state shows.
     */
    private ArrayList<Integer> checkedPositions;

    private adapter_details_recyclerview adapter;
    /**
     * True from the first long press until clearSelection runs.
     */
    private boolean selectionMode = false;

    /**
     * Sets the folder color from the app's secondary color; notify redraws every row and is passed
     * as false from onCreate, before any view is bound.
     */
    private void applyTheme(boolean notify) {
        if (adapter!=null)
            adapter.setFolderColor(MyApplication.getSecondaryColor());
        if (notify)  {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true only when selection mode was on and has been cleared, so the first back press
     * only leaves selection mode; false lets the activity handle back. consumed starts true, so a
     * press is still reported as handled if clearSelection throws.
     */
    private boolean handleBackPress() {
        boolean consumed = true ;
        try {
            if (selectionMode) {
                clearSelection();
            } else {
                consumed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return consumed;
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again, and with selectionMode
     * now false it inflates the sort menu.
     */
    private void clearSelection() {
        selectionMode = false;
        if (checkedPositions != null) {
            checkedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Writes straight into the activity's toolbar, replacing its items with the selection menu; it
     * does nothing if the activity layout has no such toolbar.
     */
    private void showSelectionMenu() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * Called by the adapter through menuClick with the tapped row view and its position. The order
     * of menuList defines itemIndex in the switch below (0 play through 10 search), so adding or
     * reordering strings means renumbering the cases.
     */
    @Override
    public void menuClicked(View v, int pos) {

        String[] menuList = new String[]{
                getResources().getString(R.string.play),
                getResources().getString(R.string.playnext), getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send), getResources().getString(R.string.delete),
                getResources().getString(R.string.cut), getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details), getResources().getString(R.string.search_hint),
        };

        // Nothing happens until a load has given the adapter a non-empty cursor.
        Cursor cursor = (  (adapter_details_recyclerview) (recyclerView.getAdapter())).getCursor();
        if (cursor != null && cursor.getCount() > 0) {

            try {
                // Positions the adapter's cursor on the tapped row; an exception here abandons the
                // popup.
                cursor.moveToPosition(pos);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            // The id is copied into a final local, so each popup action uses this song even if the
            // cursor moves before the click.
            final long songId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

            animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), menuList);

            popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onPopUpClicked(View v, int itemIndex) {

                    Activity activity = getActivity();
                    switch (itemIndex) {
                        case 0:
                            // A Handler made on the main thread posts the playAll call to run
                            // after this click returns; a one-id array starting at index 0 plays
                            // just this song.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SangeethaSahayika.playAll(getActivity(), new long[]{songId}, 0);
                                }
                            });
                            break;

                        case 1:// playnext
                            // The third argument is 2 here for play next and 3 below for add to
                            // queue, matching the labels of menu entries 1 and 2.
                            SangeethaSahayika.addToCurrentPlaylist(activity, new long[]{songId}, 2);
                            break;

                        case 2:// addtoqueue
                            SangeethaSahayika.addToCurrentPlaylist(activity, new long[]{songId}, 3);
                            break;

                        case 3:// addtoqueue all
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the ids of every row from the same cursor when the
                                    // post runs, so the whole list as loaded is queued.
                                    long[]  songIds = SangeethaSahayika.getSongsIdsFromCursor(getActivity(), cursor) ;
                                    SangeethaSahayika.addToCurrentPlaylist(getActivity(), songIds , 3);
                                }
                            });


                            break;
                        case 4://add to playlist
                            SangeethaSahayika.addToPlaylist(activity, new long[]{songId});
                            break;

                        case 5://send
                            SangeethaSahayika.sendById(activity, new long[]{songId}, false);
                            break;

                        case 6://delete
                            SangeethaSahayika.deleteByIds(activity, new long[]{songId}, false);
                            break;
                        case 7://cut

                            SangeethaSahayika.cutSong(activity, songId);

                            break;

                        case 8://ringtone
                            SangeethaSahayika.setRingtone(activity, songId);
                            break;
                        case 9://song details
                            SangeethaSahayika.getDetailsFromId(activity, songId, false);
                            break;

                        case 10://search
                            SangeethaSahayika.songThirayukaIntentil(activity, songId, 103);


                            break;
                    }
                }
            });

            popUp.showPopUp();


        }

    }

    /**
     * The most recent load; cancelLoad and loadSongs check its status, and onMessageEvent passes
     * it to abyutils.isOktoEventCall.
     */
    private SongsLoadTask loadTask ;

    /**
     * Cancels a pending or running load with interruption and drops the reference; a finished task
     * is kept.
     */
    private void cancelLoad() {
        if  (loadTask!=null && loadTask.getStatus()!= AsyncTask.Status.FINISHED ) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * setRetainInstance keeps this instance, the adapter and checkedPositions across configuration
     * changes, so onCreate runs once while onCreateView binds the same adapter to each new view.
     * The adapter starts with a null cursor until a load finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        setHasOptionsMenu(true) ;

        checkedPositions = new ArrayList<>() ;
        adapter = new adapter_details_recyclerview(getActivity(),null, checkedPositions);
        adapter.setMenuClick(this);

        applyTheme(false);
    }

    @Override
    public void onDestroy() {
        // Cancelling first sends an unfinished load's cursor to onCancelled, which closes it,
        // rather than to the adapter.
        cancelLoad();
        // The retained adapter goes with the instance, so its cursor is closed here.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after onCreateView, because onPreExecute uses progressBar without a
        // null check.
        loadSongs();
    }

    /**
     * Fetches the song cursor on a worker thread; onPreExecute and onPostExecute run on the main
     * thread around it.
     */
    private final class SongsLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {

            return SangeethaSahayika.getAllSongCursor(getActivity());
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The spinner is hidden even when no cursor arrives.
            if (progressBar!=null)
            progressBar.setVisibility(View.INVISIBLE);
            // A cancelled or null result is not handed to the adapter; a cancelled task's cursor
            // is closed in onCancelled.
            if (!isCancelled()  && result!=null  ) {
                adapter.changeCursor((Cursor) result);
            }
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
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any earlier unfinished load so that only the newest task's cursor reaches the
     * adapter; unlike cancelLoad, it always replaces the reference with a new task.
     */
    private void loadSongs() {
        //cancel if already running
        if  (loadTask!=null && loadTask.getStatus()!= AsyncTask.Status.FINISHED  ) {
            loadTask.cancel(true);
        }

        loadTask = new SongsLoadTask();
        loadTask.execute();

    }

    /**
     * In selection mode the selection items are written into the toolbar directly and the supplied
     * menu stays empty; otherwise the sort menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (selectionMode) {
            showSelectionMenu();

        } else {
            inflater.inflate(R.menu.menu_songs, menu);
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

        // The fast scroller is hidden when MainActivity.isApi11 is false, but it is still wired to
        // the list below.
        if (!MainActivity.isApi11 ) {
            fastScroller.setVisibility(View.GONE);
        }

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) { //if action mode enable  selecttion else playSong

                        if (selectionMode) {
                            // Tapping a selected row deselects it, and removing the last one
                            // leaves selection mode.
                            if (checkedPositions.contains(position)) {
                                // The cast picks remove(Object), which removes the value, not the
                                // index; with [2, 5] and position 5, remove(5) as an index would
                                // throw, while this removes 5 and leaves [2].
                                checkedPositions.remove((Integer) position);
                                if (checkedPositions.size() <= 0) {
                                    clearSelection();
                                }
                            } else {
                                checkedPositions.add(position);
                            }
                            ((adapter_details_recyclerview) (recyclerView.getAdapter())).refreshPos(position);
                        } else {

                            // Outside selection mode, the ids of all rows are collected and
                            // playback starts at the tapped position, so the list plays onward
                            // from that song.
                            Cursor cursor = ( (adapter_details_recyclerview)  (Fragment_lib_songs_list.this.recyclerView.getAdapter() )).getCursor();
                            if (cursor!=null)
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
        );


        // The first long press turns on selection mode and swaps the toolbar menu; then the row is
        // toggled the same way as a tap.
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View view) {

                if (!selectionMode) {
                    selectionMode = true;
                    showSelectionMenu();
                }

                if (checkedPositions != null) {
                    //if position is already selected then deselect it
                    if (checkedPositions.contains(position)) {
                        checkedPositions.remove((Integer) position);
                        if (checkedPositions.size() <= 0) {
                            clearSelection();
                        }
                    } else {
                        checkedPositions.add(position);
                    }

                    ((adapter_details_recyclerview) (recyclerView.getAdapter())).refreshPos(position);
                }
                // Reports the long press as handled.
                return true;
            }
        });

        // The root view must be focusable and focused to receive key events for the back handling
        // below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // handle back button's click

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only ACTION_DOWN is handled; the matching ACTION_UP falls through and
                    // returns false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        //handle when back is down
                        return handleBackPress();
                    }

                }
                return false;
            }
        });


        return rootView;
    }

    /**
     * The six selection actions map checked positions to song ids through the current cursor and
     * pass the menu id to actionModePressed, which calls onComplete to leave selection mode. Each
     * sort item stores its sort column and reloads the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_delete:
            case R.id.action_addtoqueue:
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_addtoplaylist:
            case R.id.action_shareslctd:
                Cursor cursor = ( (adapter_details_recyclerview)  (recyclerView.getAdapter() )).getCursor();
                if (cursor!=null)
                SangeethaSahayika.actionModePressed(getActivity(),   SangeethaSahayika.getSongsIdsFromCursorAtPositions(getActivity(),cursor,checkedPositions), item.getItemId(), false, new SangeethaSahayika.eventListener() {
                    @Override
                    public void onComplete() {
                        clearSelection();
                    }
                });

                handled = true;
                break;
            case R.id.action_modecancel:
                clearSelection();
                handled = true;
                break;
            case R.id.action_defaulto:
                SangeethaSahayika.setSongSortOrder(getActivity(), MediaStore.Audio.Media.TITLE_KEY);
                loadSongs();
                handled = true;
                break;
            case R.id.action_album:
                SangeethaSahayika.setSongSortOrder(getActivity(), MediaStore.Audio.Media.ALBUM);
                loadSongs();
                handled = true;
                break;
            case R.id.action_artist:
                SangeethaSahayika.setSongSortOrder(getActivity(), MediaStore.Audio.Media.ARTIST);
                loadSongs();
                handled = true;
                break;
            case R.id.action_title:
                SangeethaSahayika.setSongSortOrder(getActivity(), MediaStore.Audio.Media.TITLE);
                loadSongs();
                handled = true;
                break;
            case R.id.action_date:
                SangeethaSahayika.setSongSortOrder(getActivity(), MediaStore.Audio.Media.DATE_ADDED);
                loadSongs();
                handled = true;
                break;
            case R.id.action_duration:
                SangeethaSahayika.setSongSortOrder(getActivity(), MediaStore.Audio.Media.DURATION);
                loadSongs();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;

    }

    @Override
    public void onDestroyView() {
        // Stops any unfinished load when the view goes away, while the retained instance stays
        // alive.
        cancelLoad();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // Handled only when abyutils.isOktoEventCall accepts the current loadTask; "filedel"
        // reloads the list and "thmclr" recolors and redraws the rows.
        if (event!=null &&   abyutils.isOktoEventCall(loadTask)) {

            if (event.equals("filedel")) {
                //reload the list
                loadSongs();
            } else if (event.equals("thmclr")) {
                applyTheme(true);

            }
        }
    }

}
