/*
 * Shows the videos of one MediaStore bucket, named by the "bucketname" argument, as a list, and
 * lets the user play, share, inspect or delete them. A VideoLoadTask queries MediaStore off the
 * main thread, buildVideoList turns the rows into VideoItems, and the result replaces the
 * adapter's data. A long click enters a selection mode that swaps the toolbar menu and toggles
 * items. Back, or finishing a toolbar action, leaves that mode. A "filedel" string on the event
 * bus reloads the same bucket.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.vid.VideoListAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class sakalam_vid_details extends fragmentEventbus implements VideoListAdapter.vidmenuClick
{
    /**
     * Read from the arguments in onCreateView and reused by every reload.
     */
    private String bucketName;
    /**
     * The latest load; loadVideos replaces it and cancelLoading clears it.
     */
    private VideoLoadTask loadTask;
    // true while the user is multi-selecting items after a long click
    private boolean selectionMode=false;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    /**
     * Maps each cursor row to a VideoItem and closes the cursor; a null or empty cursor gives an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<VideoItem> buildVideoList(Cursor cursor) {
        ArrayList<VideoItem> videoList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do
            {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String durationText = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                String dateAdded = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                // Stays empty when the duration is null or not a number; otherwise "3725000"
                // becomes "01:02:05" and "65000" becomes "01:05".
                String formattedDuration = "";
                try {
                    if(durationText != null)
                    formattedDuration = vidUtils.toFormattedTime(Integer.parseInt(durationText));
                }catch (Exception e)
                {e.printStackTrace();}
                // The item's content URI is the external video URI with the row id appended as its
                // last path segment.
                Uri contentUri= ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                videoList.add(new VideoItem(id,title,formattedDuration,contentUri.toString(),path,dateAdded));
            }while (cursor.moveToNext());
        }
        if(cursor!=null)
        cursor.close();
        return videoList;
    }
    /**
     * Returns true only when selection mode was active and has just been left, so the key listener
     * consumes Back only in that case.
     */
    private boolean handleBackPress() {
        boolean handled=false;
        try {
            if (selectionMode) {
                exitSelectionMode();
                handled=true;
            }
        }
        catch(Exception e){e.printStackTrace();}
        return handled;
    }
    /**
     * Replaces whatever the activity toolbar shows with the selection actions; does nothing if the
     * activity has no R.id.toolbar.
     */
    private void showSelectionMenu() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if(toolbar!=null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_mode_video);
        }
    }
    /**
     * Asking the activity to rebuild its menu runs onCreateOptionsMenu again, which now skips
     * showSelectionMenu because selectionMode is already false.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        if(adapter!=null)
            adapter.clearSelections();
        ((AppCompatActivity)getActivity()).supportInvalidateOptionsMenu();
    }
    /**
     * Called from both onDestroyView and onDestroy; nulling loadTask makes the second call do
     * nothing.
     */
    private void cancelLoading()
    {
        if(loadTask!=null&&loadTask.getStatus()!= AsyncTask.Status.FINISHED)
        {loadTask.cancel(true);loadTask =null;}
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bucketName was set in onCreateView, which runs before this callback, so the first load
        // sees the argument.
        loadVideos(bucketName);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter and its selections across activity recreation;
        // only the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        adapter=new VideoListAdapter(getContext());
        adapter.setVidmenuClick(this);

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Re-applies the selection toolbar whenever the menu is rebuilt while items are selected.
        if(selectionMode)
            showSelectionMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragm_album, container, false);

        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        RecyclerViewFastScroller fastScroller = rootView.findViewById(R.id.fastscroller);
        // Where MainActivity.isApi11 is false the scroller is hidden but still wired to the list.
        if(!MainActivity.isApi11) fastScroller.setVisibility(View.GONE);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        Bundle bundle = getArguments();
        // The arguments bundle must be present and carry "bucketname"; without a bundle this line
        // throws.
        bucketName = bundle.getString("bucketname");
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                 if(adapter!=null) {
                     if (selectionMode)
                         adapter.toggleSelection(position);
                     else {
                         // Outside selection mode the whole current list, minus null entries, goes
                         // to the player with the clicked position as the start index.
                         ArrayList<VideoItem> videos = new ArrayList<>();
                         for (int i = 0; i < adapter.getItemCount(); i++) {
                             VideoItem item = adapter.getItem(i);
                             if(item!=null)
                             videos.add(item);
                         }
                         Intent intent = new Intent(getActivity(), Act_vid_ply.class);
                         intent.putParcelableArrayListExtra("key_vid_list", videos);
                         intent.putExtra("key_vid_pos", position);
                         startActivity(intent);
                     }

                 }
             }
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                // The first long click enters selection mode; every long click, including that
                // one, toggles the pressed item.
                if(!selectionMode)
                {
                    selectionMode=true;
                    showSelectionMenu();
                }
                if(adapter!=null)
                    adapter.toggleSelection(position);
                return true;
            }
        });

        // The root view must hold focus for its key listener to receive the Back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Only the key-down half of Back is handled, so one press acts once.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    return handleBackPress();

                }else return false;
            }
        });
      return rootView;
    }
    @Override
    public void onDestroy() {
        cancelLoading();
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        cancelLoading();
        super.onDestroyView();
    }
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message){
        if(message==null)return;
        // abyutils.isOktoEventCall can veto the event based on loadTask; only the "filedel"
        // message then reloads, and other strings are ignored.
        if(!abyutils.isOktoEventCall(loadTask))return;
        if(message.equals("filedel"))
        {
            loadVideos(bucketName);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final VideoListAdapter adapter=this.adapter;
        if(adapter!=null)
        {
            // Stays null when nothing is selected; a selected position whose item is null leaves 0
            // in its slot.
            long[] selectedIds=null;
            List<Integer> selected=adapter.getSelectedItems();
            if(selected!=null&&adapter.getItemCount()>0&&selected.size()>0) {
                selectedIds=new long[selected.size()];
                for (int index = 0; index < selectedIds.length; index++) {
                    VideoItem video=adapter.getItem(selected.get(index));
                    if(video!=null)
                    selectedIds[index] = video.getId();
                }
            }

            // onComplete leaves selection mode once the helper finishes the chosen action.
            SangeethaSahayika.actionModePressed(getContext(),selectedIds,item.getItemId(),true, new SangeethaSahayika.eventListener() {
                @Override
                public void onComplete() {
                    exitSelectionMode();
                }
            });
        }
        // Every menu item is reported as consumed, whether or not the helper acts on it.
        return true;
    }

    @Override
    public void vidmenuClicked(View view, final int position) {
        // The per-row popup reuses the selection menu but acts on a single video, looked up by
        // position when an entry is clicked; menu ids not listed in the switch do nothing.
        PopupMenu popupMenu=new PopupMenu(getContext(),view);
        popupMenu.inflate(R.menu.menu_mode_video);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                VideoItem video=adapter.getItem(position);
                if(video!=null)
                {
                    long selectedIds[] = new long[1];
                    selectedIds[0]=video.getId();
                    switch (item.getItemId())
                    {
                        case    R.id.action_shareslctd:
                                SangeethaSahayika.sendById(getActivity(),selectedIds,true);
                                break;
                        case    R.id.action_details:
                            SangeethaSahayika.getDetailsFromId(getActivity(),selectedIds[0],true);
                            break;

                        case    R.id.action_delete:
                            SangeethaSahayika.deleteByIds(getActivity(),selectedIds,true);
                            break;

                    }

                }
                return true;
            }
        });
        popupMenu.show();
    }
    private void loadVideos(String bucketName)
    {
        // An unfinished earlier task is cancelled first, so a cancelled task never updates the
        // adapter and only the newest query is shown.
        if(loadTask!=null&&(loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
        }
        loadTask =new VideoLoadTask();
        // The String[] is passed as the varargs array itself, so doInBackground can cast params
        // back to String[].
        loadTask.execute(new String[]{bucketName});
    }

    /**
     * Raw AsyncTask whose result is an ArrayList of VideoItem, or null when the query fails.
     */
    private final class VideoLoadTask extends AsyncTask {
        @Override
        protected ArrayList<VideoItem> doInBackground(Object...params) {
            if(isCancelled()) return null;
            String bucketName=((String[])params)[0];
            try
            {
                // Selects rows whose bucket display name equals bucketName, newest first by
                // DATE_ADDED; any exception yields null.
                return buildVideoList(getActivity().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{String.valueOf(bucketName)}, MediaStore.Video.Media.DATE_ADDED + " DESC"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
            }
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result, a cancelled task or a finishing activity leaves the list as it was.
            if( isCancelled() || getActivity().isFinishing() || result==null)return;
            ArrayList<VideoItem>items=(ArrayList<VideoItem>)result;
            // If the RecyclerView is mid-layout the result is dropped instead of applied.
            if(items!=null&&recyclerView!=null&&!recyclerView.isComputingLayout())
            {
                adapter.setData(items);
            }
        }
    }


}
