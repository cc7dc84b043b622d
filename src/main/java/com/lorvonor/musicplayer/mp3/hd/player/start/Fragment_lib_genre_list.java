/*
 * Lists the device's genres, loaded off the main thread into a retained adapter. A tap opens a
 * genre's details by the id shown in its row, and a long press opens a popup that acts on that
 * genre's songs. onActivityCreated starts a GenreLoadTask, and "filedel" events rerun it; a new
 * load cancels one still running, and a cancelled load's cursor is closed. Unlike the artist list,
 * there is no options menu and no multi-select.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.adapter_genres_recyclerview;
import com.lorvonor.musicplayer.mp3.hd.player.extras.ItemClickSupport;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecyclerViewFastScroller;
import com.lorvonor.musicplayer.mp3.hd.player.extras.animatedPopUp;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_lib_genre_list extends fragmentEventbus implements SangeethaSahayika.Defs {
	private adapter_genres_recyclerview adapter;
	/**
	 * Name and id of the last row touched, both read from the row's text views.
	 */
	private String genreName,genreId;
	private GenreLoadTask loadTask;
	private ProgressBar progressBar;
	private boolean initialLoadDone = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// Start async loading of genres
		loadGenres();
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the adapter and its cursor across activity recreation; each
		// new view gets the same adapter.
		setRetainInstance(true);
		adapter=new adapter_genres_recyclerview(getActivity(),null);
		applyThemeColor(false);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragm_album, container, false);


		RecyclerView recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
		progressBar=rootView.findViewById(R.id.progressBar2);

		RecyclerViewFastScroller fastScroller = rootView.findViewById(R.id.fastscroller);
		if(!MainActivity.isApi11)
			fastScroller.setVisibility(View.GONE);
		// Connect the recycler to the scroller (to let the scroller scroll the list)
		fastScroller.setRecyclerView(recyclerView);

        // Wire up the scroller's bubble and handle views
        fastScroller.setViewsToUse(R.layout.recyclerview_fast_scrol_thumbs, R.id.fastscroller_bubble, R.id.fastscroller_handle);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
				new ItemClickSupport.OnItemClickListener() {

					@Override
					public void onItemClicked(RecyclerView recyclerView, int position, View v) {
						genreName = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
						// The genre id comes from a text view in the row, so it is a string; it is
						// passed with 102, the number the genre load also uses.
						genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();
						if (getActivity() instanceof MainActivity)
							((MainActivity) getActivity()).fillDetaildata(genreId, 102, true);

					}
				}
		);
		ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
				new ItemClickSupport.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
						genreName = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
						genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();
						// The id text is trimmed and parsed, so " 42 " gives 42; text that is not
						// a whole number makes Long.valueOf throw a NumberFormatException inside
						// this handler.
						final long genreIdValue=Long.valueOf(genreId.trim());
						// Looked up only to decide whether to show the popup. Each action below
						// queries again by genreIdValue when it runs.
						final long[] songIds = SangeethaSahayika.getSongsIdsFromGenreId(getActivity(), genreIdValue);
						// The popup appears only when a non-null id array comes back; otherwise
						// the long press does nothing visible.
						if (genreName != null && songIds != null) {
							String[] items = {getActivity().getResources().getString(R.string.play), getActivity().getResources().getString(R.string.playnext), getActivity().getResources().getString(R.string.addtoqueue), getActivity().getResources().getString(R.string.addtoplaylist)
									, getActivity().getResources().getString(R.string.send), getActivity().getResources().getString(R.string.delete)};

							final animatedPopUp popup = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), items);
							popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
								@Override
								public void onPopUpClicked(final View view, final int pos) {
									switch (pos) {
										case 0:
											// The first four actions run only when the host is
											// MainActivity; send and delete below run without that
											// check, and at once instead of being posted.
											if (getActivity() instanceof MainActivity)
												new Handler().post(new Runnable() {
													@Override
													public void run() {
														// Play takes a song cursor for the genre, while the
														// other actions take an id array.
														SangeethaSahayika.playAll(getActivity(), SangeethaSahayika.getSongCursorForGenreId(getActivity(), genreIdValue), 0);
													}
												});

											break;
										case 1:
											if (getActivity() instanceof MainActivity)
												new Handler().post(new Runnable() {
													@Override
													public void run() {
														SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getSongsIdsFromGenreId(getActivity(), genreIdValue), 2);
													}
												});

											break;
										case 2:
											if (getActivity() instanceof MainActivity)
												new Handler().post(new Runnable() {
													@Override
													public void run() {
														SangeethaSahayika.addToCurrentPlaylist(getActivity(), SangeethaSahayika.getSongsIdsFromGenreId(getActivity(), genreIdValue), 3);
													}
												});
											break;
										case 3:
											if (getActivity() instanceof MainActivity)
												new Handler().post(new Runnable() {
													@Override
													public void run() {
														SangeethaSahayika.addToPlaylist(getActivity(), SangeethaSahayika.getSongsIdsFromGenreId(getActivity(), genreIdValue));
													}
												});
											break;
										case 4:
											SangeethaSahayika.sendById(getActivity(), SangeethaSahayika.getSongsIdsFromGenreId(getActivity(), genreIdValue), false);
											break;
										case 5:
											SangeethaSahayika.deleteByIds(getActivity(), SangeethaSahayika.getSongsIdsFromGenreId(getActivity(), genreIdValue), false);
											break;
									}

								}
							});
							popup.showPopUp();
						}

						// The long press is consumed even when no popup was shown, so no tap
						// follows it.
						return true;
					}
				}
		);

		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onDestroy() {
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
			if (event.equals("filedel"))
				loadGenres();
			else if (event.equals("thmclr"))
				applyThemeColor(true);

		}

	}
    

	private void applyThemeColor(boolean notifyDataSet) {
		if (adapter != null)
			adapter.setFolderColor(MyApplication.getSecondaryColor());
		// notifyDataSet must stay false until the adapter exists, since the notify is not guarded
		// by the null check above.
		if (notifyDataSet)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Unlike loadGenres, this also drops the reference to the cancelled task.
	 */
	private void cancelLoad() {

		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
			loadTask.cancel(true);
			loadTask=null;
		}
	}

	private final class GenreLoadTask extends AsyncTask<Object, Void, Cursor> {

		@Override protected Cursor doInBackground(Object... params) {
			// A load cancelled before its background work begins skips the query and returns null,
			// which onCancelled ignores.
			if(isCancelled())
				return null ;
			return SangeethaSahayika.getCursorArtistAlbumGenre(getActivity(), 102);
		}

		@Override protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if(progressBar!=null)
				progressBar.setVisibility(View.INVISIBLE);
			if (!isCancelled() && cursor != null  ) {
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
			// The progress bar is shown for the first load only; progressBar is set in
			// onCreateView, which runs before onActivityCreated starts the first load.
			if(!initialLoadDone) {
				progressBar.setVisibility(View.VISIBLE);
				initialLoadDone=true;
			}
		}
	}

	/**
	 * Loads genres in background
	 */
	private void loadGenres() {
		// A load still running is cancelled so that its older cursor is closed in onCancelled
		// instead of replacing a newer result.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		loadTask = new GenreLoadTask();
		loadTask.execute();
	}
}
