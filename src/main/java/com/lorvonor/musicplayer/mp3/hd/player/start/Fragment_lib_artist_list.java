/*
 * Shows the device's artists in a scrolling list that is loaded off the main thread. A tap opens
 * an artist's details, the row menu acts on all of one artist's songs, and long presses build a
 * multi-artist selection that the toolbar actions then act on. onActivityCreated starts an
 * ArtistLoadTask, whose cursor reaches the retained adapter on the main thread. Sort choices and
 * "filedel" events rerun the load, cancelling any load still running. actionMode and
 * selectedArtists are shared by the click handlers, the options menu and the back key;
 * selectedArtists is also the list handed to the adapter.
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
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_artist_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_lib_artist_list extends fragmentEventbus implements adapter_artist_recyclerview.menuClick, SangeethaSahayika.Defs {
	private adapter_artist_recyclerview adapter;
	private RecyclerView recyclerView;
	/**
	 * Artist names picked while actionMode is on, compared by string equality; created once in
	 * onCreate and emptied by exitActionMode.
	 */
	private ArrayList<String> selectedArtists = null;
	/**
	 * True from the first long press until exitActionMode; it turns taps into selection toggles
	 * and makes onCreateOptionsMenu show the selection menu instead of the sort menu.
	 */
	private boolean actionMode = false;
	private String selectedArtist;
	private ProgressBar progressBar;
	/**
	 * Lets onPreExecute show the progress bar for this instance's first load only, so reloads
	 * after a sort change or a "filedel" event run without it.
	 */
	private boolean initialLoadDone = false;
	/**
	 * The latest load; cancelLoad and loadArtists check it before starting another, and
	 * onMessageEvent passes it to abyutils.isOktoEventCall.
	 */
	private ArtistLoadTask loadTask;

	@Override
	public void menuClicked(final View clickedView, final int position) {
		// The artist comes from the row's label, not from the position, so the name matches what
		// the row displays.
		selectedArtist = ((TextView) clickedView.findViewById(R.id.txt_artist)).getText().toString();
		// The songs are looked up once, when the menu opens, and every action below reuses this
		// array, so a choice acts on the songs found at that moment.
		final long[] songIds = SangeethaSahayika.getSongsIdsFromArtistName(getActivity(), selectedArtist);
		if (selectedArtist != null && songIds != null) {
			// The order of these labels fixes the popup positions 0 to 5 that the switch below
			// maps to actions.
			String[] items = {getActivity().getResources().getString(R.string.play), getActivity().getResources().getString(R.string.playnext), getActivity().getResources().getString(R.string.addtoqueue), getActivity().getResources().getString(R.string.addtoplaylist)
					, getActivity().getResources().getString(R.string.send), getActivity().getResources().getString(R.string.delete)};

			final animatedPopUp popup = new animatedPopUp(getActivity(), clickedView.findViewById(R.id.img_menu), items);
			popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
				@Override
				public void onPopUpClicked(final View view, final int position) {
					switch (position) {
						case 0:
							// Posting defers the work until the popup click has returned; the
							// Handler is created on the main thread, so the runnable runs there
							// too.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									SangeethaSahayika.playAll(getActivity(), songIds, 0);
								}
							});
							break;
						case 1:
							// Cases 1 and 2 differ only in the mode number passed to
							// addToCurrentPlaylist.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									SangeethaSahayika.addToCurrentPlaylist(getActivity(), songIds, 2);
								}
							});
							break;
						case 2:
							new Handler().post(new Runnable() {
								@Override public void run() {
									SangeethaSahayika.addToCurrentPlaylist(getActivity(), songIds, 3);
								}
							});
							break;
						case 3:
							new Handler().post(new Runnable() {
								@Override public void run() {
									SangeethaSahayika.addToPlaylist(getActivity(), songIds);
								}
							});
							break;
						// Send and delete run at once instead of being posted.
						case 4:
							SangeethaSahayika.sendById(getActivity(), songIds, false);
							break;
						case 5:
							SangeethaSahayika.deleteByIds(getActivity(), songIds, false);
							break;
					}

				}
			});
			popup.showPopUp();
		}
	}

	/**
	 * The load starts here rather than in onCreate because onCreateView has already set
	 * progressBar, which onPreExecute uses without a null check.
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Start async loading of artists
		loadArtists();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the adapter, its cursor and the selection across activity
		// recreation; onCreate runs once, while onCreateView attaches the same adapter to each new
		// view.
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);

		selectedArtists = new ArrayList<String>();
		// The adapter starts with no cursor; rows appear once onPostExecute hands it one.
		adapter = new adapter_artist_recyclerview(getActivity(), null, selectedArtists);
		adapter.setMenuClick(this);
		// No notify is needed here because the adapter holds no rows yet.
		applyThemeColor(false);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// In action mode the toolbar's items are replaced directly; exitActionMode invalidates the
		// menu so this method runs again and restores menu_artist.
		if (!actionMode)
			inflater.inflate(R.menu.menu_artist, menu);
		else
			showActionMenu();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View rootView = inflater.inflate(R.layout.fragm_album, container, false);

		recyclerView = rootView.findViewById(R.id.rv);
		recyclerView.setAdapter(adapter);
		progressBar = rootView.findViewById(R.id.progressBar2);

		final RecyclerViewFastScroller fastScroller = rootView.findViewById(R.id.fastscroller);
		// When isApi11 is false the scroller is hidden but still wired to the list.
		if (!MainActivity.isApi11)
			fastScroller.setVisibility(View.GONE);
		// Connect the recycler to the scroller (to let the scroller scroll the list)
		fastScroller.setRecyclerView(recyclerView);

		// Wire up the scroller's bubble and handle views
		fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
				new ItemClickSupport.OnItemClickListener() {

					@Override
					public void onItemClicked(RecyclerView recyclerView, int position, View v) {
						selectedArtist = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();
						// In action mode a tap toggles the artist; for example, selecting A and
						// then tapping A again leaves the list empty, which ends action mode.
						if (actionMode) {
							if (selectedArtists != null) {
								if (selectedArtists.contains(selectedArtist)) {
									selectedArtists.remove(selectedArtist);
									if (selectedArtists.size() <= 0)
										exitActionMode();
								} else
									selectedArtists.add(selectedArtist);
								((adapter_artist_recyclerview) Fragment_lib_artist_list.this.recyclerView.getAdapter()).refreshPos(position);
							}


						} else if ((getActivity() instanceof MainActivity)) {
							((MainActivity) getActivity()).fillDetaildata(selectedArtist, 100, true);
						}

					}
				}
		);

		ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
				new ItemClickSupport.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
						selectedArtist = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();
						// The first long press enters action mode and then adds its own row, so
						// the selection starts with that artist; a long press on a row already
						// selected removes it.
						if (!actionMode) {
							actionMode = true;
							showActionMenu();
						}
						if (selectedArtists != null) {
							if (selectedArtists.contains(selectedArtist)) {
								selectedArtists.remove(selectedArtist);
								if (selectedArtists.size() <= 0)
									exitActionMode();
							} else
								selectedArtists.add(selectedArtist);
							((adapter_artist_recyclerview) Fragment_lib_artist_list.this.recyclerView.getAdapter()).refreshPos(position);
						}

						// Returning true consumes the long press, so no tap is reported for it.
						return true;
					}
				}
		);

		// The root view must be focusable and focused to receive the back key through the listener
		// below.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
									  @Override
									  public boolean onKey(View v, int keyCode, KeyEvent event) {
										  // Only ACTION_DOWN is handled, so one press does not act
										  // twice; a false result from handleBackPress lets the
										  // activity handle back as usual.
										  if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
											  return handleBackPress();

										  }
										  return false;
									  }
								  }
		);
		return rootView;
	}

	@Override public void onDestroy() {
		// Cancelling first means a load still running cannot hand a new cursor to the adapter
		// after it is cleared.
		cancelLoad();
		// The retained adapter goes with the instance, so its cursor is closed here.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override public void onDestroyView() {
		// The views go away here; on recreation onActivityCreated starts a fresh load.
		cancelLoad();
		super.onDestroyView();
	}

	// Called on the main thread when an event string is posted
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final String event) {
		// Events are acted on only when abyutils.isOktoEventCall accepts the current load task; a
		// deleted file reloads the list, and a theme change recolours and redraws the rows.
		if (event != null && abyutils.isOktoEventCall(loadTask)) {
			if (event.equals("filedel")) {
				loadArtists();
			} else if (event.equals("thmclr"))
				applyThemeColor(true);

		}

	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		final long[] songIds;
		switch (item.getItemId()) {
			// Each sort choice stores a MediaStore artist column as the sort order, then reloads
			// the list.
			case R.id.action_defaulto:
				SangeethaSahayika.setArtistSortOrder(getActivity(), MediaStore.Audio.Artists.ARTIST_KEY);
				loadArtists();
				result = true;
				break;

			case R.id.action_artist:

				SangeethaSahayika.setArtistSortOrder(getActivity(), MediaStore.Audio.Artists.ARTIST);
				loadArtists();
				result = true;
				break;
			case R.id.action_songsn:

				SangeethaSahayika.setArtistSortOrder(getActivity(), MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
				loadArtists();
				result = true;
				break;

			case R.id.action_playselecd:
			case R.id.action_delete:
			case R.id.action_shareslctd:
			case R.id.action_playnextc:
			case R.id.action_addtoqueue:
			case R.id.action_addtoplaylist:
				// All selected names go to a single lookup, with the same 100 that the artist
				// calls in this class pass.
				songIds = SangeethaSahayika.getSongsIdsFromAlbumArtistNames(getActivity(), selectedArtists.toArray(new String[selectedArtists.size()]), 100);
				SangeethaSahayika.actionModePressed(getActivity(), songIds, item.getItemId(), false, new SangeethaSahayika.eventListener() {
					// The selection is cleared only once the action reports that it is complete.
					@Override public void onComplete() {
						exitActionMode();
					}
				});

				result = true;
				break;

			case R.id.action_modecancel:
				exitActionMode();
				result = true;
				break;

		}
		return result;

	}

	private void applyThemeColor(boolean notify) {
		if (adapter != null)
			adapter.setFolderColor(MyApplication.getSecondaryColor());
		// notify must stay false until the adapter exists, since notifyDataSetChanged is not
		// guarded by the null check above.
		if (notify)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true to consume the back key when it only ended action mode, and false otherwise.
	 */
	private boolean handleBackPress() {
		boolean result = true;
		try {
			if (actionMode) {
				exitActionMode();
			} else
				result = false;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void exitActionMode() {
		actionMode = false;
		if (selectedArtists != null) {
			selectedArtists.clear();
			// Every row is refreshed because any of them may have been drawn as selected.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
	}




	/**
	 * Unlike loadArtists, this also drops the reference, so a later event sees no task.
	 */
	private void cancelLoad() {
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}


	/**
	 * Loads artists in background
	 */
	private void loadArtists() {
		// A load still running is cancelled so that its older cursor goes to onCancelled and is
		// closed, instead of overwriting a newer result.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		loadTask = new ArtistLoadTask();
		loadTask.execute();
	}

	private void showActionMenu() {
		final Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		if (toolbar != null) {
			// The activity toolbar's items are cleared first so that the action-mode items replace
			// the sort items rather than adding to them.
			toolbar.getMenu().clear();
			toolbar.inflateMenu(R.menu.action_mode_fragments);
		}
	}

	private final class ArtistLoadTask extends AsyncTask<Object, Void, Cursor> {

		@Override protected Cursor doInBackground(Object... params) {
			// This runs off the main thread; the cursor it returns reaches either onPostExecute or
			// onCancelled.
			return SangeethaSahayika.getCursorArtistAlbumGenre(getActivity(), 100);
		}

		@Override protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			if (!isCancelled() && cursor != null) {

				adapter.changeCursor(cursor);
			}

		}

		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, passing the cursor from
		 * doInBackground.
		 */
		@Override protected void onCancelled(Cursor cursor) {
			// A cancelled load's cursor reaches no adapter, so it is closed here.
			if (cursor != null)
				cursor.close();
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();

			if (!initialLoadDone) {
				progressBar.setVisibility(View.VISIBLE);
				initialLoadDone = true;
			}
		}
	}

}
