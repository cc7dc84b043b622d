/*
 * Finds songs whose files have identical content and lists them for playback and bulk actions.
 * DuplicateScanTask reads each audio row's path and ID, hashes the files with hashFile while
 * publishing ScanProgress to the wave view, then pairs equal hashes and loads a cursor for the
 * matching IDs kept in duplicateIds. A long press enters a selection mode backed by
 * selectedPositions, with its own toolbar menu, until clearSelection ends it. Single rows get a
 * popup through menuClicked. File-deleted events re-query the stored IDs, and sort choices rescan.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.Context;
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
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_orupole_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.WaveLoadingView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing menuClick lets the adapter call menuClicked with a row's view and position when its
 * menu button is used.
 */
public class Fragment_orupole extends fragmentEventbus implements adapter_orupole_recyclerview.menuClick
{

    private RecyclerView recyclerView;
    /**
     * True while long-press multi-select is active. It decides whether taps toggle selection or
     * play a song, and which menu onCreateOptionsMenu builds.
     */
    private boolean inSelectionMode = false;
    private adapter_orupole_recyclerview adapter;
    /**
     * Holds the adapter positions picked in selection mode, in the order they were picked. This
     * same list object is passed to the adapter's constructor in onCreate.
     */
    private ArrayList<Integer> selectedPositions;
    private DuplicateScanTask scanTask;
    private WaveLoadingView waveView;
    private TextView warningText;
    /**
     * Holds the IDs of songs whose hash matches at least one other song, set by the scan. A
     * file-deleted event re-queries these IDs without hashing again. An ID can appear more than
     * once, as the comparison loop shows.
     */
    private Long[] duplicateIds;

