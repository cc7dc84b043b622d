/*
 * Shows the device's albums in a grid and lets the user play, queue, share or delete them, either
 * one album at a time or several at once. A background AlbumLoadTask fetches the album cursor and
 * hands it to the adapter. It runs when the fragment's activity is created, after a sort option is
 * picked, and when a "filedel" message arrives on the event bus. A long click turns on action
 * mode. In that mode taps add or remove album names in selectedAlbums, the same list given to the
 * adapter, and the toolbar shows the action menu until the selection empties or is cancelled.
 * Loads are cancelled when the view or the instance is destroyed.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_album_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements menuClick so that the adapter's per-row menu button calls menuClicked; it is
 * registered as the listener in onCreate.
 */
public class Fragment_lib_album_grid extends fragmentEventbus implements SangeethaSahayika.Defs
        ,adapter_album_recyclerview.menuClick
{

    private ArrayList<String> selectedAlbums =null; // names of the selected albums
    /**
     * True while multi-selection is on; it swaps the toolbar menu and makes taps toggle the
     * selection instead of opening album details.
     */
    private boolean isActionMode = false;
    private RecyclerView recyclerView;
    private adapter_album_recyclerview adapter;
    /**
     * The current background load; each reload replaces it, and only cancelLoad sets it back to
     * null.
     */
    private AlbumLoadTask loadTask;
    /**
     * Last album name read from a tapped row's title text, shared by the popup and the click
     * handlers.
     */
    private String selectedAlbum;
    private ProgressBar progressBar;
    /**
     * Shows the progress bar only for the first load, so later reloads after a sort change or a
     * deletion refresh without a spinner.
     */
    private boolean firstLoadStarted = false;
    private TextView warningView;

    /**
     * Returns true when the back press ended action mode, so the key listener consumes it; false
     * lets the activity handle back. If exitActionMode throws, the trace is printed and the press
     * still counts as consumed.
     */
    private boolean handleBackPress() {
        boolean consumed = true;
        try {
            if (isActionMode) {
                exitActionMode();
            } else {
                consumed = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return consumed;
    }

    /**
     * Empties the selection and redraws every row so no row stays highlighted, then invalidates
     * the options menu so onCreateOptionsMenu brings back the album sort menu.
     */
    private void exitActionMode() {
        isActionMode = false;
        if (selectedAlbums != null) {
            selectedAlbums.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Fills the toolbar's menu directly with the action-mode menu; nothing happens if the activity
     * has no view with the toolbar id.
     */
    private void inflateActionMenu() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        if (toolbar != null ) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * Cancels an unfinished load and drops the reference; a finished task is left in place.
     */
    private void cancelLoad()
    {
        if(loadTask!=null&&loadTask.getStatus()!= AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
            loadTask =null;
        }
    }
    /**
     * Cancels any running load and always starts a new one, so the latest sort choice or file
     * change wins. A cancelled task's cursor is closed in onCancelled and never shown.
     */
    private void reloadAlbums()
    {
        if(loadTask!=null&&loadTask.getStatus()!= AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
        }
        loadTask= new AlbumLoadTask();
        loadTask.execute();
    }

    @Override
    public void menuClicked(View v, final int pos) {

        // The album is identified by its displayed title, not by its position, so the id lookup
        // depends on the row showing the exact album name.
        selectedAlbum  =((TextView) v.findViewById(R.id.txt_album)).getText().toString();
        // The popup opens only if this lookup returns a non-null id array.
        final long[] albumSongIds= SangeethaSahayika.getSongsIdsFromAlbumName(getActivity(),selectedAlbum);
   if(selectedAlbum!=null&&albumSongIds!=null){
            String[] popupItems = {
                    getActivity().getResources().getString(R.string.play),
                    getActivity().getResources().getString(R.string.playnext),
                    getActivity().getResources().getString(R.string.addtoqueue),
                    getActivity().getResources().getString(R.string.addtoplaylist),
                    getActivity().getResources().getString(R.string.send),
                    getActivity().getResources().getString(R.string.delete),
            };

            animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), popupItems);
            popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked(View v, int position) {
                    // Positions follow the order of popupItems; reordering that array means
                    // reordering these cases.
                    switch (position) {
                        case 0:
                            // Playback and queue actions are posted to the current thread's
                            // looper, so they run after this click handler returns.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SangeethaSahayika.playAll(getActivity(),albumSongIds, 0);
                                }
                            });
                            break;
                        case 1:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Play next and add to queue use the same call and differ only
                                    // in the value 2 or 3.
                                    SangeethaSahayika.addToCurrentPlaylist(getActivity(),albumSongIds, 2);
                                }
                            });
                            break;
                        case 2:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SangeethaSahayika.addToCurrentPlaylist(getActivity(),albumSongIds, 3);
                                }
                            });
                            break;

                        case 3:
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SangeethaSahayika.addToPlaylist(getActivity(), albumSongIds);
                                }
                            });
                            break;
                        case 4:
                            // Send and delete run right away, without posting.
                            SangeethaSahayika.sendById(getActivity(),albumSongIds,false);
                            break;
                        case 5:
                            SangeethaSahayika.deleteByIds(getActivity(),albumSongIds,false);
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
        // The first load starts here because its callbacks use progressBar and warningView, which
        // are set in onCreateView.
        reloadAlbums();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count on a configuration change; the cast relies on the
        // GridLayoutManager set in onCreateView.
        GridLayoutManager manager= (GridLayoutManager)recyclerView.getLayoutManager();
        manager.setSpanCount(abyutils.getColumnCount(getActivity()));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, the adapter and the selection survive activity recreation,
        // while the views are rebuilt in onCreateView.
        setRetainInstance(true);  setHasOptionsMenu(true);
        selectedAlbums = new ArrayList<>();
        // The adapter starts with no cursor; AlbumLoadTask supplies one later through
        // changeCursor.
        adapter = new adapter_album_recyclerview(getActivity(), null, selectedAlbums);
        adapter.setMenuClick(this);


    }
    @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         // In action mode, inflateActionMenu fills the toolbar itself and the menu passed in here
         // stays empty.
         if(isActionMode){
             inflateActionMenu();
         }
         else {
             inflater.inflate(R.menu.menu_album, menu);
         }
         super.onCreateOptionsMenu(menu, inflater);
     }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragm_album, container, false);
        warningView = view.findViewById(R.id.txt_warn);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.progressBar2);
        RecyclerViewFastScroller fastScroller = view.findViewById(R.id.fastscroller);


        // When MainActivity.isApi11 is false the fast scroller is hidden, but it is still wired to
        // the list below.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);
        }

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), abyutils.getColumnCount(getActivity()));
        recyclerView.setLayoutManager(layoutManager);




        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                selectedAlbum = ((TextView) view.findViewById(R.id.txt_album)).getText().toString();
                // In action mode a tap toggles the album, and removing the last one ends the mode.
                // Example: long-click A, tap B to add it, tap B again, then tap A; the list is now
                // empty, so exitActionMode runs.
                if (isActionMode) {
                    if (selectedAlbums != null) {
                        if (selectedAlbums.contains(selectedAlbum)) {
                            selectedAlbums.remove(selectedAlbum);
                            if(selectedAlbums.size()<=0)exitActionMode();
                        } else {
                            selectedAlbums.add(selectedAlbum);
                        }
                        adapter.refreshPos( position);
                    }

                    return;
                }
                // Outside action mode a tap opens the album's details in MainActivity, passing the
                // same 101 value the album loader uses.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).fillDetaildata(selectedAlbum, 101, true);
                }

            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View view) {
                // a long click is always consumed
                selectedAlbum = ((TextView) view.findViewById(R.id.txt_album)).getText().toString();
                // The first long click turns on action mode and swaps the toolbar menu, and the
                // same click then selects that album. A long click on an album already selected
                // deselects it, and if it was the only one, action mode ends at once.
                if (!isActionMode) {
                    isActionMode = true;
                    inflateActionMenu();
                }
                if (selectedAlbums != null) {
                    if (selectedAlbums.contains(selectedAlbum)) {
                        selectedAlbums.remove(selectedAlbum);
                        if(selectedAlbums.size()<=0)exitActionMode();
                    } else {
                        selectedAlbums.add(selectedAlbum);
                    }
                    adapter.refreshPos( position);
                }
                return true;
            }
        });

        // The root view must hold focus for the key listener to see the back key. Only ACTION_DOWN
        // is handled, so the matching ACTION_UP returns false.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        return handleBackPress();
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
       cancelLoad();
        // The retained adapter goes with the instance, so its cursor is closed here.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The load is cancelled with the view because its callbacks touch this fragment's views;
        // with the retained instance, onActivityCreated starts a new load for the rebuilt view.
        cancelLoad();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {

        // Reloads only on the "filedel" message, and only when abyutils.isOktoEventCall allows it
        // for the current task.
        if (event!=null&&abyutils.isOktoEventCall(loadTask)) {

            if (event.equals("filedel")) {
                reloadAlbums();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean handled = false;

        switch (item.getItemId()) {

            // Each sort option stores a MediaStore album column as the sort order through
            // SangeethaSahayika and then reloads the grid.
            case R.id.action_album:
                handled = true;
                SangeethaSahayika.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.ALBUM);
                reloadAlbums();

                break;
            case R.id.action_artist:
                handled = true;
                SangeethaSahayika.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.ARTIST);
                reloadAlbums();

                break;

            case R.id.action_songsn:
                handled = true;
                SangeethaSahayika.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                reloadAlbums();

                break;
            case R.id.action_defaulto:
                handled = true;
                SangeethaSahayika.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.ALBUM_KEY);
                reloadAlbums();

                break;
            case R.id.action_modecancel:
                handled = true;
                exitActionMode();
                break;

            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                handled = true;
                // The selected album names become song ids in one call. actionModePressed gets the
                // menu item id to pick the action, and action mode ends in its completion callback
                // rather than here.
                long[] songIds = SangeethaSahayika.getSongsIdsFromAlbumArtistNames(getActivity(),  selectedAlbums.toArray(new String[selectedAlbums.size()]),101);
                SangeethaSahayika.actionModePressed(getActivity(), songIds, item.getItemId(), false,new SangeethaSahayika.eventListener() {
                    @Override
                    public void onComplete() {
                        exitActionMode();
                    }
                });
                break;



            default:
                break;
        }
        // Ids not handled here return false, so other menu handlers can take them.
        return handled;
    }



    /**
     * A raw AsyncTask: its result is a plain Object that the callbacks cast to Cursor.
     */
    private final class AlbumLoadTask extends AsyncTask {
        protected Object doInBackground(final Object... params) {
            // Runs off the main thread and queries with the same 101 value the click handlers use.
            return SangeethaSahayika.getCursorArtistAlbumGenre(getActivity(),101);
        }

        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // If the query returns null, the warning text is shown and the adapter keeps whatever
            // cursor it already had.
            if (isCancelled() || result == null) {
                warningView.setVisibility(View.VISIBLE);

            } else {
                warningView.setVisibility(View.GONE);
                // The adapter owns the cursor from here on; onDestroy releases it by passing null.
                adapter.changeCursor((Cursor) result);

            }


        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled load's cursor reaches no adapter, so it is closed here.
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        /**
         * Runs on the main thread before the query; firstLoadStarted keeps later reloads from
         * showing the progress bar again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!firstLoadStarted) {
                progressBar.setVisibility(View.VISIBLE);
                firstLoadStarted = true;
            }


        }
    }




}
