package com.lorvonor.musicplayer.mp3.hd.player.sak;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.nowPlayingAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.cur.NowPlayingCursor;
import com.lorvonor.musicplayer.mp3.hd.player.drag.DragSortController;
import com.lorvonor.musicplayer.mp3.hd.player.drag.DragSortListView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;

/**
 * The play queue (Activity_queue adds it once the service is bound). Rows come from a
 * NowPlayingCursor over SangeethaSahayika.sService, so a row's position is its queue position. A
 * tap plays that entry, dragging a row's icon moves it in the queue, and each row's menu is run by
 * nowPlayingAdapter. A long press starts the selection mode: the toolbar shows the selection
 * actions plus "remove", which takes the selected entries out of the queue. The list is read
 * again on "queuechanged" and "metachanged_aby".
 */
public class sakalam_queue extends fragmentEventbus {

    private nowPlayingAdapter adapter;
    private DragSortListView listView;
    private boolean selectionMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drapdrp, container, false);
        listView = rootView.findViewById(android.R.id.list);
        // nowPlayingAdapter casts its context to Activity for the delete action.
        // The row menu's remove acts on the adapter's cursor, given here through changeCursor.
        adapter = new nowPlayingAdapter(getActivity(), null, new String[]{}, new int[]{});
        adapter.changeCursor(new NowPlayingCursor(getActivity(), SangeethaSahayika.sService));
        adapter.setFolderColor(MyApplication.getSecondaryColor());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter == null) {
                    return;
                }
                if (selectionMode) {
                    adapter.toggleSelection(position);
                    // Deselecting the last row leaves the selection mode.
                    if (adapter.getSelectedPositions().length == 0) {
                        clearSelection();
                    }
                } else {
                    playAt(position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter == null) {
                    return false;
                }
                if (!selectionMode) {
                    selectionMode = true;
                    showSelectionMenu();
                }
                adapter.toggleSelection(position);
                if (adapter.getSelectedPositions().length == 0) {
                    clearSelection();
                }
                return true;
            }
        });
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (from == to) {
                    return;
                }
                IMediaPlaybackService service = SangeethaSahayika.sService;
                if (service != null) {
                    try {
                        service.moveQueueItem(from, to);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Selected positions no longer match their songs once rows move.
                if (selectionMode) {
                    clearSelection();
                }
                refreshQueue();
            }
        });
        listView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                removeAt(which);
            }
        });
        DragSortController controller = new DragSortController(listView);
        // Rows are moved by their R.id.icon handle; a tap elsewhere plays the row.
        controller.setDragHandleId(R.id.icon);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setDivider(null);
        scrollToCurrent();

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The first back press only ends the selection mode.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && selectionMode) {
                    clearSelection();
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Closes the cursor.
            adapter.changeCursor(null);
            adapter = null;
        }
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt after invalidation; the selection actions stay while selecting.
        if (selectionMode) {
            showSelectionMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!selectionMode || adapter == null) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        if (id == R.id.action_modecancel) {
            clearSelection();
            return true;
        }
        if (id == R.id.action_remove) {
            removeSelected();
            return true;
        }
        if (id == R.id.action_playselecd || id == R.id.action_playnextc || id == R.id.action_addtoqueue
                || id == R.id.action_addtoplaylist || id == R.id.action_shareslctd || id == R.id.action_delete) {
            long[] ids = adapter.getSelectedAudioIds();
            if (ids != null && ids.length > 0) {
                SangeethaSahayika.actionModePressed(getActivity(), ids, id, false, new SangeethaSahayika.eventListener() {
                    @Override
                    public void onComplete() {
                        clearSelection();
                    }
                });
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event == null || adapter == null) {
            return;
        }
        if (event.contains("queuechanged")) {
            // Positions of a changed queue no longer name the selected songs.
            if (selectionMode) {
                clearSelection();
            }
            refreshQueue();
        } else if (event.contains("metachanged_aby") || event.equals("filedel")) {
            refreshQueue();
        } else if (event.contains("playstatechanged_aby")) {
            // Starts or stops the playing row's indicator.
            adapter.notifyDataSetChanged();
        } else if (event.equals("thmclr")) {
            adapter.setFolderColor(MyApplication.getSecondaryColor());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the queue again into a new cursor; the adapter closes the old one.
     */
    private void refreshQueue() {
        FragmentActivity activity = getActivity();
        if (adapter == null || activity == null) {
            return;
        }
        adapter.changeCursor(new NowPlayingCursor(activity, SangeethaSahayika.sService));
    }

    private void playAt(int position) {
        IMediaPlaybackService service = SangeethaSahayika.sService;
        if (service == null) {
            return;
        }
        try {
            service.setQueuePosition(position, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void removeAt(int position) {
        if (adapter == null) {
            return;
        }
        if (adapter.getCursor() instanceof NowPlayingCursor) {
            ((NowPlayingCursor) adapter.getCursor()).removeItem(position);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the selected entries from the queue, the last first, so the positions of the ones
     * still to go stay right.
     */
    private void removeSelected() {
        int[] positions = adapter.getSelectedPositions();
        IMediaPlaybackService service = SangeethaSahayika.sService;
        if (positions != null && service != null) {
            Arrays.sort(positions);
            for (int i = positions.length - 1; i >= 0; i--) {
                try {
                    service.removeTracks(positions[i], positions[i]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        clearSelection();
        refreshQueue();
    }

    private void scrollToCurrent() {
        IMediaPlaybackService service = SangeethaSahayika.sService;
        if (service == null || listView == null) {
            return;
        }
        try {
            int position = service.getQueuePosition();
            if (position >= 0 && position < adapter.getCount()) {
                listView.setSelection(position);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the selection actions on the activity's toolbar: those of the library lists, plus
     * "remove" from the queue.
     */
    private void showSelectionMenu() {
        if (getActivity() == null) {
            return;
        }
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            menu.clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
            menu.add(Menu.NONE, R.id.action_remove, Menu.NONE, R.string.res_remove);
        }
    }

    private void clearSelection() {
        selectionMode = false;
        if (adapter != null) {
            adapter.clearSelections();
        }
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
        }
    }
}
