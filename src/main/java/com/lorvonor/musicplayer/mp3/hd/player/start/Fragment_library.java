/*
 * Hosts the library's tabs in a ViewPager with a sliding tab strip. onCreate keeps the order
 * values from abyutils.getLibOrderVals whose last digit is 1, in their original order, as
 * tabOrder. TabPagerAdapter reads tabOrder for the tab count, and through tabGroup for each tab's
 * fragment class and title. The selected page index is saved under "savedpos" in the default
 * shared preferences and restored when the view is built. The tab strip takes the app's primary
 * color, applied again on the "thmclr" event.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.sak.fragmentEventbus;
import com.lorvonor.musicplayer.mp3.hd.player.sak.vid.sakalam_vid;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.SlidingTabLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_library extends fragmentEventbus {

    private TabPagerAdapter pagerAdapter;
    private SharedPreferences prefs ;

    private SlidingTabLayout tabLayout ;

    /**
     * Order values of the shown tabs, one per page, in page order.
     */
    private int[] tabOrder  ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] order = abyutils.getLibOrderVals(getContext());
        // First pass counts the kept values to size the array, and second pass fills it in order.
        // For order {11, 20, 31}, validCount is 2 and tabOrder becomes {11, 31}; a negative value
        // such as -9 gives -9 % 10 == -9 and is dropped.
        int validCount = 0 ;
            for (int i : order) {
            if ((i % 10) == 1) {
                validCount++;
            }
        }

        tabOrder = new int[validCount] ;
        int shownCount=0 ;

        for (int i : order) {
            if ((i % 10) == 1) {
                tabOrder[shownCount++] = i;
            }
        }


        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragm_library, container, false);

        ViewPager viewPager = v.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Restores the last selected page, defaulting to the first.
        viewPager.setCurrentItem(prefs.getInt("savedpos", 0));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The saved value is an index into the shown tabs, not a tab group.
            @Override
            public void onPageSelected(int position) {
                // put the active  position in shared preference
                if (prefs!=null)
                 prefs.edit().putInt("savedpos",position).apply();


            }

        });
        tabLayout = v.findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator , android.R.id.text1 );
        tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getContext(),R.color.white90alfa));
        applyPrimaryColor();

        tabLayout.setViewPager(viewPager);



        return v;
    }

    /**
     * Failures while reading or applying the color are logged and ignored.
     */
    private void applyPrimaryColor()    {

        try {
            int primaryColor = MyApplication.getPrimaryColor();
            tabLayout.setBackgroundColor(primaryColor);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String action) {
        if (action!=null  ) {

            if (action.equals("thmclr")) {
                applyPrimaryColor();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // maps a library order value to the index of its tab group
    private static int tabGroup(int value) {
        int ret;
        try {
            // For 31, (31 - 1) / 10 gives group 3, the directory tab; for 20, 20 / 10 gives group
            // 2.
            ret = (value % 10 == 1) ? (value - 1) / 10 : value / 10;
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }

        return ret;
    }

    /**
     * titles is indexed by tab group, in the same order as the cases in getItem, so both must
     * change together.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles = new String[]{
                getResources().getString(R.string.album), getResources().getString(R.string.artist),
                getResources().getString(R.string.songs), getResources().getString(R.string.directory),
                getResources().getString(R.string.videos) ,  getResources().getString(R.string.recently_added), // recently added
                getResources().getString(R.string.genres) , getResources().getString(R.string.mini_tracks),
        };

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabOrder.length;
        }

        /**
         * Creates a new fragment for the group of the order value at this position; a group
         * outside 0 to 7 falls back to the album grid.
         */
        @Override
        public Fragment getItem(int position) {



            fragmentEventbus fragment;
            switch (tabGroup(tabOrder[position])) {
                case 0:
                    fragment = new Fragment_lib_album_grid();
                    break;
                case  1:
                    fragment = new Fragment_lib_artist_list();
                    break;
                case  2:
                    fragment = new Fragment_lib_songs_list();
                    break;
                case  3:
                    fragment = new Fragment_lib_folder_list();
                    break;
                case  4:
                    fragment = new sakalam_vid();
                    break;
                case  5:
                    fragment = new Fragment_lib_recent_songs_list();
                    break;
                case  6:
                    fragment = new Fragment_lib_genre_list();
                    break;
                case  7:
                    fragment = new Fragment_lib_mini_songs_list();
                    break;
                default:
                    fragment = new Fragment_lib_album_grid();

            }


            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the same group that chose the fragment.
            return titles[tabGroup(tabOrder[position])];
        }
    }
}
