/*
 * Runs the navigation drawer: it lists the labels from R.array.nav_drawer_labels and forwards taps
 * to a FragmentDrawerListener, then closes the drawer. Tapping the header icon spins it and stores
 * one random theme color under both the primary and secondary color keys, then posts "thmclr" on
 * EventBus. The theme switch stores the black-theme flag, calls abyutils.changeThemeColor and
 * restarts the activity. The host must call setUp with its DrawerLayout and this fragment's
 * container id before taps can close the drawer. drawerOpen is kept by the toggle's open and close
 * callbacks and by closeDrawer.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.NavigationDrawerAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class FragmentDrawer extends Fragment {

    /**
     * Static and filled in onCreate, so buildNavItems depends on onCreate running first; the array
     * is shared by every instance.
     */
    private static String[] drawerLabels = null;

    private static String TAG = FragmentDrawer.class.getSimpleName();
    private final boolean isApi11OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private DrawerLayout drawerLayout;
    private FragmentDrawerListener listener;
    private View drawerView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set by the toggle's onDrawerOpened and onDrawerClosed callbacks and cleared at once by
     * closeDrawer.
     */
    private boolean drawerOpen = false;
    private SharedPreferences preferences;
    private LinearLayout iconBackground;

    /* onSingleTapUp returns true so that a tap is reported as a click */
    static final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {


        private final ClickListener clickListener;
        private final GestureDetector gestureDetector;

        /**
         * Long presses are reported from the gesture listener itself. Taps are reported from
         * onInterceptTouchEvent, when the detector's onTouchEvent returns true for a single tap
         * up.
         */
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {


                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        // The position is that of the row under the finger, found from the event's
                        // coordinates.
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Every touch goes through the detector, but onClick fires only for the events it
            // reports as a tap.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {

                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false lets the RecyclerView keep scrolling and lets the row views still
            // get their touches.
            return false;
        }


        /**
         * RecyclerView calls this only after onInterceptTouchEvent returns true, which never
         * happens here.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {


        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * One item is built per label, in the same order, so a list position equals the label's index
     * in the array.
     */
    private static List<NavDrawerItem> buildNavItems() {

        List<NavDrawerItem> elements = new ArrayList<>();
        for (int i = 0; i < drawerLabels.length; i++) {

            NavDrawerItem navDrawerItem = new NavDrawerItem();
            navDrawerItem.setTitle(drawerLabels[i]);


            elements.add(navDrawerItem);
        }


        return elements;
    }

    /**
     * The flag is cleared at once, before any close animation ends. Before setUp, drawerLayout is
     * null and only the flag changes.
     */
    public void closeDrawer() {

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }

        drawerOpen = false;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public boolean isDrawerOpen() {
        return drawerOpen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        drawerLabels = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragm_navigation_drawer, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.drawerList);
        iconBackground = view.findViewById(R.id.icon_bg);
        // The icon turns from 0 to 1080 degrees, three full turns about its center, over 1300 ms.
        final RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f * 3.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(1300);
        rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        final ImageView appIcon = view.findViewById(R.id.app_icon);

        appIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appIcon.startAnimation(rotateAnim);
                int[] colors = getResources().getIntArray(R.array.colorsarray);
                // The index is random in [0, colors.length); with 8 colors, for example, it is 0
                // through 7.
                int color = colors[new Random().nextInt(colors.length)];
                if (preferences != null) {

                    // The same color is written to both keys with commit, which writes
                    // synchronously before the event is posted.
                    preferences.edit().putInt(getString(R.string.key_primarycolor), color).commit();
                    preferences.edit().putInt(getString(R.string.key_secondarycolor), color).commit();

                }
                // Subscribers receive the plain String "thmclr" as the event.
                EventBus.getDefault().post("thmclr");

            }
        });


        final SwitchCompat themeSwitch = view.findViewById(R.id.themeswitch);
        // The initial state is set before the listener is attached, so this setChecked does not
        // write the preference or restart the activity.
        if (preferences != null && preferences.getBoolean(abyutils.key_black_theme, false)) {
            themeSwitch.setChecked(true);
        } else {
            themeSwitch.setChecked(false);
        }
        themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (preferences != null) {
                    preferences.edit().putBoolean(abyutils.key_black_theme, isChecked).commit();

                    abyutils.changeThemeColor(getActivity(), preferences, isChecked);


                    // The activity is finished and started again with its own intent, so it is
                    // rebuilt after the theme change.
                    Intent intent = getActivity().getIntent();
                    getActivity().finish();
                    startActivity(intent);

                }
            }
        });

        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(getActivity(), buildNavItems());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {

            @Override
            public void onClick(View view, int position) {
                if (listener != null) {
                    listener.onDrawerItemSelected(view, position);
                }
                // This relies on setUp having set drawerLayout and drawerView.
                drawerLayout.closeDrawer(drawerView);

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        return view;
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.listener = listener;
    }

    public void setIconBg(int bgColor) {
        if (iconBackground != null) {
            iconBackground.setBackgroundColor(bgColor);
        }
    }

    /**
     * drawerView is found in the activity by the given id, so the fragment must already be placed
     * in that container. The toggle ties the drawer to the toolbar's navigation button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {


            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);


                drawerOpen = false;

            }


            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);

                if (listener != null) {
                    // The host is told on every open, not only the first.
                    listener.onDrawerMenuOpened();
                }


                drawerOpen = true;

            }


            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                super.onDrawerSlide(drawerView, slideOffset);


            }
        };


        drawerLayout.addDrawerListener(drawerToggle);
        // syncState is posted so it runs after the current layout pass, and the toggle's icon then
        // matches the drawer's real state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });


    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * The host implements this interface. The position passed to onDrawerItemSelected is the
     * label's index in nav_drawer_labels.
     */
    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);

        void onDrawerMenuOpened();
    }
}
