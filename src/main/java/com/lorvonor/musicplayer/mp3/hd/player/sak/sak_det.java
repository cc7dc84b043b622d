/*
 * Shows a song list in a RecyclerView backed by a cursor adapter and lets the user act on songs,
 * one at a time through a per-row popup menu or in bulk through a multi-select toolbar menu.
 * onCreate builds the adapter once around the shared selectedPositions list, and because the
 * instance is retained that same adapter is reattached in every onCreateView, which then reads the
 * arguments and calls loadData. Row clicks, long clicks, the back key and the toolbar menu all
 * read and change selectionMode and selectedPositions, and clearSelection resets both and rebuilds
 * the options menu. EventBus string messages either reload the cursor or reapply the theme color.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak;

import android.database.Cursor;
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

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_details_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the songs for one "type" argument: 100 and 101 go to getSongCursorForArtistAlbum, 102 is a
 * genre id and 105 is the recent songs. A long press starts multi-select.
 */
public class sak_det extends fragmentEventbus implements adapter_details_recyclerview.menuClick {

    /**
     * True while multi-select is active. It decides whether a row click toggles selection or
     * starts playback, and whether the back key is consumed.
     */
    private boolean selectionMode = false;
    private RecyclerView recyclerView;
    /**
     * bucketName and type are kept from the arguments so a "filedel" event can rerun loadData with
     * the same query.
     */
    private String bucketName;
    private int type;
    /**
     * Adapter positions of the selected rows, handed to the adapter at construction. It is only
     * cleared in place, never reassigned after onCreate.
     */
    private ArrayList<Integer> selectedPositions;
    private adapter_details_recyclerview adapter;

