/*
 * Answers the app's HTTPS calls and the Roads snapToRoads call from in-memory maps. `start` loads
 * the orders on offer from a JSON array file, keyed by orderId, and builds TLS from the
 * trust-store properties. `handle` reads the "data" query value or the body as JSON and logs the
 * host, path and payload. `route` then picks a handler by host plus path while holding the
 * instance lock. A null route gives 404, and a reply map with an "error" key or a thrown error
 * gives 400.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in backend (not the app's code): a small working replacement for the servers the app
 * talks to, which can't be had here: its own driver-api.example, driver-backend.example and
 * api.driver.example, and Google's Roads API at roads.googleapis.com. It listens on
 * 127.0.0.1:443; the JVM's hosts file (-Djdk.net.hosts.file) points those names here, and the
 * key store named by -Djavax.net.ssl.trustStore holds its certificate and is the app's trust
 * store too. Drivers, orders, tracked points, ratings and tokens live in memory; the orders on
 * offer come from a JSON file given at start.
 */
public final class StandInBackend {

    /** An order on offer and what happened to it. */
    public static final class Order {
        public final Map<String, Object> data;
        public String status = "open";
        public String driverPhone;
        public String completedBy;
        public final List<double[]> track = new ArrayList<>();
        public final Map<String, Object> recorded = new LinkedHashMap<>();

        Order(Map<String, Object> data) {
            this.data = data;
        }
    }

    public final Map<String, Map<String, Object>> drivers = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Each request's URL as a server's access log keeps it. */
    public final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

    private final String kioskPassword;
    private HttpsServer server;
    private ExecutorService executor;
    private int nextDriver = 1;

    private StandInBackend(String kioskPassword) {
        this.kioskPassword = kioskPassword;
    }

    @SuppressWarnings("unchecked")
    public static StandInBackend start(Path ordersFile, String kioskPassword) throws Exception {
        StandInBackend backend = new StandInBackend(kioskPassword);
        for (Object o : (List<Object>) plain(new JSONArray(new String(Files.readAllBytes(ordersFile), StandardCharsets.UTF_8)))) {
            Map<String, Object> order = (Map<String, Object>) o;
            backend.orders.put(String.valueOf(order.get("orderId")), new Order(order));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        backend.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        backend.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        backend.server.createContext("/", backend::handle);
        backend.executor = Executors.newCachedThreadPool();
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            urls.add(host + exchange.getRequestURI());
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            InputStream in = exchange.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) {
                sent.write(buf, 0, n);
            }
            String text = query.containsKey("data") ? query.get("data") : sent.toString("UTF-8").trim();
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Map<String, Object> data = (Map<String, Object>) plain(json);
            requests.add(host + path + " " + (query.containsKey("path") ? query.get("path") : json));
            Object reply;
            synchronized (this) {
                reply = route(host + path, data, query);
            }
            if (reply == null) {
                status = 404;
                reply = map("error", "no such endpoint");
            } else if (reply instanceof Map && ((Map<?, ?>) reply).containsKey("error")) {
                status = 400;
            }
            body = JSONObject.wrap(reply).toString();
        } catch (RuntimeException | JSONException e) {
            status = 400;
            body = new JSONObject(map("error", String.valueOf(e.getMessage()))).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String endpoint, Map<String, Object> in, Map<String, String> query) {
        switch (endpoint) {
            case "driver-api.example/api/driver/signup/": return signup(in);
            case "driver-api.example/api/driver/login/": return login(in);
            case "driver-backend.example/api/driver/kiosk/login/":
                return response(confirmation(kioskPassword.equals(str(in, "password"))));
            case "driver-api.example/api/driver/live/": return live(in);
            case "driver-backend.example/api/driver/gcm/order/confirm/": return confirm(in);
            case "driver-backend.example/api/driver/order/cancel/": return decline(in);
            case "driver-api.example/api/driver/cancel/order/": return cancel(in);
            case "driver-api.example/api/driver/reached/":
                return record(in, "reachedTime", "reachedTimeStamp");
            case "api.driver.example/api/driver/loading/": return record(in, "loadingTime");
            case "api.driver.example/api/driver/waiting/":
                return record(in, "waitingTime", "waitLatitude", "waitLongitude");
            case "api.driver.example/api/driver/unloading/": return record(in, "unLoadingTime");
            case "driver-api.example/api/driver/tracking/": return tracking(in);
            // Only the path parameter reaches this handler. The key the Roads API requires is
            // never read, so a request with a missing or wrong key still gets snapped points here.
            case "roads.googleapis.com/v1/snapToRoads": return snapToRoads(query.get("path"));
            case "driver-backend.example/api/driver/complete/": return complete(in);
            case "driver-backend.example/api/driver/complete/paid/": return paid(in);
            case "driver-backend.example/api/driver/customer/rating/bydriver/": return rating(in);
            case "driver-api.example/api/driver/total/trip/": return totalTrips(in);
            case "api.driver.example/api/driver/profile/update/": return updateProfile(in);
            case "driver-backend.example/api/driver/logout/":
                return response(confirmation(driverById(str(in, "driverId")) != null));
            case "driver-api.example/api/driver/gcm/register/":
                tokens.put(str(in, "driverId"), str(in, "token"));
                return response(confirmation(true));
            default: return null;
        }
    }