    /**
     * Returns the file's MD5 digest as 32 uppercase hex digits, or an empty string when the file
     * does not exist. Hex is appended only after the whole file is read, so a read failure also
     * yields an empty string.
     */
    private static String hashFile(String inputFilePath)
    {
        String hash = "";
        try
        {
            if (!new File(inputFilePath).exists())
            {
                return hash.toUpperCase();
            }

            InputStream inputStream = new FileInputStream(inputFilePath);

            byte[] buffer = new byte[1024];
            // A fresh digest is made per call, so concurrent scans never share digest state.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            try
            {
                // read returns -1 at end of stream, which ends the loop; a read of 0 bytes is
                // skipped by the check below.
                while (numRead != -1)
                {
                    numRead = inputStream.read(buffer);
                    if (numRead > 0)
                        digest.update(buffer, 0, numRead);
                }
            }
            finally
            {
                inputStream.close();
            }

            byte[] digestBytes = digest.digest();
            for (byte b : digestBytes)
            {
                // Adding 0x100 turns each byte into a three-digit hex number, and substring(1)
                // drops the leading 1 to leave two zero-padded digits. For example, byte 0x0A
                // becomes 266, which is "10a", which becomes "0a".
                hash += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return hash.toUpperCase();
    }

    private void refreshTheme(boolean isNotify)
    {
        if (adapter != null)
        {
            adapter.setFolderColor(MyApplication.getSecondaryColor());
        }
        if (isNotify)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An exception thrown while clearing is printed and the press still counts as handled.
     */
    private boolean handleBackPress()
    {
        boolean handled = true;
        try
        {
            if (inSelectionMode)
            {
                clearSelection();
            }
            else
            {
                handled = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        //true ennal avd handle cheythu ennalle artham , false ennal avd valla obgathilum suunu ennu varum
        return handled;
    }

    private void clearSelection()
    {
        // The flag is reset before the menu is invalidated, so that onCreateOptionsMenu rebuilds
        // the normal song menu.
        inSelectionMode = false;
        //------------ after removing selcted songs, clear the selcted songs list ----------------
        if (selectedPositions != null)
        {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        //------------ to reset menu if there is any--------------------
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    private void showSelectionMenu()
    {
        // The activity's toolbar is edited directly: its menu is emptied and replaced with the
        // selection actions. Nothing happens when the activity has no such view.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    @Override
    public void menuClicked(final View v, final int position)
    {
        // The order of these labels defines the popup indexes handled in the switch below: index 0
        // is play and index 10 is search.
        final String[] menuItems = new String[]{getResources().getString(R.string.play), getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send),
                getResources().getString(R.string.delete), getResources().getString(R.string.cut),
                getResources().getString(R.string.setasringtone), getResources().getString(R.string.details),
                getResources().getString(R.string.search_hint)};

        adapter_orupole_recyclerview adapter = (adapter_orupole_recyclerview) recyclerView.getAdapter();
        final Cursor c = adapter.getCursor();
        if (c != null && c.getCount() > 0)
        {
            try
            {
                // The tapped row must be current before its _ID is read. An exception here aborts
                // without showing the popup.
                c.moveToPosition(position);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            c.getString(c.getColumnIndex("title"));
            // songId is captured as a final, so each popup action, which runs later, uses the
            // tapped row even if the cursor moves.
            final long songId = c.getLong(c.getColumnIndex(BaseColumns._ID));

            animatedPopUp popup = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), menuItems);
            popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener()
            {
                @Override
                public void onPopUpClicked(View view, int pos)
                {
                    switch (pos)
                    {
                        // Search, details, ringtone, cut, delete, share and add-to-playlist all
                        // act on songId alone.
                        case 10://Search
                            SangeethaSahayika.songThirayukaIntentil(getActivity(), songId, 103);
                            break;
                        case 9://Details
                            SangeethaSahayika.getDetailsFromId(getActivity(), songId, false);
                            break;
                        case 8://As ringtone
                            SangeethaSahayika.setRingtone(getActivity(), songId);
                            break;
                        case 7://song cutting
                            SangeethaSahayika.cutSong(getActivity(), songId);
                            break;
                        case 6://Delete Song
                            SangeethaSahayika.deleteByIds(getActivity(), new long[]{songId}, false);
                            break;
                        case 5://Share
                            SangeethaSahayika.sendById(getActivity(), new long[]{songId}, false);
                            break;
                        case 4://Add song to playlist
                            SangeethaSahayika.addToPlaylist(getActivity(), new long[]{songId});
                            break;
                        case 3://Add all to queue
                            // Posted so that the IDs are gathered from the whole cursor c after
                            // the popup click returns. c is the adapter's cursor as read when the
                            // menu opened.
                            new Handler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika
                                            .getSongsIdsFromCursor(getActivity(), c), 3);
                                }
                            });
                            break;
                        case 2://Add one song  to queue
                            // Adding one song to the queue and playing it next call the same
                            // method and differ only in the last argument.
                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), new long[]{songId}, 3);
                            break;
                        case 1://Play next
                            SangeethaSahayika.addToCurrentPlaylist(getActivity(), new long[]{songId}, 2);
                            break;
                        case 0://Continue with Play
                            new Handler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    SangeethaSahayika.playAll(getActivity(), new long[]{songId}, 0);
                                }
                            });
                            break;
                    }
                }
            });

            popup.showPopUp();
        }
    }//Menuclick

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        startScan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as duplicateIds and selectedPositions across
        // activity re-creation. onDestroyView and onActivityCreated still cancel and restart the
        // scan.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The selection list is created before the adapter because the adapter's constructor
        // receives it.
        selectedPositions = new ArrayList<>();
        adapter = new adapter_orupole_recyclerview(getActivity(), null, selectedPositions);
        adapter.setMenuClick(this);
        refreshTheme(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // In selection mode the toolbar's menu is swapped directly and the given inflater is not
        // used.
        if (inSelectionMode)
        {
            showSelectionMenu();
        }
        else
        {
            inflater.inflate(R.menu.menu_songs, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.frag_orupole, container, false);
        waveView = v.findViewById(R.id.waveLoadingView);
        warningText = v.findViewById(R.id.txt_warning);

        recyclerView = v.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v)
            {
                if (inSelectionMode)
                {
                    // In selection mode a tap toggles the position, and removing the last one
                    // leaves selection mode.
                    if (selectedPositions.contains(position))
                    {
                        // The Integer cast selects remove(Object). remove(int) would treat the
                        // position as a list index; for example, removing position 5 from a
                        // one-element list would throw.
                        selectedPositions.remove((Integer) position);
                        if (selectedPositions.size() <= 0)
                        {
                            clearSelection();
                        }
                    }
                    else
                    {
                        selectedPositions.add(position);
                    }
                    adapter_orupole_recyclerview adapter = (adapter_orupole_recyclerview) Fragment_orupole.this.recyclerView.getAdapter();
                    // Only the toggled row is refreshed.
                    adapter.refreshPos(position);
                }
                else
                {
                    adapter_orupole_recyclerview adapter = (adapter_orupole_recyclerview) Fragment_orupole.this.recyclerView.getAdapter();
                    Cursor c = adapter.getCursor();
                    if (c != null)
                    {
                        try
                        {
                            c.moveToPosition(position);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return;
                        }
                        final long songId = c.getLong(c.getColumnIndex(BaseColumns._ID));
                        // Playback is posted to run after the click is handled, using a one-song
                        // array that starts at index 0.
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SangeethaSahayika.playAll(getActivity(), new long[]{songId}, 0);
                            }
                        });
                    }
                }
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v)
            {
                // The first long press switches to selection mode and shows the selection menu.
                // Every long press then toggles its row, just as a tap does in that mode.
                if (!inSelectionMode)
                {
                    inSelectionMode = true;
                    showSelectionMenu();
                }
                if (selectedPositions != null)
                {
                    if (selectedPositions.contains(position))
                    {
                        selectedPositions.remove((Integer) position);
                        if (selectedPositions.size() <= 0)
                        {
                            clearSelection();
                        }
                    }
                    else
                    {
                        selectedPositions.add(position);
                    }
                    adapter_orupole_recyclerview adapter = (adapter_orupole_recyclerview) Fragment_orupole.this.recyclerView.getAdapter();
                    adapter.refreshPos(position);
                }
                // Returning true reports the long press as handled.
                return true;
            }
        });
        // The root view must be focusable and focused for the listener below to receive the back
        // key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        v.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Only the key-down event is consumed, and only when it ended selection mode.
                    // Other keys, and back presses outside selection mode, return false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if (handleBackPress())
                            return true;
                    }
                }//Back pressed
                return false;
            }
        });
        return v;
    }


    @Override
    public void onDestroy()
    {
        // The scan is cancelled from both destroy callbacks. cancelScan nulls the field, so the
        // second call does nothing.
        cancelScan();
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        cancelScan();
        super.onDestroyView();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg)
    {
        if (msg != null)
        {
            if (msg.equals(abyutils.FILE_DELETED))//Oru file delete aaynooo !!
            {
                // The stored IDs are re-queried without rescanning, and nothing is reloaded when
                // no duplicates were found.
                if (adapter != null && duplicateIds != null && duplicateIds.length > 0)
                {
                    adapter.changeCursor(SangeethaSahayika.getSongCursorByIdsForDuplicate(getContext(), duplicateIds));
                }
            }
            else if (msg.equals(abyutils.THEME_COLOR_CHANGED))
            {
                refreshTheme(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int mId = item.getItemId();
        switch (mId)
        {
            case R.id.action_shareslctd://Send option from OVmain
            case R.id.action_addtoplaylist://Add tp playlist from OVmain
            case R.id.action_delete:
            case R.id.action_addtoqueue://Add to queue from OVmain
            case R.id.action_playnextc://Play next from OVmain
            case R.id.action_playselecd: //Actionmode -Continue with Play
                // All six bulk actions share this path: the IDs at the selected positions and the
                // chosen menu ID go to actionModePressed.
                adapter_orupole_recyclerview adapter = (adapter_orupole_recyclerview) recyclerView.getAdapter();
                Cursor cursor = adapter.getCursor();
                if (cursor != null)
                {
                    // The selection is cleared only once the action reports completion through
                    // onComplete.
                    SangeethaSahayika.actionModePressed(getActivity(), SangeethaSahayika.getSongsIdsFromCursorAtPositions(getActivity(), cursor, selectedPositions),
                            item.getItemId(), false,//Not a Restore
                            new SangeethaSahayika.eventListener()
                            {
                                @Override
                                public void onComplete()
                                {
                                    clearSelection();
                                }
                            });
                }
                // true is returned even when no cursor is loaded.
                return true;

            case R.id.action_modecancel://Actionmode cacel pressed
                clearSelection();
                return true;

            case R.id.action_defaulto:
                // Each sort choice stores a sort column and then starts a full rescan, which
                // hashes every file again.
                SangeethaSahayika.setSongSortOrder(getActivity(), "title_key");
                startScan();
                return true;

            case R.id.action_album:
                SangeethaSahayika.setSongSortOrder(getActivity(), "album");
                startScan();
                return true;

            case R.id.action_artist:
                SangeethaSahayika.setSongSortOrder(getActivity(), "artist");
                startScan();
                return true;

            case R.id.action_title:
                SangeethaSahayika.setSongSortOrder(getActivity(), "title");
                startScan();
                return true;

            case R.id.action_date:
                SangeethaSahayika.setSongSortOrder(getActivity(), "date_added");
                startScan();
                return true;
            case R.id.action_duration:
                SangeethaSahayika.setSongSortOrder(getActivity(), "duration");
                startScan();
                return true;
        }
        return false;
    }

    /**
     * Background Async Task to scan for duplicate songs
     */
    private final class DuplicateScanTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on a worker thread. The returned cursor, which may be null, reaches
            // onPostExecute or onCancelled.
            return queryDuplicates(getContext());
        }

        private Cursor queryDuplicates(Context context)
        {
            Cursor duplicateCursor = null;

            // These empty defaults are replaced once the row count is known. If the query returns
            // null, the method returns null without comparing anything.
            String[] hashes = new String[0];
            Long[] songsIds = new Long[0];
            Cursor allSongsCur = SangeethaSahayika
                    .query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media._ID}, null, null, null);
            if (allSongsCur != null)
            {
                try
                {
                    // An empty library returns null, which makes onPostExecute show the warning
                    // text. The finally block still closes the cursor on this return.
                    if (allSongsCur.getCount() == 0)
                    {
                        return null;
                    }

                    int count = allSongsCur.getCount();
                    //---------------- hashed track Strings -----------
                    hashes = new String[count];
                    //---------------- songs Ids -----------
                    songsIds = new Long[count];

                    //---------------- Loop through and scan -----------
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each file is hashed, so a cancel stops
                        // the scan after at most one more file.
                        if (isCancelled())
                        {
                            return null;
                        }

                        // The cursor starts before its first row, so moving first puts it on row
                        // i.
                        allSongsCur.moveToNext();
                        // Progress is the share of files already started: with 4 files it reports
                        // 0, 25, 50 and 75, never 100.
                        int progress = (int) ((i / (float) count) * 100);
                        // publishProgress hands the percent and path to onProgressUpdate on the
                        // main thread.
                        publishProgress(new ScanProgress[]{new ScanProgress(progress, allSongsCur.getString(0))});

                        //---------------- 0 indx path , 1 indx tId -----------
                        hashes[i] = hashFile(allSongsCur.getString(0));
                        songsIds[i] = allSongsCur.getLong(1);
                    }//For
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    allSongsCur.close();
                }

                // Every hash is compared with every other one, so n files take about n squared
                // comparisons.
                ArrayList<Long> duplicateList = new ArrayList<>();
                int length = hashes.length;
                //---------------- Loop though the hashes and compare ----------------
                for (int i = 0; i < length; i++)
                {
                    // Test for cancellation many times
                    if (isCancelled())
                    {
                        return null;
                    }

                    String hash = hashes[i];

                    // Empty hashes, from missing or unreadable files, never match because this
                    // check skips them as hash and a non-empty hash never equals them.
                    if (hash.equals(""))
                    {
                        continue;
                    }

                    boolean added = false;
                    for (int j = 0; j < length; j++)
                    {
                        // Test for cancellation many times
                        if (isCancelled())
                        {
                            return null;
                        }

                        if (i == j)
                        {
                            continue;
                        }
                        //---------------- You have a duplicate ----------------------
                        if (hashes[j].equals(hash))
                        {
                            // The first match adds song i before song j, and each later match adds
                            // only j. Because each pair is seen from both sides, two identical
                            // files A and B give A, B, B, A.
                            if (!added)
                            {
                                // Add the current song once
                                duplicateList.add(songsIds[i]);
                                added = true;
                            }

                            // Add to the list
                            duplicateList.add(songsIds[j]);
                        }
                    }//Inner For loop
                }//OuterFor loop

                //---------------------If atlest one dupicate Add the duplicates to Cursor and return ------------------
                if (duplicateList.size() > 0)
                {
                    // The array is stored in the field before the cursor is built, so that
                    // file-deleted events can re-query the same IDs.
                    duplicateIds = new Long[duplicateList.size()];
                    duplicateIds = duplicateList.toArray(duplicateIds);
                    duplicateCursor = SangeethaSahayika.getSongCursorByIdsForDuplicate(Fragment_orupole.this.getContext(), duplicateIds);
                }
            }
            return duplicateCursor;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Cursor cursor = (Cursor) result;
            super.onPostExecute(cursor);

            // The wave view is hidden whatever the outcome.
            if (waveView != null) waveView.setVisibility(View.INVISIBLE);

            // A null cursor, from an empty library, no duplicates or an early return on cancel,
            // shows the warning text instead.
            if (!isCancelled() && cursor != null)
            {
                adapter.changeCursor(cursor);
            }
            else if (cursor == null && warningText != null)
            {
                warningText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled(Object result)
        {
            // A cancelled scan's cursor is never shown, so it is closed here.
            if (result != null)
            {
                ((Cursor) result).close();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the wave view is visible and
            // styled before the first progress update.
            waveView.setVisibility(View.VISIBLE);
            //----------------- Config ------------
            waveView.setTopTitle(getString(R.string.scanning));
            waveView.setWaveColor(MyApplication.getPrimaryColor());
        }

        @Override
        protected void onProgressUpdate(Object[] result)
        {
            // Each publishProgress call passes a one-element ScanProgress array.
            ScanProgress progress = ((ScanProgress[]) result)[0];

            if (waveView != null)
            {
                try
                {
                    waveView.setBottomTitle(progress.percent + " % ");
                    // The center shows only the file name, not its folder.
                    waveView.setCenterTitle(FilenameUtils.getName(progress.path));
                    waveView.setProgressValue(progress.percent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            super.onProgressUpdate(result);
        }
    }//DuplicateScan Async

    /**
     * One progress update: the percent done and the path of the file about to be hashed.
     */
    private final class ScanProgress
    {
        final int percent;
        final String path;

        ScanProgress(int percent, String path)
        {
            this.percent = percent;
            this.path = path;
        }
    }//Scan progress

    private void cancelScan()
    {
        // Only a pending or running task is cancelled and dropped; a finished one stays
        // referenced.
        if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            scanTask.cancel(true);
            scanTask = null;
        }
    }

    private void startScan()
    {
        // A running scan is cancelled before a new one starts, since an AsyncTask instance runs
        // only once. The old task's result then goes to its onCancelled.
        if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            scanTask.cancel(true);
        }
        scanTask = new DuplicateScanTask();
        scanTask.execute();
    }
}//Clzss
