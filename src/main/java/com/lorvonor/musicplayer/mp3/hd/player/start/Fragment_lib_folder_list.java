/*
 * A music-library fragment that lets the user browse storage folder by folder. Each listing shows
 * subfolders only when their path appears in the list from SangeethaSahayika.getDistinctMediaDirs,
 * plus files with a supported audio extension, under an optional "..." row for the parent.
 * FolderScanTask lists the starting folder in the background: the pinned folder from
 * SharedPreferences, else the saved folder, else the external storage root. Later navigation lists
 * on the main thread through listSortedFiles and then buildDisplayPaths into adapter.refresh. Row
 * clicks play or open entries, and long presses build a selection that the toolbar actions turn
 * into media ids. The row positions map to currentFiles indexes shifted by one whenever
 * hasParentRow is true.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.Adapter_dir;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.PairValsForAudioUnderDir;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the adapter's listener in onCreate, so the adapter can reach stickyClicked,
 * homeClicked and rightMenuClicked. The fields currentDir, currentFiles and hasParentRow must
 * always change together, because every row-to-file lookup uses them together.
 */
public class Fragment_lib_folder_list extends fragmentEventbus implements Adapter_dir.stickyListener {
    /**
     * Bundle key under which onSaveInstanceState stores the absolute path of currentDir;
     * onActivityCreated reads it back.
     */
    private static final String bundlePathKey = "pd"; //bundlekeys
    /**
     * Static cache of media directory paths, so every instance of this fragment shares it. It is
     * null until listSortedFiles first meets a directory, and clearDirCache sets it back to null.
     */
    private static ArrayList<String> distinctMediaDirs;
    /**
     * Preference key that holds the pinned folder's absolute path; noStickyValue is stored there
     * when no folder is pinned.
     */
    private final String stickyPathKey = "STICKDPATH";
    private final String noStickyValue = "--";
    private ProgressBar progressBar;
    /**
     * Sorted entries of currentDir, directories first, as produced by listSortedFiles; may be null
     * when the last listing found nothing.
     */
    private File[] currentFiles;
    private File currentDir;
    private RecyclerView recyclerView;
    private Adapter_dir adapter;
    /**
     * Row positions (not currentFiles indexes) of the selected items. The same list object is
     * handed to the adapter, so changes here show up there. Entries are Integer objects, which is
     * why removal uses Integer.valueOf to remove by value instead of by index.
     */
    private ArrayList<Integer> selectedPositions;
    private LinearLayoutManager layoutManager;
    private SharedPreferences prefs;
    /**
     * True while row 0 is the "..." parent row; every position-to-index conversion subtracts one
     * when this is set.
     */
    private boolean hasParentRow = true;
    /**
     * Set after the first empty scan result, so the fallback from a pinned folder to the storage
     * root happens at most once.
     */
    private boolean stickyChecked = false;
    private boolean selectionMode = false;
    /**
     * The most recent background scan; startFolderScan, onDestroy and onDestroyView cancel it
     * while it is unfinished.
     */
    private Fragment_lib_folder_list.FolderScanTask loadTask;