    private Object signup(Map<String, Object> in) {
        String phone = str(in, "phone");
        if (phone == null || drivers.containsKey(phone)) {
            return response(confirmation(false));
        }
        Map<String, Object> driver = new LinkedHashMap<>(in);
        driver.put("driverId", "DRV" + nextDriver++);
        drivers.put(phone, driver);
        Map<String, Object> reply = confirmation(true);
        reply.put("driverId", driver.get("driverId"));
        return response(reply);
    }

    private Object login(Map<String, Object> in) {
        Map<String, Object> driver = drivers.get(str(in, "phone"));
        if (driver == null || !driver.get("password").equals(str(in, "password"))) {
            return response(confirmation(false));
        }
        Map<String, Object> reply = confirmation(true);
        for (String key : new String[]{"driverId", "name", "driverLicense", "locality", "vehicleType", "email"}) {
            reply.put(key, driver.get(key));
        }
        return response(reply);
    }

    private Object live(Map<String, Object> in) {
        double lat = num(in.get("lat"));
        double lng = num(in.get("lng"));
        Order nearest = null;
        for (Order order : orders.values()) {
            if (order.status.equals("open") && (nearest == null
                    || km(lat, lng, start(order)) < km(lat, lng, start(nearest)))) {
                nearest = order;
            }
        }
        if (nearest == null) {
            return response(confirmation(false));
        }
        Map<String, Object> reply = confirmation(true);
        reply.put("orderData", Collections.singletonList(nearest.data));
        return response(reply);
    }

    private Object confirm(Map<String, Object> in) {
        Order order = orders.get(str(in, "orderId"));
        if (order == null || !order.status.equals("open")) {
            Map<String, Object> reply = confirmation(false);
            reply.put("response", order == null ? "unknown order" : "taken");
            return reply;
        }
        order.status = "assigned";
        order.driverPhone = str(in, "driverContact");
        Map<String, Object> reply = confirmation(true);
        reply.put("response", "assigned");
        return reply;
    }

    private Object decline(Map<String, Object> in) {
        Order order = orders.get(str(in, "orderId"));
        if (order == null) {
            return response(confirmation(false));
        }
        order.status = "declined";
        return response(confirmation(true));
    }

    private Object cancel(Map<String, Object> in) {
        Order order = orders.get(str(in, "orderId"));
        if (order == null || !order.status.equals("assigned")) {
            return map("message", "no assigned order " + str(in, "orderId"));
        }
        order.status = "cancelled";
        return map("response", "Order " + str(in, "orderId") + " has been cancelled");
    }

    private Object record(Map<String, Object> in, String... keys) {
        Order order = orders.get(str(in, "orderId"));
        if (order == null) {
            return response(confirmation(false));
        }
        for (String key : keys) {
            order.recorded.put(key, in.get(key));
        }
        return response(confirmation(true));
    }

    private Object tracking(Map<String, Object> in) {
        Order order = orders.get(str(in, "orderId"));
        if (order == null) {
            return response(confirmation(false));
        }
        Object points = in.get("trackingData");
        if (points instanceof List) {
            for (Object p : (List<?>) points) {
                Map<?, ?> point = (Map<?, ?>) p;
                order.track.add(new double[]{num(point.get("lat")), num(point.get("lng"))});
            }
        }
        return response(confirmation(true));
    }

