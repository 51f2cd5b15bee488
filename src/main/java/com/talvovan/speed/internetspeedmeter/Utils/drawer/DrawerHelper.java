/*
 * Connects a DrawerLayout to the toolbar's navigation button so that tapping the button opens and
 * closes the drawer. The constructor casts the Context to MainActivity, so it must be given that
 * activity. setupDrawer looks the drawer up by ID, so it must run after the activity's content
 * view is set.
 */
package com.talvovan.speed.internetspeedmeter.Utils.drawer;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.R;

public class DrawerHelper {

    /**
     * Null until setupDrawer has found the drawer.
     */
    public DrawerLayout mDrawerLayout;
    private final Context context;
    private final MainActivity activity;

    public DrawerHelper(Context context) {
        super();
        this.context = context;
        // Any Context other than a MainActivity throws ClassCastException here.
        this.activity = (MainActivity) context;

    }

    public void setupDrawer(int drawerResourceId, Toolbar mToolbar) {

        mDrawerLayout = (DrawerLayout) activity.findViewById(drawerResourceId);
        // Both overrides only call the superclass, so the toggle behaves as the stock one. The two
        // strings describe the open and closed states for accessibility.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the toolbar icon match the drawer's current state at setup.
        mDrawerToggle.syncState();
    }
}
