/*
 * Hosts the tabbed pager and the map, listens for GPS fixes, and serves as the hub the other
 * classes call back into. Search and settings values live in three in-memory maps read through
 * getter-with-default methods. NTAPIClient reads those maps to build each search request, then
 * calls back placeMarker, clearMarkers, setRegion or showWorld from its worker thread, and each of
 * those posts its map work to the UI thread. The map is taken lazily from the pager's map
 * fragment, so every map call tolerates a null map until that fragment is ready. Info-window taps
 * are matched back to NTMarker objects through the Marker stored in each one's placed field.
 */
package com.valdabex.NeedleTravel;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener,LocationListener {
    ViewPager mViewPager;
    Location location;
    Dialog locationDialog;
    public LocationManager locationManager;
    /**
     * Keyed stores for booleans, integers and strings. A key that is absent, or stored as null,
     * reads back as the caller's default; for example, getString("city","") after
     * putString("city",null) returns "".
     */
    public HashMap<String,Boolean> boolStore = new HashMap<String,Boolean>();
    public HashMap<String,Integer> intStore = new HashMap<String,Integer>();
    public HashMap<String,String> stringStore = new HashMap<String,String>();

    public void putBoolean(String key,Boolean b) {
        boolStore.put(key,b);
    }

    public Boolean getBoolean(String key,Boolean b) {
        Boolean dat = boolStore.get(key);
        if (dat != null) {
            return dat;
        } else {
            return b;
        }
    }

    public void putInteger(String key,Integer i) {
        intStore.put(key,i);
    }

    public Integer getInteger(String key,Integer i) {
        Integer dat = intStore.get(key);
        if (dat != null) {
            return dat;
        } else {
            return i;
        }
    }

    public void putString(String key,String s) {
        stringStore.put(key,s);
    }

    public String getString(String key,String s) {
        String dat = stringStore.get(key);
        if (dat != null) {
            return dat;
        } else {
            return s;
        }
    }

    /**
     * Requests GPS fixes with zero minimum time and zero minimum distance, so every update the
     * provider produces is delivered to onLocationChanged on this listener.
     */
    public void setupLocation() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupLocation();
    }

    @Override
    protected void onPause() {
        // Stops GPS updates while the activity is paused; onResume registers them again.
        locationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location nloc) {
        // Only the first fix triggers a new search. That way a search made before any fix, which
        // had no device coordinates, is rerun once a position exists; later fixes only update the
        // stored location.
        if (location == null) {
            location = nloc;
            reloadMap();
        } else {
            location = nloc;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Clearing city, state and zip makes formURL fall back to device coordinates. renderPrefs then
     * empties the visible fields to match, the search is rerun, and the pager moves to page 1.
     */
    public void jumpLocation(View view) {
        putString("city","");
        putString("state","");
        putString("zip","");
        mAppSectionsPagerAdapter.mSearchFrag.renderPrefs();
        reloadMap();
        mViewPager.setCurrentItem(1);
    }

    /**
     * Acts as a two-phase latch. The first missing-location report, normally from the startup
     * fetch before any GPS fix, only sets this flag and shows the spinner. Every later report
     * hides the spinner and shows the dialog.
     */
    Boolean earlyFetchFinished = false;
    private void notifyLocationUnavailable() {
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                if (!earlyFetchFinished) {
                    earlyFetchFinished = true;
                    setProgressBarIndeterminateVisibility(true);
                    return;
                } else {
                    setProgressBarIndeterminateVisibility(false);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Location data unavailable.")
                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                      // Dismisses through the field, which holds the most recently created dialog.
                      locationDialog.dismiss();
                   }
                });
                locationDialog = builder.create();
                locationDialog.show();
            }
        });
    }

    /**
     * With no fix yet, returns null and reports it through notifyLocationUnavailable. getLng does
     * not report, so one formURL call raises at most one report.
     */
    public Float getLat() {
        if (location == null) {
            notifyLocationUnavailable();
            return null;
        } else {
            return (float) location.getLatitude();
        }
    }

    public Float getLng() {
        if (location == null) {
            return null;
        } else {
            return (float) location.getLongitude();
        }
    }

    public void saveSearch() {
        if (mAppSectionsPagerAdapter.mSearchFrag != null) {
            mAppSectionsPagerAdapter.mSearchFrag.saveSearch();
            reloadMap();
            mViewPager.setCurrentItem(1);
        }
    }

    public void saveSearch(View view) {
        saveSearch();
    }

    public void saveSettings() {
        if (mAppSectionsPagerAdapter.mSettingsFrag != null) {
            mAppSectionsPagerAdapter.mSettingsFrag.saveSettings();
            reloadMap();
            mViewPager.setCurrentItem(1);
        }
    }

    public void gotoList(View view) {
        if (mAppSectionsPagerAdapter.mSponsorsFragment != null) {
            mAppSectionsPagerAdapter.mSponsorsFragment.loadHome();
        }
    }

    public void saveSettings(View view) {
        saveSettings();
    }

    GoogleMap mMap;
    /**
     * Caches the map once the fragment can supply one. Until then it returns null, and callers
     * skip their map work.
     */
    public GoogleMap getMap() {
        if (mMap == null) {
            if (mapFrag != null && mapFrag.getMap() != null) {
                mMap = mapFrag.getMap();
                mMap.setMyLocationEnabled(true);
                // Finds the NTMarker whose placed marker has the same id as the tapped one. The
                // scan is linear and the last match wins; markers still being geocoded have no
                // placed marker and are skipped.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    public void onInfoWindowClick(Marker selected) {
                        NTMarker data = null;
                        for (NTMarker candidate : apiClient.markers) {
                            if (candidate.placed != null && candidate.placed.getId().equals(selected.getId())) {
                                data = candidate;
                            }
                        }
                        if (data != null) {
                            data.showDetails();
                        }
                    }
                });
            } else {
                return null;
            }
        }
        return mMap;
    }

    public void placeMarker(final NTMarker marker) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Featured shops get the pin icon and all others the dot. The returned Marker is
                // kept in marker.placed, which the info-window lookup depends on.
                MarkerOptions base = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(marker.featured?R.drawable.pin:R.drawable.dot));
                if (mapFrag != null && getMap() != null) {
                    marker.placed = getMap().addMarker(base.position(new LatLng(marker.lat,marker.lng)).title(marker.name));
                }
            }
        });
    }

    public void clearMarkers() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getMap() != null) {
                    getMap().clear();
                }
            }
        });
    }

    /**
     * Called from the fetch thread. Hides the spinner that fetch showed and animates the camera to
     * the bounds with no extra padding.
     */
    public void setRegion(final float latMin,final float lngMin,final float latMax,final float lngMax) {
        runOnUiThread(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                LatLngBounds region = new LatLngBounds(new LatLng(latMin,lngMin),new LatLng(latMax,lngMax));
                if (getMap() != null) {
                    getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(region, 0));
                }
            }
        });
    }

    /**
     * Used when a search yields no usable coordinates; zoom level 2 shows roughly the whole world.
     */
    public void showWorld() {
        runOnUiThread(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                if (getMap() != null) {
                    getMap().animateCamera(CameraUpdateFactory.zoomTo(2f));
                }
            }
        });
    }

    SwipeFragmentAdapter mAppSectionsPagerAdapter;
    SupportMapFragment mapFrag;
    /**
     * Takes the map fragment from the pager adapter only once; getMap reads it from then on.
     */
    public void setupMap() {
        if (mapFrag == null) {
            mapFrag = mAppSectionsPagerAdapter.getMapFrag();
        }
    }

    NTAPIClient apiClient;
    SharedPreferences prefs;

    /**
     * Each reload is a complete new search built from the current stored values. fetch clears the
     * old markers only when the new response contains records.
     */
    public void reloadMap() {
        apiClient.fetch();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can only be requested before
        // content is set. It enables the title-bar spinner used by fetch and the map callbacks.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        setupLocation();
        prefs = getSharedPreferences("com.valdabex.NeedleTravel",MODE_PRIVATE);

        // The adapter receives prefs and this activity before setupMap asks it for the map
        // fragment.
        mAppSectionsPagerAdapter = new SwipeFragmentAdapter(getSupportFragmentManager());
        mAppSectionsPagerAdapter.prefs = prefs;
        mAppSectionsPagerAdapter.delegate = this;
        setupMap();
        apiClient = new NTAPIClient(this);

        // Runs the first search immediately, usually before a GPS fix exists, so this
        // location-based request has no device coordinates yet.
        apiClient.fetch();
    
        ActionBar actionBar = getActionBar();

        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Set up the ViewPager, attaching the adapter and setting up a listener
        // for when the user swipes between sections.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the corresponding tab.
                actionBar.setSelectedNavigationItem(position);
                mAppSectionsPagerAdapter.exitKeyboard();
                mAppSectionsPagerAdapter.getItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements the
            // TabListener interface, as the callback (listener) for when this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mAppSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
        // Starts on tab 1; onTabSelected moves the pager to the same page.
        actionBar.setSelectedNavigationItem(1);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Keeps the pager in step with tab taps, while onPageSelected does the reverse for swipes, so
     * the two stay aligned.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }
}
