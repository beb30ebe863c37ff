/*
 * Holds one shop parsed from a search result and handles what happens around it. It geocodes the
 * postal address when the result had no coordinates, places itself on the map afterwards, and
 * offers a choice of details or directions when its info window is tapped. The delegate must be
 * the MainActivity, since geocoding and the dialog both call back into it.
 */
package com.valdabex.NeedleTravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Locale;

public class NTMarker {

    /**
     * Asks the platform geocoder for at most one match. Returns null when nothing matches or the
     * lookup throws.
     */
    public static Address searchLocationByName(Context ctx,String locationName) {
        Geocoder geoCoder = new Geocoder(ctx, Locale.getDefault());
        Address ad = null;
        try {
            List<Address> addresses = geoCoder.getFromLocationName(locationName, 1);
            for (Address address : addresses) {
                ad = address;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ad;
    }

    public String name;
    public String address;
    public String city;
    public String state;
    public String zip;
    public Boolean featured;
    public String id;
    public Float lat;
    public Float lng;
    /**
     * Set by MainActivity.placeMarker; the info-window lookup matches taps against it.
     */
    public Marker placed;
    public Activity delegate;

    /**
     * True once the coordinates are being resolved by geocoding. fetch uses it to leave the marker
     * out of the initial placement and the bounds.
     */
    public Boolean promised = false;

    public void promise(Activity del) {
        promised = true;
        geolocate();
    }

    public void geolocate() {
        final NTMarker marker = this;
        Thread loadThread = new Thread(new Runnable() {
            public void run() {
                // Queries the composed address, such as "12 Main St Boise, ID 83702". It runs off
                // the UI thread because the geocoder lookup blocks.
                Address lhit = searchLocationByName(delegate.getBaseContext(),address + " " + city + ", " + state + " " + zip);
                // When there is no match, the marker keeps null coordinates and is never placed.
                if (lhit != null) {
                    lat = (float) lhit.getLatitude();
                    lng = (float) lhit.getLongitude();
                    ((MainActivity) delegate).placeMarker(marker);
                }
            }
        });
        loadThread.start();
    }

    public void showDetails() {
        String link = "http://www.needletravel.com/mobile/shop.htm?id="+id;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));

        AlertDialog.Builder builder = new AlertDialog.Builder(delegate);
        builder.setItems(new CharSequence[] {"View details","Get directions"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0, "View details", opens the shop page for this id; item 1 opens
                    // directions to the marker's coordinates.
                    if (which == 0) {
                        delegate.runOnUiThread(new Runnable() {
                            public void run() {
                                delegate.startActivity(i);
                            }        
                        });
                    } else {
                        String uri = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                        final Intent directions = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri));
                        delegate.runOnUiThread(new Runnable() {
                            public void run() {
                                delegate.startActivity(directions);
                            }        
                        });
                    }
                }
        })
            .setTitle("What would you like to do?");
            delegate.runOnUiThread(new Runnable() {
                public void run() {
                    builder.create();
                    builder.show();
                }        
            });
    }
}