    /**
     * Pushes the current secondary color into the adapter. onCreate passes false because no rows
     * exist yet, and the "thmclr" event passes true to rebind every visible row.
     */
    private void updateFolderColor(boolean redrawAll) {
        if (adapter != null)
            adapter.setFolderColor(MyApplication.getSecondaryColor());
        if (redrawAll)
            adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the back press was used here: it leaves selection mode, or it climbs one
     * folder. It returns false only outside selection mode at a folder with no parent row, so the
     * activity can handle back itself. An exception still returns true.
     */
    private boolean handleBackPress() {
        try {
            if (!selectionMode) {
                if (hasParentRow) {
                    goToParentDirectory();

                } else
                    return false;
            } else
                clearSelection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again; with selectionMode now
     * false, that restores the normal toolbar menu.
     */
    private void clearSelection() {
        selectionMode = false;
        if (selectedPositions != null) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Replaces the toolbar's menu with the selection actions that onOptionsItemSelected handles.
     */
    private void showActionModeMenu() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear(); //clear toolbar menu and inflate again
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * Moves up one level and redraws the list. The parent row stays only if the new folder has a
     * parent of its own. For example, going from /storage/emulated/0/Music to /storage/emulated/0
     * keeps "...", because /storage/emulated exists, while reaching "/" removes it.
     */
    private void goToParentDirectory() {
        try {
            currentDir = currentDir.getParentFile();
            hasParentRow = currentDir.getParent() != null;
            File[] files = listSortedFiles();
            // A parent that lists as null (unreadable or empty) shows only its "..." row, so the
            // rows, the pin and the row offset all follow the folder now current.
            currentFiles = files != null ? files : new File[0];
            adapter.refresh(buildDisplayPaths(), selectedPositions);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the display paths from the current directory.
     * The first element is "..." if there is a parent directory.
     */
    private String[] buildDisplayPaths() {
        // An exception part way through returns this array as filled so far, and an early failure
        // returns an empty array.
        String[] paths = new String[0];
        try {
            //set sticky icons before building adapter data
            if (adapter != null && prefs != null) {
                // The pin icon shows the pinned state when currentDir is exactly the stored pinned
                // path.
                if (currentDir.getAbsolutePath().equals(prefs.getString(stickyPathKey, noStickyValue)))
                    adapter.setStickyIcon(R.drawable.ic_pinned);
                else
                    adapter.setStickyIcon(R.drawable.ic_unpinned);
            }

            // One slot per entry plus the parent row. For example, three files under a folder with
            // a parent give four slots: "..." at 0 and the paths at 1 to 3.
            paths = new String[hasParentRow ? 1 + currentFiles.length : currentFiles.length];
            if (hasParentRow)
                paths[0] = "...";

            for (int i = 0; i < currentFiles.length; i++) {
                // An entry that can no longer be read leaves a null slot, so row positions still
                // line up with currentFiles indexes.
                if (currentFiles[i].canRead()) {
                    paths[hasParentRow ? (i + 1) : i] = currentFiles[i].getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }

    private String[] getSelectedFilePaths() {
        // Returns null when nothing is listed; getMediaItemIdsFromAbsPaths then receives null.
        if (currentFiles == null) return null;

        List<String> selectedPaths = new ArrayList<>();
        // Gather selected positions
        for (int pos : selectedPositions) {
            // Adjust for parent directory row
            int actualItemIndex = hasParentRow ? pos - 1 : pos;
            if (!currentFiles[actualItemIndex].isDirectory()) {
                selectedPaths.add(currentFiles[actualItemIndex].getAbsolutePath());
            }
        }
        return selectedPaths.toArray(new String[0]);
    }

    /**
     * Lists currentDir and returns null when listFiles fails or the folder is empty. It returns an
     * empty array, not null, when entries exist but all of them are filtered out. For example,
     * entries b.mp3, A (a media directory), notes.txt and c.FLAC give [A, b.mp3, c.FLAC]. The
     * method runs both in FolderScanTask's background thread and on the main thread.
     */
    private File[] listSortedFiles() {
        try {
            File[] files = currentDir.listFiles();
            if (files == null || files.length == 0) {
                files = null;
            } else {
                List<File> dirList = new ArrayList<File>();
                List<File> fileList = new ArrayList<File>();
                for (File f : files) {
                    // Unreadable entries are dropped here, so directories and files both need read
                    // access to appear.
                    if (!f.canRead()) continue;

                    if (f.isDirectory()) {
                        try {
                            //skip hidden, .nomedia and system dirs
                            if (f.isHidden()) continue;//to skip hidden directories
                            String absPath = f.getAbsolutePath();
                            // Skips a directory that holds a .nomedia marker or lies under a
                            // kernel pseudo-filesystem. If this check throws, the directory still
                            // goes on to the media-directory test.
                            if (new File(absPath + "/.nomedia").exists() ||
                                    absPath.startsWith("/proc/") ||
                                    absPath.startsWith("/sys/") ||
                                    absPath.startsWith("/dev/")) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // only list dirs that contain media known to the media store
                        String dirPath = f.getAbsolutePath();
                        // The media directory list is static, so it is shared by every instance of
                        // this fragment. It is loaded lazily on the first folder seen and reused
                        // until clearDirCache() drops it.
                        // The scan task and the main thread both use it, so it is read, filled
                        // and cleared under the class lock.
                        boolean isMediaDir;
                        // Uses the same monitor as the static synchronized clearDirCache, so a
                        // clear cannot happen between the null check and the contains test.
                        synchronized (Fragment_lib_folder_list.class) {
                            if (distinctMediaDirs == null) {
                                distinctMediaDirs = SangeethaSahayika.getDistinctMediaDirs(getActivity());
                            }
                            isMediaDir = distinctMediaDirs != null && distinctMediaDirs.contains(dirPath);
                        }

                        if (isMediaDir) {
                            dirList.add(f);
                        }
                    } else if (checkFileExtension(f.getName())) {
                        fileList.add(f);
                    }

                }

                // Both lists are sorted by name, ignoring case. The directories are then put in
                // front, so folders always come before files.
                Collections.sort(fileList, new FileNameComparator());
                Collections.sort(dirList, new FileNameComparator());
                // directories first, then files
                fileList.addAll(0, dirList);
                files = fileList.toArray(new File[fileList.size()]);
            }
            return files;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the text after the last dot and looks for an enum constant with that name in upper
     * case. For example, "track.flac" gives FLAC and returns true, while "archive.tar.gz" gives GZ
     * and returns false. A name with no dot, or with its only dot at index 0 such as ".mp3", has
     * no extension and returns false.
     */
    public static boolean checkFileExtension(String name) {
        boolean isSong = false;
        String ext;
        int dotindex = name.lastIndexOf('.');
        if (dotindex > 0) {
            ext = name.substring(dotindex + 1);
        } else ext = null;
        if (ext != null) {
            try {
                // valueOf throws IllegalArgumentException for a name that is not a constant; the
                // empty catch turns that into false. It never returns null, so reaching the
                // assignment means a match.
                if (Fragment_lib_folder_list.SupportedFileFormat.valueOf(ext.toUpperCase()) != null)
                    isSong = true;
            } catch (Exception ignored) {
            }
        }
        return isSong;
    }

    /**
     * Static synchronized, so it locks the class object just as listSortedFiles does. Setting the
     * list to null makes the next listing reload it.
     */
    private static synchronized void clearDirCache() {
        if (distinctMediaDirs != null) {
            distinctMediaDirs.clear();
            distinctMediaDirs = null;
        }
    }

    /**
     * A previous unfinished scan is cancelled so its result is not delivered. A new task is
     * created every time because an AsyncTask instance can be executed only once. The new task
     * records currentDir when it is constructed.
     */
    private void startFolderScan() {
        try {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
            loadTask = new Fragment_lib_folder_list.FolderScanTask();
            loadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void homeClicked(View v) {
        // Resets to the external storage root. On KitKat and later it also broadcasts a media-scan
        // request for the public Music folder, then drops the media directory cache and rescans,
        // so the list is built from freshly loaded media directories.
        currentDir = Environment.getExternalStorageDirectory();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File home = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                intent.setData(Uri.fromFile(home));
                getActivity().sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearDirCache();
        startFolderScan();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Starting folder: the saved path if it still exists, otherwise the storage root. A
            // missing key makes new File(null) throw, which the catch below also turns into the
            // root.
            if (savedInstanceState != null) {
                File savedDir = new File(savedInstanceState.getString(bundlePathKey));
                if (savedDir.exists()) {
                    currentDir = savedDir;
                } else currentDir = Environment.getExternalStorageDirectory();
            } else {
                currentDir = Environment.getExternalStorageDirectory();
            }

            // A pinned folder that exists and can be read overrides the saved or default folder.
            if (prefs != null && !prefs.getString(stickyPathKey, noStickyValue).equals(noStickyValue)) {
                File sticky = new File(prefs.getString(stickyPathKey, noStickyValue));
                if (sticky.exists() && sticky.canRead())
                    currentDir = new File(prefs.getString(stickyPathKey, noStickyValue));
            }
        } catch (Exception e) {
            currentDir = Environment.getExternalStorageDirectory();
            e.printStackTrace();
        }

        // The background scan fills the list once it finishes; click handling is attached right
        // after without waiting for it.
        startFolderScan(); //load date in bkground

        ///recyclerview clicks
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                synchronized (this) {
                    // In selection mode a tap toggles the row, except the parent row. Removing the
                    // last selected row leaves selection mode, and refreshPos redraws only the
                    // tapped row.
                    if (selectionMode) {
                        if (!hasParentRow || position != 0) {//disable clicking of parent button in actionmode
                            if (selectedPositions.contains(position)) {
                                selectedPositions.remove(Integer.valueOf(position));
                                if (selectedPositions.size() <= 0) {
                                    clearSelection();
                                }
                            } else selectedPositions.add(position);
                        }
                        ((Adapter_dir) Fragment_lib_folder_list.this.recyclerView.getAdapter()).refreshPos(position);
                    } else {
                        // Outside selection mode, the parent row climbs one level.
                        if (hasParentRow && position == 0) {
                            goToParentDirectory();
                        } else {
                            try {
                                if (currentFiles != null && currentFiles.length > 0) {
                                    if (currentFiles[hasParentRow ? position - 1 : position].isDirectory()) {
                                        //excluded dir: open its menu instead of entering it
                                        String dirPath = currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath();
                                        View menuView;
                                        // An excluded folder is not entered; its row menu is
                                        // opened instead, which for an excluded folder offers only
                                        // the include action in rightMenuClicked.
                                        if (dirPath != null && SangeethaSahayika.isDirectoryExcluded(getActivity(), dirPath)
                                                && (menuView = v.findViewById(R.id.img_menu)) != null) {
                                            menuView.performClick();
                                        } else {
                                            // Entering a folder always sets hasParentRow, because
                                            // the folder just left is its parent. The listing runs
                                            // on the main thread, and the rows are redrawn only
                                            // when it returns a non-null array.
                                            currentDir = currentFiles[hasParentRow ? position - 1 : position];
                                            hasParentRow = true;
                                            currentFiles = listSortedFiles();
                                            if (currentFiles != null) {
                                                adapter.refresh(buildDisplayPaths(), selectedPositions);
                                            }
                                        }
                                    } else { //incase clicked file
                                        // Playback is posted to run after the click handler
                                        // returns. It plays every song that
                                        // getAllSongsUnderSelectedFile returns for the clicked
                                        // file, starting at the returned position.
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    PairValsForAudioUnderDir songsUnderFile = SangeethaSahayika.getAllSongsUnderSelectedFile(getActivity(), currentFiles[hasParentRow ? position - 1 : position]);
                                                    // A position of -1 triggers a media scan of the
                                                    // file, and playAll is still called with that
                                                    // position.
                                                    if (songsUnderFile.getPos() == -1) {
                                                        //file not found in the media store, scan it
                                                        SangeethaSahayika.scanMedia(getActivity(), currentFiles[hasParentRow ? position - 1 : position]);
                                                    }
                                                    SangeethaSahayika.playAll(getActivity(), songsUnderFile.getIds(), songsUnderFile.getPos());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // A long press enters selection mode, swapping in the action toolbar menu the first time,
        // and then toggles the row the same way a tap does in selection mode. It returns true to
        // report the long press as handled.
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                if (!selectionMode) {
                    selectionMode = true;
                    showActionModeMenu();
                }
                if (selectedPositions != null) {
                    if (!hasParentRow || position != 0) {//disable clicking of parent button in actionmode
                        if (selectedPositions.contains(position)) {
                            selectedPositions.remove(Integer.valueOf(position));
                            if (selectedPositions.size() <= 0) {
                                clearSelection();
                            }
                        } else selectedPositions.add(position);
                    }
                    ((Adapter_dir) Fragment_lib_folder_list.this.recyclerView.getAdapter()).refreshPos(position);
                }
                return true;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps currentDir, selectedPositions and the adapter across
        // configuration changes. onCreate therefore runs once, and onCreateView re-attaches the
        // same adapter to each new RecyclerView.
        setRetainInstance(true);
        this.setHasOptionsMenu(true);

        ///preferences------start
        this.prefs = getActivity().getSharedPreferences("aby", Context.MODE_PRIVATE);
        selectedPositions = new ArrayList<>();
        // The adapter starts with no rows and receives them from the first adapter.refresh call.
        // It shares selectedPositions with this fragment.
        adapter = new Adapter_dir(getActivity(), null, selectedPositions);
        adapter.setListener(this);
        updateFolderColor(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {//toolbar menu items
        // After supportInvalidateOptionsMenu, selection mode keeps the action menu on the toolbar
        // instead of the default items.
        if (selectionMode) {
            showActionModeMenu();
        } else
            super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragm_folder, viewGroup, false);

        recyclerView = view.findViewById(R.id.recyclerview_folder);
        recyclerView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.progressBar2);
        RecyclerViewFastScroller fastScroller = view.findViewById(R.id.fastscroller);
        // The fast scroller is hidden unless MainActivity.isApi11 is set, but it is still wired to
        // the list.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);
        }
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);


        //set on back pressed listener for fragment
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handleBackPress runs only on key down. The matching key-up is always
                    // reported as handled, and other keys are passed on.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return handleBackPress();
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        //cancel the running scan
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        try {
            //cancel the running scan
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
            // With a retained instance this runs on every configuration change as well. The next
            // listing therefore reloads the media directories.
            clearDirCache(); //clear cached media dirs so media store changes are picked up
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message != null) {
            // Both events are ignored unless abyutils.isOktoEventCall accepts the current
            // loadTask; any other message is ignored too.
            if (abyutils.isOktoEventCall(loadTask)) {
                if (message.equals("filedel")) {
                    clearDirCache(); //clear cached media dirs so media store changes are picked up
                    try {
                        // Saves the scroll position before relisting and restores it afterwards.
                        // For example, if row 12 is first visible with its top 40 pixels above the
                        // padding, the list is scrolled back to row 12 with an offset of -40.
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        View firstVisibleView = recyclerView.getChildAt(0);
                        int top = firstVisibleView != null ? firstVisibleView.getTop() - recyclerView.getPaddingTop() : 0;
                        // The cache was just cleared, so this listing reloads the media
                        // directories and drops folders that no longer have media.
                        currentFiles = listSortedFiles();
                        adapter.refresh(buildDisplayPaths(), selectedPositions);
                        if (firstVisibleItemPosition != RecyclerView.NO_POSITION)
                            layoutManager.scrollToPositionWithOffset(firstVisibleItemPosition, top);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.equals("thmclr")) {
                    updateFolderColor(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            //player
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                String[] dirPaths = getSelectedDirPaths();
                String[] filePaths = getSelectedFilePaths(); //segregate direc and file and send by two diff methods, then concat to a single array
                long[] dirIds = SangeethaSahayika.getAllSongsUnderSelectedDir(getActivity(), dirPaths);
                long[] fileIds = SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(), filePaths);

                // When both lookups return null, nothing happens and the selection stays.
                if (dirIds == null && fileIds == null) { //if empty array
                    return true;
                }
                // Handle cases where either array might be null
                int dirCount = (dirIds == null) ? 0 : dirIds.length;
                int fileCount = (fileIds == null) ? 0 : fileIds.length;
                // Folder ids come first, then file ids. For example, 5 folder ids and 2 file ids
                // give a 7-element array with the file ids at indexes 5 and 6.
                long[] songIds = new long[dirCount + fileCount];
                if (dirIds != null) System.arraycopy(dirIds, 0, songIds, 0, dirIds.length);
                if (fileIds != null) System.arraycopy(fileIds, 0, songIds, dirCount, fileIds.length);

                // The selection is cleared only when actionModePressed reports completion through
                // onComplete.
                SangeethaSahayika.actionModePressed(getActivity(), songIds, itemId, false, new SangeethaSahayika.eventListener() {
                    @Override
                    public void onComplete() {
                        clearSelection();
                    }
                });
                return true;
            case R.id.action_modecancel:
                clearSelection();
                return true;
            default:
                return false;
        }
    }

    /**
     * Collects the selected rows that are directories and drops those on the excluded list, so an
     * excluded folder adds no songs to a selection action.
     */
    private String[] getSelectedDirPaths() {
        if (currentFiles == null) return null;
        List<String> selectedPaths = new ArrayList<>();

        // Get excluded dirs for filtering
        ArrayList<String> excludedDirs = SangeethaSahayika.getExcludedDirs(getActivity());

        // Gather selected positions
        for (int pos : selectedPositions) {
            // Adjust for parent directory row
            int actualItemIndex = hasParentRow ? pos - 1 : pos;
            if (currentFiles[actualItemIndex].isDirectory()) {
                String dirPath = currentFiles[actualItemIndex].getAbsolutePath();
                // Filter out excluded directories
                if (dirPath != null && (excludedDirs == null || !excludedDirs.contains(dirPath))) {
                    selectedPaths.add(dirPath);
                }
            }
        }
        return selectedPaths.toArray(new String[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Stores the browsed folder so onActivityCreated can reopen it; the pinned folder still
        // takes precedence there.
        if (currentDir != null) {
            outBundle.putString(bundlePathKey, currentDir.getAbsolutePath());
        }
        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void rightMenuClicked(final View v, final int position) {
        if (position != 0 && currentFiles != null) {
            try {
                // Folders and files get different popups, and the popup index picks the action by
                // the order of the items array.
                if (currentFiles[hasParentRow ? position - 1 : position].isDirectory()) {
                    final String dirPath = currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath();
                    final boolean isExcluded = dirPath != null && SangeethaSahayika.isDirectoryExcluded(getActivity(), dirPath);
                    // An excluded folder gets a single-item menu, so index 0 means include there.
                    // Otherwise the seven items run from play at index 0 to delete at index 6.
                    final String[] items = isExcluded ? new String[]{getActivity().getResources().getString(R.string.incld)}
                            : new String[]{getActivity().getResources().getString(R.string.play),
                            getActivity().getResources().getString(R.string.playnext),
                            getActivity().getResources().getString(R.string.addtoqueue),
                            getActivity().getResources().getString(R.string.addtoplaylist),
                            getActivity().getResources().getString(R.string.send),
                            getActivity().getResources().getString(R.string.excld),
                            getActivity().getResources().getString(R.string.delete)};
                    animatedPopUp popupWindow = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), items);
                    popupWindow.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                        @Override
                        public void onPopUpClicked(View v, final int pos) {
                            switch (pos) {
                                case 0:
                                    // Index 0 either removes the folder from the excluded list and
                                    // refreshes the adapter's excluded set, or plays every song
                                    // under it from the first one.
                                    if (isExcluded) {
                                        SangeethaSahayika.toggleExcludedDirs(getActivity(), dirPath);
                                        if (adapter != null) adapter.refreshExcludedDirs(getActivity());
                                    } else
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                SangeethaSahayika.playAll(getActivity(), SangeethaSahayika.getAllSongsUnderSelectedDir(getActivity(), new String[]{dirPath}), 0);
                                            }
                                        });
                                    break;
                                case 1:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Index 1, labelled play next, passes 2 to
                                            // addToCurrentPlaylist; index 2, labelled add to
                                            // queue, passes 3.
                                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getAllSongsUnderSelectedDir(getActivity(), new String[]{dirPath}), 2);
                                        }
                                    });
                                    break;
                                case 2:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getAllSongsUnderSelectedDir(getActivity(), new String[]{dirPath}), 3);
                                        }
                                    });
                                    break;
                                case 3:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SangeethaSahayika.addToPlaylist(getActivity(), SangeethaSahayika.getAllSongsUnderSelectedDir(getActivity(), new String[]{dirPath}));
                                        }
                                    });
                                    break;
                                case 4:
                                    SangeethaSahayika.sendById(getActivity(), SangeethaSahayika.getAllSongsUnderSelectedDir(getActivity(), new String[]{dirPath}), false);
                                    break;
                                case 5:
                                    // Toggling the exclusion here adds the folder to the excluded
                                    // list, because the item is only offered for folders that are
                                    // not excluded.
                                    SangeethaSahayika.toggleExcludedDirs(getActivity(), dirPath);
                                    if (adapter != null) adapter.refreshExcludedDirs(getActivity());
                                    break;
                                case 6:
                                    SangeethaSahayika.deleteByIds(getActivity(), SangeethaSahayika.getAllSongsUnderSelectedDir(getActivity(), new String[]{dirPath}), false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    popupWindow.showPopUp();

                } else {//add to q play etc for media files
                    final String[] items;
                    // The ten file actions, in the order of the switch below. position is
                    // captured, so each posted runnable looks up currentFiles when it runs.
                    items = new String[]{getResources().getString(R.string.play),
                            getResources().getString(R.string.playnext),
                            getResources().getString(R.string.addtoqueue),
                            getResources().getString(R.string.addtoqueueall),
                            getResources().getString(R.string.addtoplaylist),
                            getResources().getString(R.string.send),
                            getResources().getString(R.string.delete),
                            getResources().getString(R.string.cut),
                            getResources().getString(R.string.setasringtone),
                            getResources().getString(R.string.details)};
                    animatedPopUp popupWindow = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), items);
                    popupWindow.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                        @Override
                        public void onPopUpClicked(View itemView, final int itemIndex) {
                            switch (itemIndex) {
                                case 0://play now
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SangeethaSahayika.playAll(getActivity(), SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(),
                                                    new String[]{currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath()}), 0);
                                        }
                                    });
                                    break;
                                case 1://play next
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(),
                                                    new String[]{currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath()}), 2);
                                        }
                                    });
                                    break;
                                case 2://add to queue

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(),
                                                    new String[]{currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath()}), 3);
                                        }
                                    });
                                    break;
                                case 3://add all songs of the folder to queue
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Index 3 queues all songs that
                                            // getAllSongsUnderSelectedFile returns for this file,
                                            // not just this file.
                                            PairValsForAudioUnderDir songsUnderFolder = SangeethaSahayika.getAllSongsUnderSelectedFile(getActivity(), currentFiles[hasParentRow ? position - 1 : position]);
                                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), songsUnderFolder.getIds(), 3);
                                        }
                                    });
                                    break;
                                case 4:// addtoplaylist
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SangeethaSahayika.addToPlaylist(getActivity(), SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(),
                                                    new String[]{currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath()}));
                                        }
                                    });
                                    break;

                                case 5:// send
                                    SangeethaSahayika.sendById(getActivity(), SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(),
                                            new String[]{currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath()}), false); //send fil to another device
                                    break;
                                case 6://Delete
                                    SangeethaSahayika.deleteByIds(getActivity(), SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(),
                                            new String[]{currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath()}), false);
                                    break;
                                case 7://cut
                                    try {
                                        // Cut, ringtone and details use the first id found for the
                                        // path. If the id array is empty or null, indexing it
                                        // throws inside the try and the action does nothing.
                                        String path = currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath();
                                        long[] songIds = SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(), new String[]{path});
                                        SangeethaSahayika.cutSong(getActivity(), songIds[0]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 8://ringtone
                                    try {
                                        String path = currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath();
                                        long[] songIds = SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(), new String[]{path});
                                        SangeethaSahayika.setRingtone(getActivity(), songIds[0]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 9://DETAILS
                                    try {
                                        String path = currentFiles[hasParentRow ? position - 1 : position].getAbsolutePath();
                                        long[] songIds = SangeethaSahayika.getMediaItemIdsFromAbsPaths(getActivity(), new String[]{path});
                                        SangeethaSahayika.getDetailsFromId(getActivity(), songIds[0], false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    popupWindow.showPopUp();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stickyClicked(View v) {
        if (prefs != null) {
            // Tapping the pin on the pinned folder unpins it; otherwise currentDir becomes the
            // pinned folder. commit writes at once and apply writes in the background, but both
            // update the in-memory preferences first. That lets the refresh below read the new
            // value and redraw the pin icon.
            if (currentDir.getAbsolutePath().equals(prefs.getString(stickyPathKey, noStickyValue))) {
                prefs.edit().putString(stickyPathKey, noStickyValue).commit();
            } else {
                prefs.edit().putString(stickyPathKey, currentDir.getAbsolutePath()).apply();
                Toast.makeText(getActivity(), R.string.def_dir_set, Toast.LENGTH_LONG).show();
            }
            if (adapter != null)
                adapter.refresh(buildDisplayPaths(), selectedPositions);
        }
    }

    /**
     * checkFileExtension matches an extension against these constant names, not against
     * filesuffix. A new format needs a constant named as its extension in upper case.
     */
    public enum SupportedFileFormat {
        AAC("aac"), M4A("m4a"), MP3("mp3"), MID("mid"), WAV("wav"),
        MIDI("midi"), FLAC("flac"), AMR("amr"), OGG("ogg");

        private final String filesuffix;

        SupportedFileFormat(String filesuffix) {
            this.filesuffix = filesuffix;
        }

        public final String getFilesuffix() {
            return filesuffix;
        }
    }

    /**
     * Orders files by name, ignoring case. Names that differ only in case, such as Song.mp3 and
     * song.mp3, compare equal and keep their listing order, because Collections.sort is stable.
     */
    private static final class FileNameComparator implements Comparator {
        private FileNameComparator() {
        }

        public int compare(Object first, Object second) {
            File f1 = (File) first;
            File f2 = (File) second;
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    }

    /**
     * Runs listSortedFiles off the main thread. It applies the result only if the fragment is
     * still on the folder that was current when the task was created. Its callbacks run on the
     * main thread.
     */
    private final class FolderScanTask extends AsyncTask {
        /**
         * The folder this scan lists. A result that comes after the user has moved to another
         * folder is not shown.
         */
        private final File scannedDir = currentDir;

        private FolderScanTask() {
        }

        protected final Object doInBackground(Object... params) {
            // A task cancelled before it starts skips the listing.
            if (isCancelled())
                return null;
            return listSortedFiles();
        }

        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                if (progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
                // A null result means the folder could not be listed or was empty. On the first
                // such result, a pinned folder that matches currentDir is unpinned and the scan
                // restarts at the storage root. stickyChecked stops this from running again.
                if (result == null) {
                    if (!stickyChecked) {//loading done and file not found in sticky dir
                        try {
                            if (prefs != null && currentDir.getAbsolutePath().equals(prefs.getString(stickyPathKey, noStickyValue))) {
                                prefs.edit().putString(stickyPathKey, noStickyValue).apply();
                                currentDir = Environment.getExternalStorageDirectory();
                                startFolderScan();
                            }
                            stickyChecked = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (scannedDir == currentDir) {
                    currentFiles = (File[]) result;
                    if (currentFiles == null) {//loading done and file not found in sticky dir
                        if (!stickyChecked) {
                            try {
                                if (prefs != null && currentDir.getAbsolutePath().equals(prefs.getString(stickyPathKey, noStickyValue))) {
                                    prefs.edit().putString(stickyPathKey, noStickyValue).apply();
                                    currentDir = Environment.getExternalStorageDirectory();
                                    startFolderScan();
                                }
                                stickyChecked = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else
                        adapter.refresh(buildDisplayPaths(), selectedPositions);
                }
            }
        }

        /**
         * Shows the progress bar on the main thread before the background listing starts;
         * onPostExecute hides it.
         */
        protected final void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