    /** No road data here: each point stays where it is. */
    private Object snapToRoads(String path) {
        if (path == null || path.isEmpty()) {
            return map("error", map("code", 400, "message", "Invalid request. Missing the 'path' parameter."));
        }
        List<Object> snapped = new ArrayList<>();
        // No limit on the number of points is applied here, whereas the Roads API rejects more
        // than 100 points in one request.
        String[] points = path.split("\\|");
        for (int i = 0; i < points.length; i++) {
            String[] ll = points[i].split(",");
            // Each snapped point carries only location and originalIndex. The Roads API also
            // returns a placeId for each snapped point, which is absent here.
            snapped.add(map("location", map("latitude", Double.valueOf(ll[0]), "longitude", Double.valueOf(ll[1])),
                    "originalIndex", i));
        }
        return map("snappedPoints", snapped);
    }

    /** Distance is the tracked path's length; the fare scales with it, never below the estimate. */
    private Object complete(Map<String, Object> in) {
        Order order = orders.get(str(in, "orderId"));
        if (order == null) {
            return map("error", "unknown order");
        }
        double distance = 0;
        for (int i = 1; i < order.track.size(); i++) {
            distance += km(order.track.get(i - 1)[0], order.track.get(i - 1)[1], order.track.get(i));
        }
        double estimatedFare = num(order.data.get("estimatedFare"));
        double estimatedDistance = num(order.data.get("estimatedDistance"));
        double fare = estimatedDistance > 0 ? Math.max(estimatedFare, estimatedFare * distance / estimatedDistance) : estimatedFare;
        order.recorded.put("finalFare", round(fare));
        order.recorded.put("finalDistance", round(distance));
        return map("response", Collections.singletonList(
                map("finalFare", round(fare), "finalDistance", round(distance))));
    }

    private Object paid(Map<String, Object> in) {
        Order order = orders.get(str(in, "orderId"));
        if (order != null) {
            order.recorded.put("paymentStatus", in.get("paymentStatus"));
        }
        return map("datasets", confirmation(order != null));
    }

    private Object rating(Map<String, Object> in) {
        Order order = orders.get(str(in, "orderId"));
        if (order != null) {
            order.recorded.put("rating", in.get("rating"));
            order.status = "completed";
            order.completedBy = str(in, "driverId");
        }
        return map("datasets", confirmation(order != null));
    }

    private Object totalTrips(Map<String, Object> in) {
        int trips = 0;
        for (Order order : orders.values()) {
            if (order.status.equals("completed") && order.completedBy.equals(str(in, "driverId"))) {
                trips++;
            }
        }
        return map("datasets", Collections.singletonList(map("totalTrip", String.valueOf(trips))));
    }

    private Object updateProfile(Map<String, Object> in) {
        Map<String, Object> driver = drivers.get(str(in, "phone"));
        if (driver != null) {
            driver.put("name", in.get("name"));
            driver.put("password", in.get("password"));
            driver.put("driverLicense", in.get("driverLicense"));
            driver.put("locality", in.get("driverLocality"));
            driver.put("email", in.get("email"));
            driver.put("vehicleType", in.get("vehicleType"));
        }
        return response(confirmation(driver != null));
    }

    private Map<String, Object> driverById(String driverId) {
        for (Map<String, Object> driver : drivers.values()) {
            if (driver.get("driverId").equals(driverId)) {
                return driver;
            }
        }
        return null;
    }

    private static double[] start(Order order) {
        return new double[]{num(order.data.get("startLatitude")), num(order.data.get("startLongitude"))};
    }

    /** Great-circle distance in km. */
    private static double km(double lat, double lng, double[] to) {
        double dLat = Math.toRadians(to[0] - lat);
        double dLng = Math.toRadians(to[1] - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static double num(Object v) {
        return Double.parseDouble(String.valueOf(v));
    }

    private static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static Map<String, Object> confirmation(boolean yes) {
        return map("confirmation", yes ? 1 : 0);
    }

    private static Map<String, Object> response(Object value) {
        return map("response", value);
    }

    /** JSON as maps and lists, the form in which the endpoints above keep and read it. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
