package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.LibraryOrderAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.drag_recycler.ItemTouchHelperAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.drag_recycler.OnStartDragListener;
import com.lorvonor.musicplayer.mp3.hd.player.drag_recycler.SimpleItemTouchHelperCallback;

/**
 * The settings. MainActivity puts PrefsFragment into its own container on API 11 and later;
 * before that it starts this activity, which shows the same fragment under a toolbar.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to this window.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(abyutils.key_black_theme, false)) {
            setTheme(R.style.BlackTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0f);
        int primaryColor = prefs.getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(this, R.color.colorPrimary));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.prefs_holder, new PrefsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The settings of res/xml/preferences.xml. Most take effect where they are read; the black
     * theme restarts the hosting activity, and the library tab order is edited in a dialog.
     */
    public static class PrefsFragment extends PreferenceFragment {

        public PrefsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            Preference theme = findPreference(abyutils.key_black_theme);
            if (theme != null) {
                theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        applyBlackTheme(Boolean.TRUE.equals(newValue));
                        return true;
                    }
                });
            }

            Preference order = findPreference(abyutils.key_drag_order);
            if (order != null) {
                order.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showLibOrderDialog();
                        return true;
                    }
                });
            }
        }

        /**
         * Does what the drawer's theme switch does: stores the choice at once, swaps the saved
         * colours and starts the activity again, since a theme applies only from onCreate.
         */
        private void applyBlackTheme(boolean black) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putBoolean(abyutils.key_black_theme, black).commit();
            abyutils.changeThemeColor(activity, prefs, black);
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }

        /**
         * Lists the library tabs in their stored order. A tab is dragged by its handle and shown
         * or hidden by its switch; OK stores the values as getLibOrderVals reads them. The
         * library takes the new order the next time it is made.
         */
        private void showLibOrderDialog() {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            final RecyclerView recyclerView = new RecyclerView(activity);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            final ItemTouchHelper[] touchHelper = new ItemTouchHelper[1];
            final OnStartDragListener dragListener = new OnStartDragListener() {
                @Override
                public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                    touchHelper[0].startDrag(viewHolder);
                }
            };
            final LibraryOrderAdapter[] adapter = new LibraryOrderAdapter[]{new LibraryOrderAdapter(activity, abyutils.getLibOrderVals(activity), dragListener)};
            // Moves go to whichever adapter is showing.
            ItemTouchHelperAdapter mover = new ItemTouchHelperAdapter() {
                @Override
                public void onItemMove(int fromPosition, int toPosition) {
                    adapter[0].onItemMove(fromPosition, toPosition);
                }

                @Override
                public void onItemDismiss(int position) {
                }
            };
            touchHelper[0] = new ItemTouchHelper(new SimpleItemTouchHelperCallback(mover) {
                @Override
                public boolean isItemViewSwipeEnabled() {
                    // A swiped row would only vanish from view: no tab is removed.
                    return false;
                }

                @Override
                public void clearView(final RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
                    super.clearView(rv, viewHolder);
                    // A move does not bind the rows again. A new adapter over the moved values
                    // binds every row at its new position.
                    rv.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter[0] = new LibraryOrderAdapter(activity, adapter[0].getValues(), dragListener);
                            rv.setAdapter(adapter[0]);
                        }
                    });
                }
            });
            touchHelper[0].attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter[0]);

            new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.scr_pref_libtabs)
                    .setView(recyclerView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveLibOrder(activity, adapter[0].getValues());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        static void saveLibOrder(Activity activity, int[] values) {
            StringBuilder order = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    order.append(',');
                }
                order.append(values[i]);
            }
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(abyutils.key_drag_order, order.toString()).apply();
        }
    }
}