    /**
     * Does nothing once onDestroy has nulled the adapter. onCreate passes false because no rows
     * are shown yet.
     */
    private void refreshColor( boolean refreshAdapter ) {
        if ( adapter != null ) {
            adapter.setFolderColor( MyApplication.getSecondaryColor() );
            if ( refreshAdapter ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true only when a selection was active, so the key listener consumes the press and
     * the user stays here. Otherwise false lets back proceed. An exception from clearSelection is
     * printed, and the earlier mode is still returned.
     */
    private boolean handleBackPressed() {
        boolean consumed = selectionMode;
        try {
            if ( selectionMode ) {
                clearSelection();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return consumed;
    }

    /**
     * The flag is reset before supportInvalidateOptionsMenu, so the rebuilt menu sees
     * selectionMode false and onCreateOptionsMenu skips the action-mode items.
     */
    private void clearSelection() {
        selectionMode = false;
        if ( selectedPositions != null ) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ( ( AppCompatActivity ) getActivity() ).supportInvalidateOptionsMenu();
    }

    /**
     * Clearing first keeps the action-mode items from being added on top of whatever menu the
     * toolbar already holds.
     */
    private void inflateActionMode() {
        Toolbar toolbar = getActivity().findViewById( R.id.toolbar );
        if ( toolbar != null ) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu( R.menu.action_mode_fragments );
        }
    }

    /**
     * A type other than 100, 101, 102 or 105 leaves cursor null, and the adapter is given null,
     * which empties the list. For type 102 an id of " 42 " is trimmed to "42" before Long.valueOf,
     * while a non-numeric id throws NumberFormatException.
     */
    public void loadData( String id, int type ) {
        Cursor cursor = null;
        switch ( type ) {
            case 100:
            case 101:
                cursor = SangeethaSahayika.getSongCursorForArtistAlbum( getActivity(), id, type );
                break;
            case 102:
                cursor = SangeethaSahayika.getSongCursorForGenreId( getActivity(), Long.valueOf( id.trim() ) );
                break;
            case 105:
                cursor = SangeethaSahayika.getRecentSongCursor( getContext() );
                break;
        }
        // The adapter is null after onDestroy, so a late reload is dropped.
        if ( adapter != null ) {
            adapter.changeCursor( cursor );
        }
    }

    @Override
    public void menuClicked( final View v, final int pos ) {
        // The order of these labels must match the case numbers in the popup click switch below:
        // index 0 is play, 3 is add all to queue, 6 is delete and 10 is search_hint.
        String[] popupItems = {
                getResources().getString( R.string.play ),
                getResources().getString( R.string.playnext ),
                getResources().getString( R.string.addtoqueue ),
                getResources().getString( R.string.addtoqueueall ),
                getResources().getString( R.string.addtoplaylist ),
                getResources().getString( R.string.send ),
                getResources().getString( R.string.delete ),
                getResources().getString( R.string.cut ),
                getResources().getString( R.string.setasringtone ),
                getResources().getString( R.string.details ),
                getResources().getString( R.string.search_hint )
        };
        // The cursor is moved to pos and the audio id is read once, before the popup shows. The
        // listener uses the captured audioId, so later cursor moves cannot change which song an
        // item acts on.
        final Cursor cursor = ( ( adapter_details_recyclerview ) recyclerView.getAdapter() ).getCursor();
        if ( cursor != null && cursor.getCount() > 0 ) {
            try {
                // If moving the cursor throws, no popup is shown.
                cursor.moveToPosition( pos );
            } catch ( Exception e ) {
                e.printStackTrace();
                return;
            }
            cursor.getString( cursor.getColumnIndex( MediaStore.Audio.Media.TITLE ) );
            final long audioId = cursor.getLong( cursor.getColumnIndex( MediaStore.Audio.Media._ID ) );
            animatedPopUp popUp = new animatedPopUp( getActivity(), v.findViewById( R.id.img_menu ), popupItems );
            popUp.setOnPopupClickListener( new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked( View itemView, int position ) {
                    switch ( position ) {
                        case 0:
                            // Posting to a Handler runs playback later on the current thread's
                            // looper, after the popup click returns.
                            new Handler().post( new Runnable() {
                                @Override
                                public void run() {
                                    SangeethaSahayika.playAll( getActivity(), new long[] {audioId}, 0 );
                                }
                            } );
                            break;
                        case 1:
                            SangeethaSahayika.addToCurrentPlaylist( getActivity(), new long[] {audioId}, 2 );
                            break;
                        case 2:
                            SangeethaSahayika.addToCurrentPlaylist( getActivity(), new long[] {audioId}, 3 );
                            break;
                        case 3:
                            new Handler().post( new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the other items, this one queues every song id in the
                                    // list's cursor, not just the clicked song.
                                    SangeethaSahayika.addToCurrentPlaylist( getActivity(), SangeethaSahayika.getSongsIdsFromCursor( getActivity(), cursor ), 3 );
                                }
                            } );
                            break;
                        case 4:
                            SangeethaSahayika.addToPlaylist( getActivity(), new long[] {audioId} );
                            break;
                        case 5:
                            SangeethaSahayika.sendById( getActivity(), new long[] {audioId}, false );
                            break;
                        case 6:
                            SangeethaSahayika.deleteByIds( getActivity(), new long[] {audioId}, false );
                            break;
                        case 7:
                            SangeethaSahayika.cutSong( getActivity(), audioId );
                            break;
                        case 8:
                            SangeethaSahayika.setRingtone( getActivity(), audioId );
                            break;
                        case 9:
                            SangeethaSahayika.getDetailsFromId( getActivity(), audioId, false );
                            break;
                        case 10:
                            SangeethaSahayika.songThirayukaIntentil( getActivity(), audioId, 103 );
                            break;
                    }
                }
            } );
            popUp.showPopUp();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Retaining the instance keeps the adapter and selection across configuration changes.
        // onCreate, and with it the adapter construction, then happens only once.
        setRetainInstance( true );
        setHasOptionsMenu( true );
        selectedPositions = new ArrayList<>();
        // The adapter starts with no cursor. loadData supplies one from onCreateView.
        adapter = new adapter_details_recyclerview( getContext(), null, selectedPositions );
        adapter.setMenuClick( this );
        refreshColor( false );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        // When the menu is rebuilt during a selection, the toolbar gets the action-mode items
        // again.
        if ( selectionMode ) {
            inflateActionMode();
        }
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( R.layout.fragm_album, container, false );
        recyclerView = rootView.findViewById( R.id.rv );
        recyclerView.setAdapter( adapter );
        RecyclerViewFastScroller fastScroller = rootView.findViewById( R.id.fastscroller );
        // Without isApi11 the scroller is hidden but still wired to the list below.
        if ( !MainActivity.isApi11 ) {
            fastScroller.setVisibility( View.GONE );
        }
        fastScroller.setRecyclerView( recyclerView );
        fastScroller.setViewsToUse( R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle );
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        recyclerView.setLayoutManager( layoutManager );
        // getArguments must be non-null here. "bucketname" is the id passed to loadData.
        bucketName = getArguments().getString( "bucketname" );
        type = getArguments().getInt( "type" );
        ItemClickSupport.addTo( recyclerView ).setOnItemClickListener( new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked( RecyclerView recyclerView, final int position, View v ) {
                if ( selectionMode ) {
                    // The cast makes remove match by value. With selectedPositions [2, 5] and
                    // position 5, remove(5) as an int would index past the end, while the Integer
                    // form removes 5 and leaves [2].
                    if ( selectedPositions.contains( position ) ) {
                        selectedPositions.remove( ( Integer ) position );
                        // Deselecting the last row ends selection mode.
                        if ( selectedPositions.size() <= 0 ) {
                            clearSelection();
                        }
                    } else {
                        selectedPositions.add( position );
                    }
                    ( ( adapter_details_recyclerview ) sak_det.this.recyclerView.getAdapter() ).refreshPos( position );
                } else {
                    // When not selecting, every song in the cursor is queued and playback starts
                    // at the clicked position.
                    final Cursor cursor = ( ( adapter_details_recyclerview ) sak_det.this.recyclerView.getAdapter() ).getCursor();
                    if ( cursor != null ) {
                        new Handler().post( new Runnable() {
                            @Override
                            public void run() {
                                SangeethaSahayika.playAll( getActivity(), SangeethaSahayika.getSongsIdsFromCursor( getActivity(), cursor ), position );
                            }
                        } );
                    }
                }
            }
        } );
        ItemClickSupport.addTo( recyclerView ).setOnItemLongClickListener( new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked( RecyclerView parent, int position, View v ) {
                // The first long click enters selection mode and swaps the toolbar menu. Later
                // long clicks only toggle rows, the same way as a click.
                if ( !selectionMode ) {
                    selectionMode = true;
                    inflateActionMode();
                }
                if ( selectedPositions != null ) {
                    if ( selectedPositions.contains( position ) ) {
                        selectedPositions.remove( ( Integer ) position );
                        if ( selectedPositions.size() <= 0 ) {
                            clearSelection();
                        }
                    } else {
                        selectedPositions.add( position );
                    }
                    ( ( adapter_details_recyclerview ) sak_det.this.recyclerView.getAdapter() ).refreshPos( position );
                }
                // The long click is always reported as handled.
                return true;
            }
        } );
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
        // Runs on every view creation, so the retained adapter gets a fresh cursor each time.
        loadData( bucketName, type );
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's cursor is closed here. loadData checks for a null adapter, so a late
        // "filedel" event does nothing after destroy.
        adapter.changeCursor( null );
        adapter = null;
    }

