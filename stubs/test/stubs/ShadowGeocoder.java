// Stand-in for the geocoding service behind Geocoder, which Robolectric does not answer: a shadow
// that finds an address by the first place of stubs/data/places.txt (a zip code, or a city with
// its state) that it names.
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<Address>();
        // A line matches when the asked name contains its first field, ignoring case, up to
        // maxResults in file order; Android's Geocoder asks a platform service instead.
        for (String line : Files.readAllLines(Paths.get("stubs/data/places.txt"))) {
            String[] place = line.split("\\|");
            if (found.size() < maxResults && locationName.toLowerCase(Locale.ROOT).contains(place[0].toLowerCase(Locale.ROOT))) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(Double.parseDouble(place[1]));
                address.setLongitude(Double.parseDouble(place[2]));
                found.add(address);
            }
        }
        return found;
    }
}
