/*
 * Lists video folders from MediaStore. A background task runs one grouped query with a row per
 * bucket, makes two more queries per folder for its video count and its new tag, and hands the
 * list to adapter_dir_list. Tapping a folder asks MainActivity to show it by bucket name. A long
 * press starts selection mode, which swaps in the selection toolbar menu; menu actions then expand
 * the selected buckets into video ids for SangeethaSahayika.actionModePressed and leave selection
 * mode when it completes. Each row's popup shares or deletes that folder's videos. EventBus
 * messages trigger a reload or a color refresh.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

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
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.vid.adapter_dir_list;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class sakalam_vid extends fragmentEventbus implements adapter_dir_list.dirmenuClick {
    /**
     * reloadDirs keeps at most one unfinished load, because it cancels the previous task before
     * starting a new one.
     */
    private DirLoadTask loadTask;
    private RecyclerView recyclerView;
    private adapter_dir_list dirAdapter;
    private ProgressBar progressBar;
    /**
     * Set by a long press and cleared by exitSelectionMode. It decides what a tap does, which
     * toolbar menu is shown, and whether back is consumed.
     */
    private boolean selectionMode = false;
    /**
     * True only for the first load; onPreExecute clears it, so later reloads run without showing
     * the progress bar.
     */
    private boolean showProgressOnLoad = true;

    private final class DirLoadTask extends AsyncTask {
        private DirLoadTask() {
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            if (sakalam_vid.this.showProgressOnLoad) {
                sakalam_vid.this.progressBar.setVisibility(View.VISIBLE);
            }
            sakalam_vid.this.showProgressOnLoad = false;
        }

        /**
         * Skips rows whose bucket name is null or empty. Each folder it keeps costs two more
         * queries, one for its count and one for its tag. For example, a bucket with 12 videos,
         * one of them added after the cutoff, becomes an item with totalCount 12 and newTag true.
         */
        public final Object doInBackground(Object[] args) {
            String[] projection = {"bucket_id", "bucket_display_name", "datetaken", "_data"};
            // the selection closes the WHERE clause early so rows are grouped per bucket
            Cursor cur = sakalam_vid.this.getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "1) GROUP BY 1,(2", null, "bucket_display_name");
            ArrayList<viddir_item> returnList = new ArrayList<>();
            if (cur != null && cur.moveToFirst()) {
                int bucketColumn = cur.getColumnIndex("bucket_display_name");
                int dateColumn = cur.getColumnIndex("datetaken");
                int pathColumn = cur.getColumnIndex("_data");
                int bucketIdColumn = cur.getColumnIndex("bucket_id");
                do {
                    String bucketName = cur.getString(bucketColumn);
                    String dateTaken = cur.getString(dateColumn);
                    String path = cur.getString(pathColumn);
                    long bucketId = cur.getInt(bucketIdColumn);
                    if (bucketName != null && bucketName.length() > 0) {
                        viddir_item item = new viddir_item();
                        item.setBucketId(bucketId);
                        item.setBucketName(bucketName);
                        item.setDateTaken(dateTaken);
                        item.setData(path);
                        item.setTotalCount(sakalam_vid.this.countVideosInBucket(bucketId));
                        item.setNewTag(sakalam_vid.this.hasRecentVideos(bucketId));
                        returnList.add(item);
                    }
                } while (cur.moveToNext());
            }
            // A null cursor yields an empty list, and onPostExecute still applies that list to the
            // adapter.
            if (cur != null) {
                cur.close();
            }
            return returnList;
        }

        /**
         * The progress bar is hidden in every case. Data, an empty list too, is applied only if the
         * task was not cancelled and the RecyclerView is not mid-layout; otherwise the adapter keeps
         * its old rows.
         */
        protected final void onPostExecute(Object o) {
            ArrayList dirs = (ArrayList) o;
            super.onPostExecute(dirs);
            if (sakalam_vid.this.progressBar != null) {
                sakalam_vid.this.progressBar.setVisibility(View.INVISIBLE);
            }
            if (!isCancelled() && dirs != null && sakalam_vid.this.recyclerView != null && !sakalam_vid.this.recyclerView.isComputingLayout()) {
                sakalam_vid.this.dirAdapter.setData(dirs);
            }
        }
    }

    /**
     * Counts the videos of the bucket with this id, so folders that share a name are counted
     * apart. Returns 0 on a null cursor or any error.
     */
    private int countVideosInBucket(long bucketId) {
        try {
            // Only getCount is used, so the null projection and the sort order do not change the
            // result.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "bucket_id = ?", new String[]{String.valueOf(bucketId)}, "datetaken DESC");
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return 0;
            } else {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns true when at least one video in the bucket has a date_added later than the cutoff.
     * The cutoff is the current time divided by vidUtils.MilliSeconds.ONE_SECOND, minus 259200. It
     * returns false on a null or empty cursor or on an error. The cutoff is built into the SQL
     * text, while the bucket id is bound as an argument.
     */
    private boolean hasRecentVideos(long bucketId) {
        try {
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "bucket_id = ?  AND " + "date_added" + ">" + ((System.currentTimeMillis() / vidUtils.MilliSeconds.ONE_SECOND) - 259200), new String[]{String.valueOf(bucketId)}, null);
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }
            cursor.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true (back consumed) when it left selection mode, and also when leaving threw.
     * Returns false outside selection mode, so normal back handling goes ahead.
     */
    private boolean handleBackKey() {
        try {
            if (!this.selectionMode) {
                return false;
            }
            exitSelectionMode();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Does nothing if the host activity has no toolbar. Clearing first stops menu_mode_video items
     * from being added on top of the normal menu.
     */
    private void inflateSelectionMenu() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_mode_video);
        }
    }

    /**
     * The flag is cleared before supportInvalidateOptionsMenu, so onCreateOptionsMenu builds the
     * normal menu instead of the selection menu again.
     */
    private void exitSelectionMode() {
        this.selectionMode = false;
        if (this.dirAdapter != null) {
            this.dirAdapter.clearSelections();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * An AsyncTask cancelled before it finishes does not get onPostExecute, so a cancelled load
     * never touches the adapter. The field is nulled only when a task was actually cancelled.
     */
    private void cancelLoad() {
        if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    private void reloadDirs() {
        if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
        }
        // A new task is created each time because an AsyncTask instance can be executed only once.
        this.loadTask = new DirLoadTask();
        this.loadTask.execute(new Void[0]);
    }

    /**
     * The chosen action is posted to a Handler, so it runs after the popup's click callback
     * returns. At run time the row is looked up again by the captured position. Only TYPE_DATA
     * rows act, sharing or deleting every video under that single bucket.
     */
    public void dirmenuClicked(View ankhurauma, final int position) {
        PopupMenu popup = new PopupMenu(getContext(), ankhurauma);
        popup.inflate(R.menu.menu_mode_video);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public final boolean onMenuItemClick(final MenuItem item) {
                new Handler().post(new Runnable() {
                    public final void run() {
                        if (sakalam_vid.this.dirAdapter != null) {
                            ListItem listItem = sakalam_vid.this.dirAdapter.getItem(position);
                            if (listItem != null && listItem.getType() == ListItem.TYPE_DATA) {
                                long[] praveshyabucketIds = {((viddir_item) listItem).getBucketId()};
                                switch (item.getItemId()) {
                                    case R.id.action_shareslctd:
                                        SangeethaSahayika.sendById(sakalam_vid.this.getActivity(), vidUtils.getAllVideosUnderSelectedDir(sakalam_vid.this.getActivity(), praveshyabucketIds), true);
                                        return;
                                    case R.id.action_delete:
                                        SangeethaSahayika.deleteByIds(sakalam_vid.this.getActivity(), vidUtils.getAllVideosUnderSelectedDir(sakalam_vid.this.getActivity(), praveshyabucketIds), true);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }
                    }
                });
                // Returns true for every item, so any click counts as handled, even when the id
                // matches neither action.
                return true;
            }
        });
        popup.show();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the fragment is attached to an activity, including after a configuration
        // change on this retained instance, so the folder list is reloaded each time.
        reloadDirs();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining means onCreate, where the adapter is built, runs once. onCreateView then
        // reattaches that same adapter, with its rows and selections, to each new RecyclerView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        this.dirAdapter = new adapter_dir_list(getContext());
        this.dirAdapter.setDirmenuClick(this);
        // Applies only the folder color; there are no rows yet, so nothing needs to be notified.
        refreshAdapter(false);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the menu is rebuilt during selection mode, the selection items are inflated into
        // the toolbar again.
        if (this.selectionMode) {
            inflateSelectionMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainview = inflater.inflate(R.layout.fragm_album, container, false);
        this.recyclerView = mainview.findViewById(R.id.rv);
        this.recyclerView.setAdapter(this.dirAdapter);
        this.progressBar = mainview.findViewById(R.id.progressBar2);
        RecyclerViewFastScroller fastScroller = mainview.findViewById(R.id.fastscroller);
        // When MainActivity.isApi11 is false the fast scroller is hidden, but it is still attached
        // to the RecyclerView below.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);
        }
        fastScroller.setRecyclerView(this.recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport.addTo(this.recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            public final void onItemClicked(RecyclerView parent, int position, View v) {
                if (sakalam_vid.this.dirAdapter != null) {
                    // In selection mode a tap only toggles the row. Otherwise it opens the folder
                    // by bucket name, and only when the host is MainActivity and the row is a data
                    // row.
                    if (sakalam_vid.this.selectionMode) {
                        sakalam_vid.this.dirAdapter.toggleSelection(position);
                    } else if (sakalam_vid.this.getActivity() instanceof MainActivity) {
                        ListItem listItem = sakalam_vid.this.dirAdapter.getItem(position);
                        if (listItem != null && listItem.getType() == ListItem.TYPE_DATA) {
                            ((MainActivity) sakalam_vid.this.getActivity()).fillDetailVideodata(((viddir_item) listItem).getBucketName());
                        }
                    }
                }
            }
        });
        ItemClickSupport.addTo(this.recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            public final boolean onItemLongClicked(RecyclerView parent, int position, View v) {
                // The first long press enters selection mode and swaps the menu. Every long press,
                // the first included, toggles the pressed row, and the handler returns true to
                // mark the press as handled.
                if (!sakalam_vid.this.selectionMode) {
                    sakalam_vid.this.selectionMode = true;
                    sakalam_vid.this.inflateSelectionMenu();
                }
                if (sakalam_vid.this.dirAdapter != null) {
                    sakalam_vid.this.dirAdapter.toggleSelection(position);
                }
                return true;
            }
        });
        // The root view must be focusable and focused for its key listener to receive back
        // presses.
        mainview.setFocusableInTouchMode(true);
        mainview.requestFocus();
        mainview.setOnKeyListener(new View.OnKeyListener() {
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back key on ACTION_DOWN only, so the up event does not run it twice.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return sakalam_vid.this.handleBackKey();
                }
                return false;
            }
        });
        return mainview;
    }

    public void onDestroy() {
        // This runs again after onDestroyView's cancel; that is harmless, because cancelLoad skips
        // a null or finished task.
        cancelLoad();
        super.onDestroy();
    }

    public void onDestroyView() {
        // Cancels here so that a running load does not apply its data once the view is gone.
        cancelLoad();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        // A "filedel" message reloads the folders after a deletion. A "thmclr" message reapplies
        // the secondary color and redraws every row. Both act only when abyutils.isOktoEventCall
        // accepts the current loadTask.
        if (message != null && abyutils.isOktoEventCall(this.loadTask)) {
            if (message.equals("filedel")) {
                reloadDirs();
            } else if (message.equals("thmclr")) {
                refreshAdapter(true);
            }
        }
    }

    /**
     * Turns the selected positions into bucket ids and expands those into video ids through
     * vidUtils. For example, if positions 0 and 3 are data rows with bucket ids A and B, it passes
     * the videos of A and B. When the action completes, exitSelectionMode runs. It returns true
     * for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.dirAdapter != null) {
            long[] videoIds = null;
            List<Integer> selectedItemPositions = this.dirAdapter.getSelectedItems();
            // With nothing selected, videoIds stays null and is still passed on.
            if (!(selectedItemPositions == null || this.dirAdapter.getItemCount() <= 0 || selectedItemPositions.size() <= 0)) {
                long[] selectedBucketIds = new long[selectedItemPositions.size()];
                for (int counter = 0; counter < selectedBucketIds.length; counter++) {
                    ListItem listItem = this.dirAdapter.getItem(selectedItemPositions.get(counter));
                    // Non-data rows leave 0 in selectedBucketIds.
                    if (listItem != null && listItem.getType() == ListItem.TYPE_DATA) {
                        selectedBucketIds[counter] = ((viddir_item) listItem).getBucketId();
                    }
                }
                videoIds = vidUtils.getAllVideosUnderSelectedDir(getContext(), selectedBucketIds);
            }
            SangeethaSahayika.actionModePressed(getContext(), videoIds, item.getItemId(), true, new SangeethaSahayika.eventListener() {
                public final void onComplete() {
                    sakalam_vid.this.exitSelectionMode();
                }
            });
        }
        return true;
    }

    /**
     * The color is applied only when the adapter exists; shouldNotify then redraws rows that are
     * already bound.
     */
    private void refreshAdapter(boolean shouldNotify) {
        if (this.dirAdapter != null) {
            this.dirAdapter.setFolderColor(MyApplication.getSecondaryColor());
        }
        if (shouldNotify) {
            this.dirAdapter.notifyDataSetChanged();
        }
    }
}
