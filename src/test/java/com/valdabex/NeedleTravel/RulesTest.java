/*
 * Checks rules behind the app's jobs: an incomplete record in a reply, a search with no shops, a
 * shop the geocoder can't place, how a place search URL is built, and how the radius spinner maps
 * to miles. It reuses JobsTest's launch and settle, so each test starts on a freshly launched
 * activity with Site running and an empty request log.
 */
package com.valdabex.NeedleTravel;

import static com.valdabex.NeedleTravel.JobsTest.fix;
import static com.valdabex.NeedleTravel.JobsTest.launch;
import static com.valdabex.NeedleTravel.JobsTest.marker;
import static com.valdabex.NeedleTravel.JobsTest.settle;
import static com.valdabex.NeedleTravel.JobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

/** The rules that the jobs rest on, where the jobs' own tests don't reach them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = launch();
    }

    /**
     * The first record ends at end; with only a name and city and must be dropped. The second must
     * still be placed, and its details page must use the id 55 read from its html.
     */
    @Test
    public void aRecordWithTooFewFieldsIsDroppedAndTheOthersStillWork() throws Exception {
        final String answer = "marker_record.name = \"Half a shop\";\nmarker_record.city = \"Nowhere\";\nend;\n"
                + "marker_record.name = \"Whole shop\";\nmarker_record.address = \"1 Elm St\";\nmarker_record.city = \"Salem\";\n"
                + "marker_record.state = \"OR\";\nmarker_record.zip = \"97301\";\nmarker_record.featured = false;\n"
                + "marker_record.html = \"<div id=55\\\"></div>\";\nmarker_record.lat = \"44.94\";\nmarker_record.lng = \"-123.03\";\nend;\n";
        // With GET overridden, reloadMap parses this fixed answer without asking Site.
        activity.apiClient = new NTAPIClient(activity) {
            @Override
            public String GET(String url) {
                return answer;
            }
        };
        activity.reloadMap();
        settle();
        GoogleMap map = activity.getMap();
        assertEquals(List.of("Whole shop"), titles(map));
        map.infoWindowClickListener.onInfoWindowClick(marker(map, "Whole shop"));
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals("http://www.needletravel.com/mobile/shop.htm?id=55", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * A fix at 0,0 finds no shop: no markers, and the last camera move must be a plain zoom to
     * level 2 with no bounds.
     */
    @Test
    public void noShopShowsTheWorld() throws Exception {
        fix(activity, 0, 0);
        GoogleMap map = activity.getMap();
        assertTrue(map.markers.isEmpty());
        assertNull(map.camera.bounds);
        assertEquals(2f, map.camera.zoom, 0);
    }

    /**
     * The zip 80466 is sent, but the shop the search finds can't be placed by the geocoder, so no
     * marker is added and the camera falls back to zoom 2.
     */
    @Test
    public void aShopTheGeocoderCannotFindStaysOffTheMap() throws Exception {
        ((TextView) activity.findViewById(R.id.EditZip)).setText("80466");
        activity.findViewById(R.id.ButtonSearch).performClick();
        settle();
        assertTrue(JobsTest.lastRequest().contains("&shop_zip=80466"));
        assertTrue(activity.getMap().markers.isEmpty());
        assertEquals(2f, activity.getMap().camera.zoom, 0);
    }

    /**
     * formURL is called with an empty first argument, all products false and a radius of 25.
     * Spaces must become + and no shop_mdse parameter is added, giving exactly this URL.
     */
    @Test
    public void aPlaceIsAskedWithPlusForSpacesAndNoProductsWhenNoneIsChecked() {
        HashMap<String, Boolean> none = new HashMap<String, Boolean>();
        for (String product : activity.apiClient.products) {
            none.put(product, false);
        }
        assertEquals("http://www.needletravel.com/mapscript.htm?cmd=Search&dist=25&shop_city=Salt+Lake+City&shop_state=UT&shop_zip=84101",
                activity.apiClient.formURL("", "Salt Lake City", "UT", "84101", 25, none));
    }

    /**
     * Spinner positions 0, 1 and 2 must read back as 10, 25 and 100 through getRadius, and
     * setRadius must select the entry shown as "N miles".
     */
    @Test
    public void theRadiusSpinnerReadsAndShowsEachDistance() {
        activity.mViewPager.setCurrentItem(2);
        SettingsFragment settings = activity.mAppSectionsPagerAdapter.mSettingsFrag;
        Spinner radius = (Spinner) activity.findViewById(R.id.radius);
        int[] miles = {10, 25, 100};
        for (int i = 0; i < 3; i++) {
            radius.setSelection(i);
            assertEquals(miles[i], settings.getRadius());
        }
        settings.setRadius(10);
        assertEquals("10 miles", radius.getSelectedItem());
        settings.setRadius(100);
        assertEquals("100 miles", radius.getSelectedItem());
    }
}
