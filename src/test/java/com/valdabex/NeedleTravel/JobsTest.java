/*
 * Drives MainActivity end to end under Robolectric. Each test launches the activity against the
 * local Site server, feeds it GPS fixes, sets text and clicks views, then checks four things: the
 * HTTP requests the app sent, the markers on the map, the dialogs and started intents, and the
 * sponsor web page. The static helpers launch, fix, settle, titles, marker and lastRequest are
 * shared with RulesTest and Launch. Steps that start app work are followed by settle, which waits
 * for the app's threads and rethrows their crashes, so assertions read settled state.
 */
package com.valdabex.NeedleTravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.Site;

/** One test a job of the app, started as Robolectric starts MainActivity, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Set afresh by start before every test, so no test sees another's activity.
     */
    MainActivity activity;

    /** What the app's threads threw: on a device each would close the app. */
    static final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

    /** Runs the main looper until no thread that the app started is left; fails if one crashed. */
    static void settle() throws InterruptedException {
        // Idling runs what was posted to the main thread, which may start more threads; the 10 ms
        // sleep gives running threads time to finish before the check.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-")));
        // One last idle runs whatever the finished threads posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        if (!crashes.isEmpty()) {
            // Only the first crash becomes the cause; launch clears the list for each test.
            throw new AssertionError("a thread of the app crashed", crashes.get(0));
        }
    }

    /**
     * Starts Site, which does nothing if it already runs, then catches crashes and builds
     * MainActivity through setup, which creates, starts and resumes it. It then waits for the
     * startup work and clears the request log, so each test sees only the requests it caused.
     */
    static MainActivity launch() throws Exception {
        Site.start();
        crashes.clear();
        // Installed before the activity is built, so threads started during setup are caught too.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Site.requests.clear();
        return activity;
    }

    /**
     * Delivers one GPS location through the shadow LocationManager to its registered listeners,
     * the activity among them, then waits for the work it starts.
     */
    static void fix(MainActivity activity, double lat, double lng) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(activity.locationManager).simulateLocation(location);
        settle();
    }

    /**
     * Titles in the order the markers were added, so tests can compare them with an expected shop
     * order.
     */
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.markers) {
            titles.add(marker.options.title);
        }
        return titles;
    }

    /**
     * Returns the first marker with exactly this title; a missing one throws with its name, so the
     * test fails there rather than with a null later.
     */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.markers) {
            if (marker.options.title.equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * Throws IndexOutOfBoundsException if no request came since launch cleared the log.
     */
    static String lastRequest() {
        return Site.requests.get(Site.requests.size() - 1);
    }

    /**
     * Clicks and then settles, so whatever the click starts has finished before the next
     * assertion.
     */
    void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * No settle here: the text only matters once a later click reads it.
     */
    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Before
    public void start() throws Exception {
        activity = launch();
    }

    /**
     * Checks the tab titles and order, and that Map (index 1) is selected on both the bar and the
     * pager at launch. A second activity is then paused and resumed to show that GPS updates are
     * only registered while the activity is resumed.
     */
    @Test
    public void launchShowsFourTabsOnTheMapAndAsksForGps() {
        ActionBar bar = activity.getActionBar();
        assertEquals(4, bar.getTabCount());
        String[] titles = {"Location", "Map", "Settings", "Sponsors"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText());
        }
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertEquals(1, activity.mViewPager.getCurrentItem());
        assertTrue(shadowOf(activity.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
        ActivityController<MainActivity> paused = Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertFalse(shadowOf(paused.get().locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(paused.get()));
        paused.resume();
        assertTrue(shadowOf(paused.get().locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(paused.get()));
    }

    /**
     * Selecting tab 2 moves the pager to page 2, and moving the pager to 0 selects tab 0, so tab
     * and page stay in step in both directions.
     */
    @Test
    public void tabAndPageFollowEachOther() {
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, activity.mViewPager.getCurrentItem());
        activity.mViewPager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    /**
     * A first fix at 39.80,-89.64 must send a nearby search with dist=100 and the fix's
     * coordinates, put both shops on the map with different icons, and move the camera to a region
     * holding them.
     */
    @Test
    public void firstFixPlacesTheShopsNearby() throws Exception {
        fix(activity, 39.80, -89.64);
        // %5B%5D is the URL encoding of [], so the products go out as the list parameter
        // shop_mdse[] that Site reads; Yarn must be the first product.
        assertTrue(lastRequest(), lastRequest().startsWith("/mapscript.htm?cmd=Search&dist=100&my_loc=1&get_loc=1&my_lat=39.8&my_lng=-89.64&shop_mdse%5B%5D=Yarn&"));
        GoogleMap map = activity.getMap();
        assertEquals(List.of("Prairie Yarn Co", "Capitol Quilts"), titles(map));
        assertEquals(R.drawable.pin, marker(map, "Prairie Yarn Co").options.icon.resourceId);
        assertEquals(R.drawable.dot, marker(map, "Capitol Quilts").options.icon.resourceId);
        // The region must span at least 39.799 to 39.801 in latitude and -89.65 to -89.644 in
        // longitude, which takes in the fix and the shop at 39.799,-89.644 that the directions
        // link below points to.
        LatLngBounds region = map.camera.bounds;
        assertTrue(region.southwest.latitude < 39.799 && region.northeast.latitude > 39.801);
        assertTrue(region.southwest.longitude < -89.65 && region.northeast.longitude > -89.644);
    }

    @Test
    public void shopWithoutCoordinatesIsPlacedByItsAddress() throws Exception {
        // A zip search that returns Lincoln Stitchery; its marker position is checked to within
        // 1e-4 degrees of the point that the address lookup gives.
        type(R.id.EditZip, "62704");
        click(R.id.ButtonSearch);
        Marker placed = marker(activity.getMap(), "Lincoln Stitchery");
        assertEquals(39.7735, placed.options.position.latitude, 1e-4);
        assertEquals(-89.6813, placed.options.position.longitude, 1e-4);
    }

    /**
     * Opens Prairie Yarn Co's dialog twice and picks item 0, then item 1. Item 0 must open the
     * shop page for id 101 and item 1 must open map directions to the shop's coordinates, both as
     * ACTION_VIEW intents.
     */
    @Test
    public void shopDetailsOffersItsPageAndDirections() throws Exception {
        fix(activity, 39.80, -89.64);
        GoogleMap map = activity.getMap();
        String[] expected = {"http://www.needletravel.com/mobile/shop.htm?id=101", "http://maps.google.com/maps?daddr=39.799,-89.644"};
        for (int item = 0; item < 2; item++) {
            // Called directly, since the map in this build draws no info window to tap.
            map.infoWindowClickListener.onInfoWindowClick(marker(map, "Prairie Yarn Co"));
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("What would you like to do?", shadowOf(dialog).getTitle());
            assertEquals("View details", shadowOf(dialog).getItems()[0]);
            shadowOf(dialog).clickOnItem(item);
            settle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(expected[item], intent.getDataString());
        }
    }

    /**
     * A place search from the Location page must send city and state without my_loc, show the two
     * Chicago shops and go back to the Map page.
     */
    @Test
    public void searchingAPlaceShowsItsShopsOnTheMap() throws Exception {
        activity.mViewPager.setCurrentItem(0);
        type(R.id.EditCity, "Chicago");
        type(R.id.EditState, "IL");
        click(R.id.ButtonSearch);
        assertTrue(lastRequest(), lastRequest().startsWith("/mapscript.htm?cmd=Search&dist=100&shop_city=Chicago&shop_state=IL&shop_mdse"));
        assertEquals(List.of("Lakeside Loom", "Windy City Needlepoint"), titles(activity.getMap()));
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    /**
     * Fixes in Chicago, searches Springfield, then presses My Location. The city field must be
     * emptied, the request must use the fix, and apiClient.markers must hold exactly the two new
     * shops, so the Springfield results are not kept.
     */
    @Test
    public void myLocationClearsThePlaceAndSearchesAroundTheFix() throws Exception {
        fix(activity, 41.89, -87.62);
        activity.mViewPager.setCurrentItem(0);
        type(R.id.EditCity, "Springfield");
        click(R.id.ButtonSearch);
        // The Springfield search switched to the Map page, so the Location page is shown again
        // before pressing My Location.
        activity.mViewPager.setCurrentItem(0);
        click(R.id.ButtonMyLocation);
        assertEquals("", ((TextView) activity.findViewById(R.id.EditCity)).getText().toString());
        assertTrue(lastRequest(), lastRequest().contains("&my_loc=1&get_loc=1&my_lat=41.89&my_lng=-87.62"));
        assertEquals(List.of("Lakeside Loom", "Windy City Needlepoint"), titles(activity.getMap()));
        assertEquals(2, activity.apiClient.markers.size());
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    /**
     * With only quilting left checked and the radius spinner on its first entry, Save must search
     * with dist=10 and show only Capitol Quilts. It must then return to the Map page with the
     * settings kept as set.
     */
    @Test
    public void settingsChooseTheRadiusAndProducts() throws Exception {
        fix(activity, 39.80, -89.64);
        activity.mViewPager.setCurrentItem(2);
        int[] unchecked = {R.id.yarnCheck, R.id.needlepointCheck, R.id.spinningCheck, R.id.weavingCheck, R.id.crossStitchCheck, R.id.embroideryCheck};
        for (int id : unchecked) {
            ((CheckBox) activity.findViewById(id)).setChecked(false);
        }
        ((Spinner) activity.findViewById(R.id.radius)).setSelection(0);
        click(R.id.ButtonSave);
        // matches needs the whole string to fit, so the request must end with the Quilting
        // product; .* spans the location parameters between.
        assertTrue(lastRequest(), lastRequest().matches("/mapscript.htm\\?cmd=Search&dist=10&my_loc=1.*&shop_mdse%5B%5D=Quilting"));
        assertEquals(List.of("Capitol Quilts"), titles(activity.getMap()));
        assertEquals(1, activity.mViewPager.getCurrentItem());
        assertTrue(((CheckBox) activity.findViewById(R.id.quiltingCheck)).isChecked());
        assertEquals("10 miles", ((Spinner) activity.findViewById(R.id.radius)).getSelectedItem());
    }

    @Test
    public void searchWithoutAFixSaysLocationIsUnavailable() throws Exception {
        // Proves no dialog was left from launch, so the one checked below comes from the click.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.mViewPager.setCurrentItem(0);
        click(R.id.ButtonMyLocation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location data unavailable.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
    }

    /**
     * The sponsor page as last given to the WebView through loadDataWithBaseURL; a page loaded
     * another way would not show here.
     */
    String page() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The Sponsors tab must load Site's home page and turn each javascript:showAd('id') link into
     * a /vendor_ad.htm?id= link, one per line. After Site is stopped, reloading the body must
     * still leave the sponsors listed.
     */
    @Test
    public void sponsorsTabListsTheSponsors() throws Exception {
        activity.getActionBar().setSelectedNavigationItem(3);
        settle();
        assertTrue(page(), page().contains("<a href=\"/vendor_ad.htm?id=7\">Woolly Wonders</a>\n<a href=\"/vendor_ad.htm?id=12\">Thread and Thimble</a>"));
        Site.stop();
        activity.mAppSectionsPagerAdapter.mSponsorsFragment.loadBody();
        settle();
        Site.start();
        assertTrue(page(), page().contains("Woolly Wonders"));
    }

    /**
     * Calls the WebView's client directly to follow links. An ad page is fetched and shown with a
     * View Sponsor Website link before the image, and the sponsor's own site is opened by intent.
     * SHOW_ALL and ButtonGotoList both bring back the saved list, and the button is hidden on it.
     * An unknown sponsor, which Site answers with 404, leaves the list shown.
     */
    @Test
    public void aSponsorShowsItsAdAndLeadsBack() throws Exception {
        activity.getActionBar().setSelectedNavigationItem(3);
        settle();
        WebView web = (WebView) activity.findViewById(R.id.webView);
        // Saved so the returns to the list can be checked against this exact page.
        String list = page();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.craftmap.example/vendor_ad.htm?id=7");
        settle();
        assertTrue(page(), page().contains("<a href=\"http://woolly.example/\" id=\"site\">View Sponsor Website</a><img src=\"http://www.craftmap.example/ads/7.png\">"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://woolly.example/");
        assertEquals("http://woolly.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.needletravel.com/SHOW_ALL");
        assertEquals(list, page());
        assertEquals(View.GONE, activity.findViewById(R.id.ButtonGotoList).getVisibility());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.craftmap.example/vendor_ad.htm?id=12");
        settle();
        assertTrue(page(), page().contains("http://thimble.example/shop"));
        activity.findViewById(R.id.ButtonGotoList).performClick();
        assertEquals(list, page());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.craftmap.example/vendor_ad.htm?id=99");
        settle();
        assertEquals(list, page());
    }
}
