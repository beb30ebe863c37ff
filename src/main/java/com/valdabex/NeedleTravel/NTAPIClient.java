/*
 * Runs store searches. fetch reads the activity's stored search values and product toggles, and
 * formURL turns them into a query. A worker thread then downloads the response, cuts it into
 * per-shop record blocks, parses each block into an NTMarker and reports the results back to the
 * activity. Markers with coordinates are placed at once and define the camera region; markers
 * without coordinates are geocoded later by NTMarker itself. The markers list is shared with the
 * activity's info-window handler on the UI thread, so it is a copy-on-write list that can be
 * cleared and filled here while being iterated there.
 */
package com.valdabex.NeedleTravel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NTAPIClient {
    public MainActivity delegate;
    public NTAPIClient(MainActivity del) {
        delegate = del;
    }

    /**
     * Blocks until the request finishes. Returns the body only for status 200, and null for any
     * other status or any exception, so callers must handle null. A fresh client is created and
     * shut down on every call.
     */
    public String GET(String url){
        String result = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(new HttpGet(url));           
    
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                // Decodes the bytes with the platform default charset.
                result = out.toString();
            }
        } catch (Exception e) { e.printStackTrace(); }             
        httpclient.getConnectionManager().shutdown();
        return result;
    }

    /**
     * The last coordinates used in a location-based search, reused when the activity has no fix.
     */
    public Float lat,lng;
    String[] products = {"Yarn","Quilting","Needlepoint","Spinning","Weaving","Cross-Stitch","Embroidery"};

    /**
     * Groups consecutive lines containing "marker_record." into one block per shop; a line without
     * that text closes the current block. Null input gives an empty list.
     */
    private ArrayList<String> getChunks(String data) {
        ArrayList<String> chunks = new ArrayList<String>();
        if (data == null) {
            return chunks;
        }
        Boolean reading = false;
        String working = "";
        String[] lines = data.split("\n");
        for (String line : lines) {
            if (line.contains("marker_record.")) {
                reading = true;
                working = working + line + "\n";
            } else {
                if (reading && !working.equals("")) {
                    chunks.add(working);
                    working = "";
                }
            }
        }
        return chunks;
    }

    public List<NTMarker> markers = new CopyOnWriteArrayList<NTMarker>();

    /**
     * For each line, takes the text after " =" and an optional space. A div fragment yields the
     * text after id= up to the first backslash, and a quoted value yields what lies between the
     * first two quotes. Anything else is kept with semicolons removed, so "x.lat = 42.5;" gives
     * "42.5".
     */
    private NTMarker parse(String data) {
        NTMarker marker = new NTMarker();
        marker.delegate = delegate;
        String[] lines = data.split("\n");
        ArrayList<String> clean = new ArrayList<String>();
        for (String line : lines) {
            String chunk = line.split(" = ?")[1];
            if (chunk.contains("<div")) {
                clean.add(chunk.split("id=")[1].split("\\\\")[0]);
            } else {
                if (chunk.contains("\"")) {
                    clean.add(chunk.split("\"")[1]);
                } else {
                    clean.add(chunk.replaceAll(";",""));
                }
            }
        }
        // name, address, city, state, zip, featured, id, lat, lng
        if (clean.size() < 9) {
            // There are too few values to fill every field; fetch skips null markers.
            return null;
        }
        marker.name = clean.get(0);
        marker.address = clean.get(1);
        marker.city = clean.get(2);
        marker.state = clean.get(3);
        marker.zip = clean.get(4);
        marker.featured = clean.get(5).equals("true");
        marker.id = clean.get(6);
        // An empty value leaves the coordinate null instead of failing in Float parsing.
        marker.lat = clean.get(7).equals("")?null:new Float(clean.get(7));
        marker.lng = clean.get(8).equals("")?null:new Float(clean.get(8));
        // Missing coordinates switch the marker to geocoding on its own thread. fetch then neither
        // places it nor uses it for the bounds.
        if (marker.lat == null || marker.lng == null) {
            marker.promise(delegate);
        }
        return marker;
    }

    /**
     * Only non-empty name, city, state and zip are sent, each URL-encoded. For city "Boise",
     * radius 50 and only Yarn and Weaving enabled, the result ends
     * "&dist=50&shop_city=Boise&shop_mdse%5B%5D=Yarn&shop_mdse%5B%5D=Weaving".
     */
    public String formURL(String name,String city,String state,String zip,Integer radius,HashMap<String,Boolean> prod) {
        String url = "http://www.needletravel.com/mapscript.htm?cmd=Search";
        String dist = "dist=" + radius.toString();
        String space = name + city + state + zip;
        String middle = "";
        middle = middle + (name.equals("") ? "" : "&shop_name=" + URLEncoder.encode(name));
        middle = middle + (city.equals("") ? "" : "&shop_city=" + URLEncoder.encode(city));
        middle = middle + (state.equals("") ? "" : "&shop_state=" + URLEncoder.encode(state));
        middle = middle + (zip.equals("") ? "" : "&shop_zip=" + URLEncoder.encode(zip));
        // With no text criteria the search is centred on the device. If there is no fix, it falls
        // back to the coordinates from the previous location-based search.
        if (space.equals("")) {
            Float lat = delegate.getLat();
            Float lng = delegate.getLng();
            if (lat == null) {
                lat = this.lat;
            }
            this.lat = lat;
            if (lng == null) {
                lng = this.lng;
            }
            this.lng = lng;
            middle = middle + "&my_loc=1&get_loc=1&my_lat=" + this.lat + "&my_lng=" + this.lng;
        }
        String prods = "";
        if (prod != null) {
            Boolean did = false;
            // Iterates the fixed product order, so enabled products always appear in that order.
            // prod must hold every product name, as readProductSettings ensures, because a missing
            // key would fail when unboxed.
            for (String product : products) {
                if (prod.get(product)) {
                    prods = prods + (did?"&":"") + "shop_mdse%5B%5D=" + product;
                    did = true;
                }
            }
        }
        return url + "&" + dist + middle + (prods.equals("")?"":"&" + prods);
    }

    private HashMap<String,Boolean> readProductSettings() {
        HashMap<String,Boolean> prefs = new HashMap<String,Boolean>();
        for (String product : products) {
            // Products that were never toggled count as enabled.
            prefs.put(product,delegate.getBoolean(product, true));
        }
        return prefs;
    }

    Boolean initially_loaded = false;

    public void fetch() {
        // setRegion or showWorld turns this spinner off once the worker finishes.
        delegate.setProgressBarIndeterminateVisibility(true);
        Log.e("city",delegate.getString("city", ""));
        // The URL is built on the calling thread, so the stored values and getLat's unavailability
        // report are read before the worker starts.
        final String url = formURL("",delegate.getString("city", ""),delegate.getString("state", ""),delegate.getString("zip", ""),delegate.getInteger("radius", 100),readProductSettings());
        Thread fetchThread = new Thread(new Runnable() {
            public void run() {
                String resp = GET(url);
                ArrayList<String> chunks = getChunks(resp);
                if (chunks.size() > 0) {
                    // These sentinels lie outside the valid coordinate ranges, so the first real
                    // coordinate replaces each of them.
                    float maxlng = -200, maxlat = -200, minlng = 200, minlat = 200;
                    delegate.clearMarkers();
                    markers.clear();
                    for (String chunk : chunks) {
                        NTMarker marker = parse(chunk);
                        if (marker != null) {
                            markers.add(marker);
                        }
                        if (marker != null && !marker.promised) {
                            if (marker.lat > maxlat) { maxlat = marker.lat; }
                            if (marker.lng > maxlng) { maxlng = marker.lng; }
                            if (marker.lat < minlat) { minlat = marker.lat; }
                            if (marker.lng < minlng) { minlng = marker.lng; }
                            delegate.placeMarker(marker);
                        }
                    }
                    // Pad the region, widening it further when the markers are close together.
                    float minSpan = 0.1f;
                    float bumplat = 0.05f;
                    float bumplng = 0.05f;
                    // For a span under 0.1 the pad is 0.1 plus the span; otherwise it is 0.05. One
                    // marker at lat 40 gives span 0 and bounds of 39.95 to 40.05, while a span of
                    // 0.04 grows to 0.18.
                    if (maxlat - minlat < minSpan) {
                        bumplat = minSpan - minlat + maxlat;
                    }
                    maxlat += bumplat/2f;
                    minlat -= bumplat/2f;
                    if (maxlng - minlng < minSpan) {
                        bumplng = minSpan - minlng + maxlng;
                    }
                    maxlng += bumplng/2f;
                    minlng -= bumplng/2f;
                    // This happens only when no marker had coordinates. The sentinels give a span
                    // of -400 and a pad of -399.9, which leaves minlat at 399.95, above maxlat at
                    // -399.95, so the world view is shown.
                    if (minlat > maxlat) {
                        delegate.showWorld();
                    } else {
                        delegate.setRegion(minlat,minlng,maxlat,maxlng);
                    }
                } else {
                    // There was no response or no records: the old markers stay and the world view
                    // is shown.
                    delegate.showWorld();
                }
            }
        });
        fetchThread.start();
    }
}
