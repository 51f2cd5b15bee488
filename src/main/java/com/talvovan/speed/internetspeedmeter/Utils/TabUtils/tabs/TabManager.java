/*
 * Builds the main screen's pager. setup finds the TabLayout and ViewPager by id, gives the pager
 * an adapter with one fragment per title, adds one tab per title, and links the two views with a
 * listener on each. setup must run after the activity's layout is set. getViewPager returns null
 * until setup has run.
 */
package com.talvovan.speed.internetspeedmeter.Utils.TabUtils.tabs;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.Fragments.AppDataControllerFragment;
import com.talvovan.speed.internetspeedmeter.Fragments.AppUsageFragment;
import com.talvovan.speed.internetspeedmeter.Fragments.DailyUsageFragment;

/**
 * Puts the three pages of the main screen on its ViewPager, one tab each, and keeps tab and page in
 * step both ways.
 */
public class TabManager {

    /**
     * The number of titles sets both the page count and the tab count. Their order must match the
     * positions in getItem.
     */
    private static final String[] TITLES = {"Data Usage", "App Usage", "Internet Controller"};

    private final MainActivity activity;
    private ViewPager viewPager;

    public TabManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setup(int tabLayoutId, int pagerId) {
        TabLayout tabLayout = (TabLayout) activity.findViewById(tabLayoutId);
        viewPager = (ViewPager) activity.findViewById(pagerId);

        viewPager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 and 1 gets the controller fragment, which is position
                // 2 while there are three titles.
                switch (position) {
                    case 0:
                        return new DailyUsageFragment();
                    case 1:
                        return new AppUsageFragment();
                    default:
                        return new AppDataControllerFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }
        });

        // addTab(Tab) is called for each page, so that CustomTabLayout sets the tab's typeface.
        for (String title : TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        // With these two listeners a swipe selects the matching tab and a tab tap moves the pager,
        // so neither view gets out of step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
