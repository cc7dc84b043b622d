/*
 * Shows the members of one MediaStore playlist in a drag-sortable list ordered by play_order, with
 * playback on click, multi-select on long click and reordering by dragging a row's icon. The
 * member cursor is loaded off the main thread by QueryTask. startLoad cancels any unfinished task
 * before starting a new one, and the EventBus handler passes loadTask to abyutils.isOktoEventCall
 * and acts only when it returns true. The playlist id comes from the "playlistId" argument or from
 * changePlayListId, and the adapter and id survive configuration changes because the instance is
 * retained. Selection state lives in the adapter, while selectionMode only decides what clicks and
 * back do.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaKurippSahayam;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.PlaylistDetailsAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.drag.DragSortController;
import com.lorvonor.musicplayer.mp3.hd.player.drag.DragSortListView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class sak_plst_det extends fragmentEventbus {

    /**
     * On a playlist members URI, "_id" is the member row id and AUDIO_ID is the song's id. The
     * adapter's getSelectedMemberIds and getSelectedAudioIds draw on these columns.
     */
    private final String[] projection = {
            "_id", "title", "album_id", "artist", "duration", MediaStore.Audio.Playlists.Members.AUDIO_ID
    };
    /**
     * Stays 0 when no arguments are supplied.
     */
    private long playlistId;
    private PlaylistDetailsAdapter adapter;
    private boolean selectionMode = false;
    /**
     * The most recently started QueryTask. It is null after cancelLoad cancels an unfinished one.
     */
    private QueryTask loadTask;


    /**
     * Rows come back sorted by play_order, so list positions match playlist order. The drop
     * listener depends on this when it hands list positions to moveItem. This method is called on
     * a background thread from QueryTask and on the main thread from the drop listener.
     */
    private Cursor queryMembers( long playlistId ) {
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri( "external", playlistId );
        Uri queryUri = uri;
        String searchString = null;
        if ( !TextUtils.isEmpty( searchString ) ) {
            queryUri = uri.buildUpon().appendQueryParameter( "filter", Uri.encode( searchString ) ).build();
        }
        return SangeethaSahayika.query( getContext(), queryUri, projection, null, null, "play_order" );
    }

    private void refreshColor( boolean refreshAdapter ) {
        if ( adapter != null ) {
            adapter.setFolderColor( MyApplication.getSecondaryColor() );
        }
        if ( refreshAdapter ) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when a selection was active, so the back press is consumed and the screen stays
     * open.
     */
    private boolean handleBackPressed() {
        boolean wasSelecting = selectionMode;
        try {
            if ( selectionMode ) {
                clearSelection();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return wasSelecting;
    }

    /**
     * Only the flag is kept here, and the adapter clears its own selection. The flag is reset
     * before the menu is rebuilt.
     */
    private void clearSelection() {
        selectionMode = false;
        if ( adapter != null ) {
            adapter.clearSelections();
        }
        ( ( AppCompatActivity ) getActivity() ).supportInvalidateOptionsMenu();
    }

    /**
     * A task that has already finished is left in loadTask.
     */
    private void cancelLoad() {
        if ( loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED ) {
            loadTask.cancel( true );
            loadTask = null;
        }
    }

    /**
     * A new task is created each time because an AsyncTask instance can be executed only once.
     */
    private void startLoad() {
        if ( loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED ) {
            loadTask.cancel( true );
        }
        loadTask = new QueryTask();
        loadTask.execute();
    }

    /**
     * Needs the adapter built in onCreate, so this must not be called before onCreate.
     */
    public void changePlayListId( long id ) {
        this.playlistId = id;
        adapter.setPlaylistId( id );
        startLoad();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // With a retained instance this runs again for each new activity, so the list is reloaded
        // after every recreation.
        startLoad();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setRetainInstance( true );
        setHasOptionsMenu( true );
        final Bundle args = getArguments();
        if ( args != null ) {
            playlistId = args.getLong( "playlistId", 0 );
        }
        if ( this.adapter == null ) {
            // Built with no cursor and empty column mappings. QueryTask supplies the cursor later.
            adapter = new PlaylistDetailsAdapter( getContext(), null, new String[] {}, new int[] {}, playlistId );
            refreshColor( false );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( R.layout.fragment_drapdrp, container, false );
        final DragSortListView listView = rootView.findViewById( android.R.id.list );
        if ( adapter != null ) {
            listView.setAdapter( adapter );
        }
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                if ( adapter != null ) {
                    if ( selectionMode ) {
                        adapter.toggleSelection( position );
                    } else {
                        final Cursor cursor = adapter.getCursor();
                        if ( cursor.getCount() != 0 ) {
                            // Playback is given the whole member cursor and starts at the clicked
                            // row.
                            SangeethaSahayika.playAll( getContext(), cursor, position );
                        }
                    }
                }
            }
        } );
        listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
                // The first long click switches the toolbar to the playlist action-mode menu. Each
                // long click then toggles that row.
                if ( !selectionMode ) {
                    selectionMode = true;
                    final Toolbar toolbar = getActivity().findViewById( R.id.toolbar );
                    if ( toolbar != null ) {
                        toolbar.getMenu().clear();
                        toolbar.inflateMenu( R.menu.menu_mode_playlist_det );
                    }
                }
                if ( adapter != null ) {
                    adapter.toggleSelection( position );
                }
                return true;
            }
        } );
        listView.setDropListener( new DragSortListView.DropListener() {
            @Override
            public void drop( int from, int to ) {
                // Dropping a row where it started does nothing. Otherwise the member moves in
                // MediaStore, for example from position 0 to 3, and the list is requeried on the
                // main thread so rows show the new play_order.
                if ( from != to ) {
                    MediaStore.Audio.Playlists.Members.moveItem( getContext().getContentResolver(), playlistId, from, to );
                    Cursor cursor = queryMembers( playlistId );
                    if ( cursor != null && adapter != null ) {
                        adapter.changeCursor( cursor );
                    }
                }
            }
        } );
        // Swipe or fling removal is disabled on the controller, so this listener is left empty.
        listView.setRemoveListener( new DragSortListView.RemoveListener() {
            @Override
            public void remove( int which ) {
            }
        } );
        // The controller serves as both the float view manager and the touch listener. With
        // ON_DRAG, a drag starts when the R.id.icon handle of a row is dragged.
        DragSortController controller = new DragSortController( listView );
        controller.setDragHandleId( R.id.icon );
        controller.setRemoveEnabled( false );
        controller.setSortEnabled( true );
        controller.setDragInitMode( DragSortController.ON_DRAG );
        listView.setFloatViewManager( controller );
        listView.setOnTouchListener( controller );
        listView.setDragEnabled( true );
        listView.setDivider( null );
        // The root view must hold focus for its key listener to receive the back key.
        rootView.setFocusableInTouchMode( true );
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
                    return handleBackPressed();
                }
                return false;
            }
        } );
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops a pending result from being applied after teardown. The retained
        // adapter's cursor is closed, as the fragment is gone for good.
        cancelLoad();
        if ( adapter != null ) {
            adapter.changeCursor( null );
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The load stops with the view, and onActivityCreated starts it again when the view
        // returns.
        cancelLoad();
        super.onDestroyView();
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( String message ) {
        // Both playback-change messages only redraw rows. "playslschnged" and "filedel" rerun the
        // query.
        if ( message != null && abyutils.isOktoEventCall( loadTask ) ) {
            if ( message.equals( "com.android.music.metachanged_aby" ) || message.equals( "com.android.music.playstatechanged_aby" ) ) {
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( message.equals( "playslschnged" ) ) {
                startLoad();
            } else if ( message.equals( "filedel" ) ) {
                startLoad();
            } else if ( message.equals( "thmclr" ) ) {
                refreshColor( true );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // With no adapter the item is still reported as handled, but no action runs.
        if ( adapter == null ) {
            return true;
        }
        // Removal uses member ids; all other actions pass audio ids to actionModePressed.
        if ( item.getItemId() == R.id.action_remove ) {
            // The selection is cleared right away here, while the other actions clear it only when
            // onComplete fires.
            SangeethaKurippSahayam.removeFromPlaylistWithMemberIds( getContext().getContentResolver(), adapter.getSelectedMemberIds(), playlistId );
            clearSelection();
        } else {
            long[] songs = adapter.getSelectedAudioIds();
            SangeethaSahayika.actionModePressed( getContext(), songs, item.getItemId(), false, new SangeethaSahayika.eventListener() {
                @Override
                public void onComplete() {
                    clearSelection();
                }
            } );
        }
        return true;
    }

    /**
     * A raw AsyncTask whose Object result is the member Cursor, cast back in both callbacks.
     */
    private final class QueryTask extends AsyncTask {
        private QueryTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground( Object... params ) {
            // playlistId is read when the task runs, not when it was created.
            return queryMembers( playlistId );
        }

        @Override
        protected void onPostExecute( Object result ) {
            super.onPostExecute( result );
            // The result is dropped, and its cursor closed, if the task was cancelled, the query
            // returned null, or the activity is finishing.
            if ( !isCancelled() && result != null && !getActivity().isFinishing() ) {
                if ( adapter != null ) {
                    adapter.changeCursor( ( Cursor ) result );
                }
            } else if ( result != null ) {
                ( ( Cursor ) result ).close();
            }
        }

        @Override
        protected void onCancelled( Object result ) {
            // A cancelled load never reaches onPostExecute, so its cursor is closed here.
            if ( result != null ) {
                ( ( Cursor ) result ).close();
            }
        }
    }
}
