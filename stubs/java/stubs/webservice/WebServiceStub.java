// Stand-in for the app's web service: a small in-memory HTTP server answering the /api/v1/ calls
// the app makes (users and sessions, places and ratings, favourites, events, notifications).
// State is seeded from /stubs/seed.json on the class path, a fresh copy for every server started.
package stubs.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebServiceStub {

    /** One received request: path is relative to /api/v1/, params merge query string and form body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> params;
        public final String authorization;

        Request(String method, String path, Map<String, List<String>> params, String authorization) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    static class User {
        int id;
        String email, password, name, surname, city, cityId, fbid, googleid, photo;
        Boolean promotion;
        Set<Integer> favourites = new LinkedHashSet<>();
        Set<String> tokens = new LinkedHashSet<>();
        String notificationsReadOn;
    }

    static class Rating {
        int id, userId;
        Integer oral, written, virtual;
        String text, photo, createdOn;
    }

    static class Place {
        int id;
        String placeId, name, address, postalCode, city, types, photo, icon;
        double latitude, longitude;
        boolean permanentlyClosed;
        List<Rating> ratings = new ArrayList<>();
    }

    static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final String PREFIX = "/api/v1/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> log = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Place> places = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> photos = new HashMap<>();
    private int nextUserId = 1, nextRatingId = 1, photoCounter = 1;

    private WebServiceStub(int port) throws IOException {
        loadSeed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "web-service-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WebServiceStub start(int port) {
        try {
            return new WebServiceStub(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start web service stub on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(log);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebServiceStub stub = start(port);
        System.out.println(stub.baseUrl());
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() throws IOException {
        InputStream in = WebServiceStub.class.getResourceAsStream("/stubs/seed.json");
        if (in == null) throw new IllegalStateException("/stubs/seed.json not found on the class path");
        JsonObject seed;
        try {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.name = str(o, "name");
            u.surname = str(o, "surname");
            u.city = str(o, "city");
            u.cityId = str(o, "city_id");
            u.fbid = str(o, "fbid");
            u.googleid = str(o, "googleid");
            u.photo = str(o, "photo");
            u.promotion = isSet(o, "promotion") ? o.get("promotion").getAsBoolean() : Boolean.FALSE;
            if (isSet(o, "favourites")) {
                for (JsonElement f : o.getAsJsonArray("favourites")) u.favourites.add(f.getAsInt());
            }
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject o = e.getAsJsonObject();
            Place p = new Place();
            p.id = o.get("id").getAsInt();
            p.placeId = str(o, "place_id");
            p.name = str(o, "name");
            p.address = str(o, "address");
            p.postalCode = str(o, "postal_code");
            p.city = str(o, "city");
            p.latitude = o.get("latitude").getAsDouble();
            p.longitude = o.get("longitude").getAsDouble();
            p.types = str(o, "types");
            p.photo = str(o, "photo");
            p.icon = str(o, "icon");
            p.permanentlyClosed = isSet(o, "permanently_closed") && o.get("permanently_closed").getAsBoolean();
            if (isSet(o, "ratings")) {
                for (JsonElement re : o.getAsJsonArray("ratings")) {
                    JsonObject ro = re.getAsJsonObject();
                    Rating r = new Rating();
                    r.id = ro.get("id").getAsInt();
                    r.userId = ro.get("user_id").getAsInt();
                    r.oral = isSet(ro, "oral_score") ? ro.get("oral_score").getAsInt() : null;
                    r.written = isSet(ro, "written_score") ? ro.get("written_score").getAsInt() : null;
                    r.virtual = isSet(ro, "virtual_score") ? ro.get("virtual_score").getAsInt() : null;
                    r.text = str(ro, "text");
                    r.photo = str(ro, "photo");
                    r.createdOn = str(ro, "created_on");
                    p.ratings.add(r);
                    nextRatingId = Math.max(nextRatingId, r.id + 1);
                }
            }
            places.put(p.id, p);
        }
        if (isSet(seed, "events")) {
            for (JsonElement e : seed.getAsJsonArray("events")) events.add(e.getAsJsonObject());
        }
    }

    private static boolean isSet(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return isSet(o, key) ? o.get(key).getAsString() : null;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            Map<String, List<String>> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (contentType == null || contentType.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String rel = rawPath.startsWith(PREFIX) ? rawPath.substring(PREFIX.length()) : null;
            List<String> segments = new ArrayList<>();
            if (rel != null) {
                for (String s : rel.split("/")) if (!s.isEmpty()) segments.add(decodePath(s));
            }
            String path = rel != null ? String.join("/", segments) : rawPath.replaceFirst("^/", "");
            Request request = new Request(method, path, Collections.unmodifiableMap(params), auth);
            Reply reply;
            synchronized (this) {
                log.add(request);
                reply = rel == null ? error(404, "not_found") : route(request, segments);
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, error(500, "server_error"));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Adds the pairs of a urlencoded string; "key[0]" and "key[]" are stored under "key". */
    private static void parseForm(String raw, Map<String, List<String>> params) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decodeForm(eq < 0 ? pair : pair.substring(0, eq)).replaceFirst("\\[\\d*\\]$", "");
            String value = eq < 0 ? "" : decodeForm(pair.substring(eq + 1));
            List<String> values = params.get(key);
            if (values == null) params.put(key, values = new ArrayList<>());
            values.add(value);
        }
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Percent-decoding for a path segment, where '+' stays a plus sign. */
    private static String decodePath(String s) {
        return decodeForm(s.replace("+", "%2B"));
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** Nested error body: {"error":{"error":key}}. */
    private static Reply error(int status, String key) {
        JsonObject inner = new JsonObject();
        inner.addProperty("error", key);
        JsonObject o = new JsonObject();
        o.add("error", inner);
        return new Reply(status, o);
    }

    /** Flat error body: {"error":key}, used by users/register and PUT users. */
    private static Reply flatError(int status, String key) {
        JsonObject o = new JsonObject();
        o.addProperty("error", key);
        return new Reply(status, o);
    }

    // ---------------------------------------------------------------- parameters

    private static String param(Request r, String key) {
        List<String> values = r.params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The first value of key, or null when absent or blank. */
    private static String text(Request r, String key) {
        String v = param(r, key);
        return v == null || v.trim().isEmpty() ? null : v;
    }

    private static Integer intParam(Request r, String key) {
        Double d = doubleParam(r, key);
        return d == null || d != Math.rint(d) ? null : (int) d.doubleValue();
    }

    private static Double doubleParam(Request r, String key) {
        String v = text(r, key);
        if (v == null) return null;
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean boolParam(Request r, String key) {
        String v = text(r, key);
        if (v == null) return null;
        v = v.trim().toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("1") || v.equals("yes");
    }

    /** "lat,lng" as two doubles, or null when missing or invalid. */
    private static double[] location(Request r) {
        String v = text(r, "location");
        if (v == null) return null;
        String[] parts = v.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return null;
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User sessionUser(Request r) {
        if (r.authorization == null) return null;
        String token = r.authorization.trim();
        if (token.toLowerCase(Locale.ROOT).startsWith("bearer ")) token = token.substring(7).trim();
        Integer id = sessions.get(token);
        return id == null ? null : users.get(id);
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Request r, List<String> s) {
        String m = r.method;
        int n = s.size();
        String a = n > 0 ? s.get(0) : "";
        String b = n > 1 ? s.get(1) : "";
        if (a.equals("users")) {
            if (n == 1 && m.equals("PUT")) return updateUser(r);
            if (n == 2 && m.equals("POST")) {
                switch (b) {
                    case "create_session": return createSession(r);
                    case "log_with_facebook": return socialLogin(r, false);
                    case "log_with_google": return socialLogin(r, true);
                    case "register": return register(r);
                    case "restore_password": return restorePassword(r);
                    case "token": return addToken(r);
                    default: break;
                }
            }
            if (n == 2 && m.equals("GET") && b.equals("me")) return me(r);
            if (n == 3 && m.equals("DELETE") && b.equals("token")) return removeToken(r, s.get(2));
        } else if (a.equals("places")) {
            if (n == 1 && m.equals("GET")) return nearbyPlaces(r);
            if (n == 2 && m.equals("GET")) return b.equals("search") ? searchPlaces(r) : getPlace(r, b);
            if (n == 2 && m.equals("PUT") && b.equals("comment")) return comment(r);
            if (n == 2 && m.equals("PUT") && b.equals("favourite")) return addFavourite(r);
            if (n == 3 && m.equals("DELETE") && b.equals("favourite")) return removeFavourite(r, s.get(2));
        } else if (a.equals("events")) {
            if (n == 1 && m.equals("GET")) return listEvents();
        } else if (a.equals("notifications")) {
            if (n == 2 && m.equals("PUT") && b.equals("all_read")) return allRead(r);
        }
        return error(404, "not_found");
    }

    // ---------------------------------------------------------------- users

    private String newSession(User u) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), u.id);
        return sb.toString();
    }

    private Reply sessionReply(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("session", newSession(u));
        return ok(o);
    }

    private User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) {
            if (u.email != null && u.email.trim().equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private Reply createSession(Request r) {
        String password = param(r, "password");
        User u = userByEmail(text(r, "email"));
        if (u == null || password == null || !password.equals(u.password)) return error(401, "invalid_credentials");
        return sessionReply(u);
    }

    /** Facebook or Google login: find by provider id, else by email (and link), else create. */
    private Reply socialLogin(Request r, boolean google) {
        String externalId = text(r, google ? "googleid" : "fbid");
        if (externalId == null) return error(400, "missing_fields");
        User found = null;
        for (User u : users.values()) {
            if (externalId.equals(google ? u.googleid : u.fbid)) found = u;
        }
        if (found == null) {
            found = userByEmail(text(r, "email"));
            if (found == null) {
                found = new User();
                found.id = nextUserId++;
                found.email = text(r, "email");
                found.name = text(r, "name");
                found.surname = text(r, "surname");
                found.promotion = Boolean.FALSE;
                if (google) found.photo = text(r, "photo_url");
                users.put(found.id, found);
            }
            if (google) found.googleid = externalId;
            else found.fbid = externalId;
        }
        return sessionReply(found);
    }

    private Reply me(Request r) {
        User u = sessionUser(r);
        return u == null ? error(401, "not_authorized") : ok(userJson(u));
    }

    private Reply register(Request r) {
        String email = text(r, "email"), password = text(r, "password");
        String name = text(r, "name"), surname = text(r, "surname");
        if (email == null || password == null || name == null || surname == null) return flatError(400, "missing_fields");
        if (userByEmail(email) != null) return flatError(400, "email_already_registered");
        User u = new User();
        u.id = nextUserId++;
        u.email = email.trim();
        u.password = password;
        u.name = name;
        u.surname = surname;
        u.city = text(r, "city");
        u.cityId = text(r, "city_id");
        Boolean promotion = boolParam(r, "promotion");
        u.promotion = promotion != null ? promotion : Boolean.FALSE;
        String photo = text(r, "photo_b64");
        if (photo != null) u.photo = storePhoto("users/" + u.id, photo);
        users.put(u.id, u);
        return ok(userJson(u));
    }

    private Reply updateUser(Request r) {
        User u = sessionUser(r);
        if (u == null) return flatError(401, "not_authorized");
        Integer id = intParam(r, "id");
        if (id != null && id != u.id) return flatError(403, "not_authorized");
        String email = text(r, "email");
        if (email != null) {
            User other = userByEmail(email);
            if (other != null && other != u) return flatError(400, "email_already_registered");
            u.email = email.trim();
        }
        if (text(r, "name") != null) u.name = text(r, "name");
        if (text(r, "surname") != null) u.surname = text(r, "surname");
        if (text(r, "password") != null) u.password = text(r, "password");
        if (text(r, "city") != null) u.city = text(r, "city");
        if (text(r, "city_id") != null) u.cityId = text(r, "city_id");
        if (boolParam(r, "promotion") != null) u.promotion = boolParam(r, "promotion");
        if (text(r, "photo_b64") != null) u.photo = storePhoto("users/" + u.id, text(r, "photo_b64"));
        return ok(userJson(u));
    }

    private Reply restorePassword(Request r) {
        String email = text(r, "email");
        if (email == null) return error(400, "missing_fields");
        if (userByEmail(email) == null) return error(404, "email_not_found");
        JsonObject o = new JsonObject();
        o.addProperty("sent", true);
        return ok(o);
    }

    private Reply addToken(Request r) {
        User u = sessionUser(r);
        if (u == null) return error(401, "not_authorized");
        String token = text(r, "token");
        if (token == null) return error(400, "missing_fields");
        // A device token belongs to one user at a time.
        for (User other : users.values()) other.tokens.remove(token);
        u.tokens.add(token);
        return ok(new JsonObject());
    }

    /** Removes from the session user's tokens, or from any user's when no session is given. */
    private Reply removeToken(Request r, String token) {
        User u = sessionUser(r);
        boolean removed = false;
        if (u != null) {
            removed = u.tokens.remove(token);
        } else {
            for (User other : users.values()) removed |= other.tokens.remove(token);
        }
        return removed ? ok(new JsonObject()) : error(404, "not_found");
    }

    private String storePhoto(String prefix, String base64) {
        String name = prefix + "-" + (photoCounter++) + ".jpg";
        photos.put(name, base64);
        return name;
    }

    private static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        putString(o, "photo", u.photo);
        putString(o, "name", u.name);
        putString(o, "surname", u.surname);
        putString(o, "email", u.email);
        putString(o, "city", u.city);
        putString(o, "city_id", u.cityId);
        putString(o, "fbid", u.fbid);
        if (u.promotion != null) o.addProperty("promotion", u.promotion);
        return o;
    }

    private static void putString(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    private static void putNumber(JsonObject o, String key, Number value) {
        if (value != null) o.addProperty(key, value);
    }

    // ---------------------------------------------------------------- places

    private Place placeByPlaceId(String placeId) {
        if (placeId == null) return null;
        for (Place p : places.values()) if (placeId.equals(p.placeId)) return p;
        return null;
    }

    private Reply nearbyPlaces(Request r) {
        double[] loc = location(r);
        if (loc == null) return error(400, "missing_fields");
        Double radius = doubleParam(r, "radius");
        double limit = radius == null || radius <= 0 ? 1000 : radius;
        List<Place> found = new ArrayList<>();
        for (Place p : places.values()) {
            if (distance(loc, p) <= limit) found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> distance(loc, p)));
        return ok(placesJson(found, sessionUser(r)));
    }

    private Reply getPlace(Request r, String placeId) {
        Place p = placeByPlaceId(placeId);
        Integer id = intParam(r, "id");
        if (p == null && id != null) p = places.get(id);
        if (p == null) return error(404, "place_not_found");
        return ok(placeJson(p, sessionUser(r)));
    }

    private Reply searchPlaces(Request r) {
        double[] loc = location(r);
        if (loc == null) return error(400, "missing_fields");
        User user = sessionUser(r);
        Integer results = intParam(r, "results");
        boolean favouritesOnly = results != null && results == 1;
        if (favouritesOnly && user == null) return error(401, "not_authorized");
        String name = text(r, "name") == null ? null : fold(text(r, "name"));
        String city = text(r, "city") == null ? null : fold(text(r, "city"));
        Set<String> categories = new LinkedHashSet<>();
        List<String> rawCategories = r.params.get("categories");
        if (rawCategories != null) {
            for (String v : rawCategories) {
                for (String c : v.split(",")) if (!c.trim().isEmpty()) categories.add(c.trim());
            }
        }
        List<Place> found = new ArrayList<>();
        for (Place p : places.values()) {
            if (favouritesOnly && !user.favourites.contains(p.id)) continue;
            if (name != null && !fold(p.name).contains(name)) continue;
            if (city != null) {
                String placeCity = fold(p.city);
                if (placeCity.isEmpty() || !(city.contains(placeCity) || placeCity.contains(city))) continue;
            }
            if (!categories.isEmpty() && Collections.disjoint(categories, types(p))) continue;
            found.add(p);
        }
        // Distance first; the other orders are stable sorts on top of it, so ties stay nearest first.
        found.sort(Comparator.comparingDouble(p -> distance(loc, p)));
        Integer sorting = intParam(r, "sorting");
        if (sorting != null && sorting == 1) {
            found.sort((x, y) -> {
                Double tx = totalScore(x), ty = totalScore(y);
                if (tx == null || ty == null) return tx == null ? (ty == null ? 0 : 1) : -1;
                return Double.compare(ty, tx);
            });
        } else if (sorting != null && sorting == 2) {
            found.sort(Comparator.comparing((Place p) -> fold(p.name)));
        }
        return ok(placesJson(found, user));
    }

    private Reply comment(Request r) {
        User u = sessionUser(r);
        if (u == null) return error(401, "not_authorized");
        String placeId = text(r, "place_id");
        Integer establishmentId = intParam(r, "establishment_id");
        if (placeId == null && establishmentId == null) return error(400, "missing_fields");
        Place p = placeByPlaceId(placeId);
        if (p == null && establishmentId != null) p = places.get(establishmentId);
        if (p == null) return error(404, "place_not_found");
        Integer[] scores = new Integer[3];
        String[] keys = {"oral_score", "written_score", "virtual_score"};
        for (int i = 0; i < 3; i++) {
            if (text(r, keys[i]) == null) continue;
            scores[i] = intParam(r, keys[i]);
            if (scores[i] == null || scores[i] < 0 || scores[i] > 4) return error(400, "invalid_fields");
        }
        Rating previous = null;
        for (Rating x : p.ratings) if (x.userId == u.id) previous = x;
        String photo = text(r, "photo");
        Boolean erased = boolParam(r, "photo_erased");
        String keptPhoto = previous == null || (erased != null && erased) ? null : previous.photo;
        String comment = text(r, "text");
        if (scores[0] == null && scores[1] == null && scores[2] == null && comment == null
                && photo == null && keptPhoto == null) {
            return error(400, "missing_fields");
        }
        Rating rating = new Rating();
        rating.id = previous != null ? previous.id : nextRatingId++;
        rating.userId = u.id;
        rating.oral = scores[0];
        rating.written = scores[1];
        rating.virtual = scores[2];
        rating.text = comment;
        rating.photo = photo != null ? storePhoto("ratings/" + rating.id, photo) : keptPhoto;
        rating.createdOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        if (previous != null) p.ratings.remove(previous);
        p.ratings.add(rating);
        return ok(placeJson(p, u));
    }

    private Reply addFavourite(Request r) {
        User u = sessionUser(r);
        if (u == null) return error(401, "not_authorized");
        Integer id = intParam(r, "establishment_id");
        if (id == null) return error(400, "missing_fields");
        if (!places.containsKey(id)) return error(404, "place_not_found");
        u.favourites.add(id);
        return ok(new JsonObject());
    }

    private Reply removeFavourite(Request r, String segment) {
        User u = sessionUser(r);
        if (u == null) return error(401, "not_authorized");
        Integer id = null;
        try {
            id = Integer.valueOf(segment.trim());
        } catch (NumberFormatException e) {
            // handled below as an unknown place
        }
        if (id == null || !places.containsKey(id)) return error(404, "place_not_found");
        u.favourites.remove(id);
        return ok(new JsonObject());
    }

    private static List<String> types(Place p) {
        List<String> list = new ArrayList<>();
        if (p.types != null) {
            for (String t : p.types.split(",")) if (!t.trim().isEmpty()) list.add(t.trim());
        }
        return list;
    }

    /** Lower case without accents, for case/accent-insensitive matching. */
    private static String fold(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    /** Haversine distance in metres. */
    private static double distance(double[] from, Place p) {
        double r = 6371000;
        double dLat = Math.toRadians(p.latitude - from[0]);
        double dLng = Math.toRadians(p.longitude - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from[0]))
                * Math.cos(Math.toRadians(p.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Weighted total of one rating: oral and written count double, virtual single. */
    private static Double ratingTotal(Rating r) {
        double dividend = 0, divisor = 0;
        if (r.oral != null) { dividend += r.oral * 2; divisor += 2; }
        if (r.written != null) { dividend += r.written * 2; divisor += 2; }
        if (r.virtual != null) { dividend += r.virtual; divisor += 1; }
        return divisor > 0 ? dividend / divisor : null;
    }

    private static Double totalScore(Place p) {
        double sum = 0;
        int count = 0;
        for (Rating r : p.ratings) {
            Double t = ratingTotal(r);
            if (t != null) { sum += t; count++; }
        }
        return count > 0 ? sum / count : null;
    }

    private static Double average(List<Integer> values) {
        double sum = 0;
        int count = 0;
        for (Integer v : values) {
            if (v != null) { sum += v; count++; }
        }
        return count > 0 ? sum / count : null;
    }

    private JsonArray placesJson(List<Place> list, User user) {
        JsonArray a = new JsonArray();
        for (Place p : list) a.add(placeJson(p, user));
        return a;
    }

    private JsonObject placeJson(Place p, User user) {
        List<Rating> ratings = new ArrayList<>(p.ratings);
        // Newest first.
        ratings.sort((x, y) -> {
            int c = String.valueOf(y.createdOn).compareTo(String.valueOf(x.createdOn));
            return c != 0 ? c : Integer.compare(y.id, x.id);
        });
        List<Integer> oral = new ArrayList<>(), written = new ArrayList<>(), virtual = new ArrayList<>();
        int comments = 0;
        JsonArray ratingsJson = new JsonArray();
        for (Rating r : ratings) {
            oral.add(r.oral);
            written.add(r.written);
            virtual.add(r.virtual);
            if (r.text != null || r.photo != null) comments++;
            ratingsJson.add(ratingJson(r, p));
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        putString(o, "place_id", p.placeId);
        putString(o, "name", p.name);
        putString(o, "address", p.address);
        putString(o, "postal_code", p.postalCode);
        putString(o, "city", p.city);
        o.addProperty("permanently_closed", p.permanentlyClosed);
        putString(o, "photo", p.photo);
        putString(o, "icon", p.icon);
        putNumber(o, "oral_score", average(oral));
        putNumber(o, "written_score", average(written));
        putNumber(o, "virtual_score", average(virtual));
        putNumber(o, "total_score", totalScore(p));
        o.addProperty("latitude", p.latitude);
        o.addProperty("longitude", p.longitude);
        o.addProperty("number_of_comments", comments);
        o.addProperty("number_of_user_ratings", ratings.size());
        o.addProperty("types", String.join(",", types(p)));
        o.add("ratings", ratingsJson);
        if (user != null && user.favourites.contains(p.id)) o.addProperty("favourite", 1);
        return o;
    }

    private JsonObject ratingJson(Rating r, Place p) {
        User author = users.get(r.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("establishment_id", p.id);
        putNumber(o, "oral_score", r.oral);
        putNumber(o, "written_score", r.written);
        putNumber(o, "virtual_score", r.virtual);
        Double total = ratingTotal(r);
        if (total != null) o.addProperty("total_score", (int) Math.round(total));
        putString(o, "text", r.text);
        putString(o, "photo", r.photo);
        o.addProperty("user_id", r.userId);
        if (author != null) {
            putString(o, "user_photo", author.photo);
            putString(o, "user_name", author.name);
            putString(o, "user_surname", author.surname);
        }
        putString(o, "created_on", r.createdOn);
        return o;
    }

    // ---------------------------------------------------------------- events, notifications

    private Reply listEvents() {
        List<JsonObject> sorted = new ArrayList<>(events);
        sorted.sort(Comparator.comparing((JsonObject e) -> String.valueOf(str(e, "date"))));
        JsonArray a = new JsonArray();
        for (JsonObject e : sorted) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.entrySet()) {
                if (!entry.getValue().isJsonNull()) copy.add(entry.getKey(), entry.getValue().deepCopy());
            }
            a.add(copy);
        }
        return ok(a);
    }

    private Reply allRead(Request r) {
        User u = sessionUser(r);
        if (u == null) return error(401, "not_authorized");
        u.notificationsReadOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        JsonObject o = new JsonObject();
        o.addProperty("read", true);
        return ok(o);
    }
}