    /**
     * MAIN thread mode delivers events on the main thread, where the adapter may be touched.
     * Strings other than these two are ignored.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( String message ) {
        if ( message == null ) return;
        if ( message.equals( "filedel" ) ) {
            loadData( bucketName, type );
        } else if ( message.equals( "thmclr" ) ) {
            refreshColor( true );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Item ids not handled here return false so other menu handlers can process them.
        boolean result = false;
        final int action = item.getItemId();
        switch ( action ) {
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                // All these items share one path: actionModePressed branches on the item id. The
                // selection is cleared only when onComplete fires.
                Cursor cursor = ( ( adapter_details_recyclerview ) recyclerView.getAdapter() ).getCursor();
                if ( cursor != null ) {
                    // Selected positions are turned into song ids through the current cursor, so
                    // positions that are stale after a reload map to whatever rows now sit there.
                    long[] songIds = SangeethaSahayika.getSongsIdsFromCursorAtPositions( getActivity(), cursor, selectedPositions );
                    SangeethaSahayika.actionModePressed( getActivity(), songIds, item.getItemId(), false, new SangeethaSahayika.eventListener() {
                        @Override
                        public void onComplete() {
                            clearSelection();
                        }
                    } );
                }
                result = true;
                break;
            // Cancel ends the selection without acting on the songs.
            case R.id.action_modecancel:
                clearSelection();
                result = true;
                break;
        }
        return result;
    }
}
