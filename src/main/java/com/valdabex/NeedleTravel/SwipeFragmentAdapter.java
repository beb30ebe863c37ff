/*
 * Supplies the four pages of a swiping pager (search, map, settings and sponsors) by position and
 * names their tabs. delegate must be set before any page is requested, because it is handed to
 * each fragment that gets created. The map and sponsors fragments are created once and reused. The
 * search and settings fragments are rebuilt on every request and keep the previous instance's
 * rootView.
 */
package com.valdabex.NeedleTravel;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

public class SwipeFragmentAdapter extends FragmentPagerAdapter {
    SharedPreferences prefs;
    public MainActivity delegate;

    public SwipeFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
    public SupportMapFragment mMapFrag;
    public SettingsFragment mSettingsFrag;
    public SearchFragment mSearchFrag;
    public SponsorsFragment mSponsorsFragment;

    public SupportMapFragment getMapFrag(){
        // The map fragment is created lazily with compass, rotation and tilt turned off; later
        // calls return the same instance.
        if (mMapFrag == null){
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false);
            mMapFrag = SupportMapFragment.newInstance(options);
        }
        return mMapFrag;
    }

    public SearchFragment getSearchFrag(){
        // A new instance is made on every call, and copying the old rootView lets it start with
        // the views of the one it replaces until its own onCreateView inflates new ones.
        View rview = null;
        if (mSearchFrag != null){ rview = mSearchFrag.rootView; }
        mSearchFrag = new SearchFragment();
        mSearchFrag.delegate = delegate;
        if (rview != null){ mSearchFrag.rootView = rview; }
        return mSearchFrag;
    }

    public SettingsFragment getSettingsFrag(){
        View rview = null;
        if (mSettingsFrag != null){ rview = mSettingsFrag.rootView; }
        mSettingsFrag = new SettingsFragment();
        mSettingsFrag.delegate = delegate;
        if (rview != null){ mSettingsFrag.rootView = rview; }
        return mSettingsFrag;
    }


    public SponsorsFragment getSponsorsFragment(){
        if (mSponsorsFragment == null){
            mSponsorsFragment = new SponsorsFragment();
            mSponsorsFragment.delegate = delegate;
        }
        // loadBody runs on every request for this page, so each request starts a new fetch.
        mSponsorsFragment.loadBody();
        return mSponsorsFragment;
    }

    @Override
    public Fragment getItem(int i) {
        // Any position other than 0, 1 or 2 falls through to the sponsors page.
        return i == 0 ? getSearchFrag()
                : i == 1 ? getMapFrag()
                : i == 2 ? getSettingsFrag()
                : getSponsorsFragment();
    }

    public void exitKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) delegate.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Failures such as a null focused view are caught and ignored, so hiding the keyboard
            // never throws.
            imm.hideSoftInputFromWindow(delegate.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {}
    }

    @Override
    public int getCount() {
        // This count must stay equal to the length of pageTitles, because getPageTitle indexes
        // that array directly and throws for any position past its end.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String[] pageTitles = {"Location", "Map", "Settings", "Sponsors"};
        return pageTitles[position];
    }
}
