// Stand-in for the site the app reads (www.needletravel.com, craftmap.example), which can't be had
// here: an HTTP server on 127.0.0.1:80 that answers the shop search from stubs/data/shops.txt and
// the sponsor pages from stubs/data/sponsors.txt. stubs/data/hosts points the site's names at it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Site {
    /** The path and query of each request, in the order they came. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", Site::answer);
            server.start();
        }
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, List<String>> params = parameters(query);
        String page = path.equals("/mapscript.htm") ? search(params)
                : path.equals("/") ? sponsorList()
                : path.equals("/vendor_ad.htm") ? sponsorAd(first(params, "id"))
                : null;
        byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parameters(String query) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<String>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get("stubs/data", file))) {
            rows.add(line.split("\\|", -1));
        }
        return rows;
    }

    /** The shops of a place, or within dist miles of my_lat/my_lng, that sell one of the asked products. */
    private static String search(Map<String, List<String>> params) throws IOException {
        List<String> products = params.getOrDefault("shop_mdse[]", Collections.<String>emptyList());
        boolean near = "1".equals(first(params, "my_loc"));
        StringBuilder page = new StringBuilder();
        for (String[] shop : rows("shops.txt")) {
            if (!products.isEmpty() && Collections.disjoint(products, Arrays.asList(shop[9].split(",")))) {
                continue;
            }
            if (near ? !within(params, shop) : !matches(params, "shop_city", shop[2])
                    || !matches(params, "shop_state", shop[3]) || !matches(params, "shop_zip", shop[4])) {
                continue;
            }
            page.append("marker_record.name = \"").append(shop[0]).append("\";\n")
                .append("marker_record.address = \"").append(shop[1]).append("\";\n")
                .append("marker_record.city = \"").append(shop[2]).append("\";\n")
                .append("marker_record.state = \"").append(shop[3]).append("\";\n")
                .append("marker_record.zip = \"").append(shop[4]).append("\";\n")
                .append("marker_record.featured = ").append(shop[5]).append(";\n")
                .append("marker_record.html = \"<div class=\\\"shop\\\" id=").append(shop[6]).append("\\\"></div>\";\n")
                .append("marker_record.lat = \"").append(shop[7]).append("\";\n")
                .append("marker_record.lng = \"").append(shop[8]).append("\";\n")
                .append("markers.push(marker_record);\n");
        }
        return page.toString();
    }

    private static boolean matches(Map<String, List<String>> params, String key, String value) {
        String asked = first(params, key);
        return asked == null || asked.trim().equalsIgnoreCase(value);
    }

    private static boolean within(Map<String, List<String>> params, String[] shop) {
        try {
            double lat1 = Math.toRadians(Double.parseDouble(first(params, "my_lat")));
            double lng1 = Math.toRadians(Double.parseDouble(first(params, "my_lng")));
            double lat2 = Math.toRadians(Double.parseDouble(shop[7]));
            double lng2 = Math.toRadians(Double.parseDouble(shop[8]));
            double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
            return 2 * 3958.8 * Math.asin(Math.sqrt(a)) <= Double.parseDouble(first(params, "dist"));
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /** The home page, with a line a sponsor in its right_side cell. */
    private static String sponsorList() throws IOException {
        StringBuilder page = new StringBuilder("<html><body><table><tr>\n<td id=\"left_side\">Craft map</td>\n<td id=\"right_side\">\n");
        for (String[] sponsor : rows("sponsors.txt")) {
            page.append("<a href=\"javascript:showAd('").append(sponsor[0]).append("')\">").append(sponsor[1]).append("</a><br>\n");
        }
        return page.append("Thank you all, we couldn't do it without you.\n</td>\n</tr></table></body></html>\n").toString();
    }

    /** A sponsor's ad page: its fourth line links the sponsor's website around the ad image. */
    private static String sponsorAd(String id) throws IOException {
        for (String[] sponsor : rows("sponsors.txt")) {
            if (sponsor[0].equals(id)) {
                return "<html>\n<head><title>" + sponsor[1] + "</title></head>\n<body>\n<a href=\"" + sponsor[2]
                        + "\" target=\"_blank\"><img src=\"" + sponsor[3] + "\"></a>\n</body></html>\n";
            }
        }
        return null;
    }
}
