// Stands in for the app's donor server, which cannot be had here: a small HTTP server that
// answers the app's "getcity" and "search" requests from the data in stubs/donors.json.
package donorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DonorServer {

    private final JSONObject data;
    private final HttpServer server;

    /** Listens on the port of url, the app's server address, and answers from the data file. */
    public DonorServer(String url, String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(url).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            JSONObject request = new JSONObject(field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "x-data"));
            String api = request.optString("api");
            if (api.equals("getcity"))
                body = cities(request.optString("name")).toString();
            else if (api.equals("search"))
                body = search(request).toString();
            else
                throw new IllegalArgumentException("unknown api: " + api);
        } catch (Exception e) {
            status = 400;
            body = "error: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray cities(String state) throws Exception {
        JSONArray names = data.getJSONObject("cities").optJSONArray(state);
        JSONArray result = new JSONArray();
        for (int i = 0; names != null && i < names.length(); i++)
            result.put(new JSONObject().put("city_name", names.getString(i)));
        return result;
    }

    private JSONArray search(JSONObject q) throws Exception {
        double lat = number(q.optString("lat")), lng = number(q.optString("lng"));
        double range = number(q.optString("range"));
        String src = q.optString("src"), state = q.optString("state"), city = q.optString("city");
        List<JSONObject> found = new ArrayList<>();
        JSONArray donors = data.getJSONArray("donors");
        for (int i = 0; i < donors.length(); i++) {
            JSONObject d = donors.getJSONObject(i);
            double distance = distance(lat, lng, d.getDouble("lat"), d.getDouble("lng"));
            if ((src.equals("20") || d.getString("bloodgroup").equals(src))
                    && d.getString("gender").equals(q.optString("gender"))
                    && (state.equals("Select State") || d.getString("state").equals(state))
                    && (city.equals("Select City") || d.getString("city").equals(city))
                    && !d.getString("id").equals(q.optString("id"))
                    && distance <= range) {
                JSONObject row = new JSONObject();
                for (String key : new String[]{"id", "email", "addressx", "name", "state", "city", "mobile",
                        "bloodgroup", "lastdate", "profilepic", "diseasedesc", "blooddonatebefore"})
                    row.put(key, d.getString(key));
                row.put("distance", BigDecimal.valueOf(distance).toPlainString());
                found.add(row);
            }
        }
        found.sort(Comparator.comparingDouble(r -> Double.parseDouble(r.optString("distance"))));
        return new JSONArray(found);
    }

    /** A blank or unreadable number counts as 0, as a database would read it. */
    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String field(String form, String name) throws Exception {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        throw new IllegalArgumentException("no field " + name);
    }
}
