// Stand-in for the app's content server: the data files under stubs/server/data (entities, configurations, routes,
// nearby points, events, cities, hotels, view contents, translations, time zones, weather, media) and the queries
// over them. Items may carry a "scope" ({applicationId} for a hotel's own items, {locationId} for a city's, with
// optional tripProfiles / contentLevels / language) that the queries filter on; entities a "pin". Neither is sent.
// An entity or configuration {"inherit": <app id>, ...} is an earlier one of that app with the given keys merged in.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Content {
    private static final double DEFAULT_RADIUS = 10000; // metres, for a nearby query without refradius
    private final File dir;
    private final JsonArray entities, configurations, routes, points, events, cities, hotels, contents, zones, weather;
    private final JsonObject translations;
    final JsonObject concierge;

    Content(File dir) throws IOException {
        this.dir = dir;
        entities = inherit(read("entities.json").getAsJsonArray(), "application");
        configurations = inherit(read("configurations.json").getAsJsonArray(), "mobileApplication");
        routes = read("routes.json").getAsJsonArray();
        points = read("points.json").getAsJsonArray();
        events = read("events.json").getAsJsonArray();
        cities = read("cities.json").getAsJsonArray();
        hotels = read("hotels.json").getAsJsonArray();
        contents = read("contents.json").getAsJsonArray();
        zones = read("timezones.json").getAsJsonArray();
        weather = read("weather.json").getAsJsonArray();
        translations = read("translations.json").getAsJsonObject();
        concierge = read("concierge.json").getAsJsonObject();
    }

    // region queries

    JsonObject entity(Map<String, String> q) {
        return envelope("entity", strip(byApp(entities, "application", q.get("applicationid"))));
    }

    JsonObject configuration(Map<String, String> q) {
        return envelope("configuration", strip(byApp(configurations, "mobileApplication", q.get("applicationid"))));
    }

    /** The entity id of an application's entity, 0 when there is none. */
    int entityIdOfApp(String appId) {
        try {
            return byApp(entities, "application", appId).get("id").getAsInt();
        } catch (StubServer.Fail f) {
            return 0;
        }
    }

    JsonObject pin(Map<String, String> q) {
        String pin = q.getOrDefault("pin", "");
        for (JsonElement e : entities) {
            JsonObject entity = e.getAsJsonObject();
            if (entity.has("pin") && entity.get("pin").getAsString().equals(pin)) {
                JsonObject answer = new JsonObject();
                answer.add("applicationid", entity.getAsJsonObject("application").get("id"));
                return answer;
            }
        }
        throw new StubServer.Fail(404, "unknown pin " + pin);
    }

    /** Around the reference point when the query gives one (B2C), else the application's own points. */
    JsonObject nearbyPoints(Map<String, String> q) {
        Double lat = number(q.get("reflatitude")), lon = number(q.get("reflongitude")), radius = number(q.get("refradius"));
        JsonArray list = new JsonArray();
        for (JsonElement e : points) {
            JsonObject p = e.getAsJsonObject();
            boolean keep = lat != null && lon != null
                    ? distance(lat, lon, p.get("lat").getAsDouble(), p.get("long").getAsDouble()) <= (radius != null ? radius : DEFAULT_RADIUS)
                    : inScope(p, q);
            if (keep) list.add(strip(p));
        }
        return envelope("points", list);
    }

    /** Event dates may be given relative to today in the scope (startInDays, endInDays), so they stay current. */
    JsonObject events(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonElement e : events) {
            JsonObject event = e.getAsJsonObject();
            if (!inScope(event, q)) continue;
            JsonObject scope = event.getAsJsonObject("scope"), out = strip(event);
            if (scope != null && scope.has("startInDays")) out.addProperty("startDate", LocalDate.now().plusDays(scope.get("startInDays").getAsInt()).toString());
            if (scope != null && scope.has("endInDays")) out.addProperty("endDate", LocalDate.now().plusDays(scope.get("endInDays").getAsInt()).toString());
            list.add(out);
        }
        return envelope("events", list);
    }

    /** The cities, with their hotel, place and collection counts taken from the data. */
    JsonObject cities() {
        JsonArray list = new JsonArray();
        for (JsonElement e : cities) {
            JsonObject city = strip(e.getAsJsonObject());
            int id = city.get("locationId").getAsInt(), hotelCount = 0, placeCount = 0, collectionCount = 0;
            for (JsonElement h : hotels) if (h.getAsJsonObject().get("locationId").getAsInt() == id) hotelCount++;
            for (JsonElement r : routes) {
                JsonObject route = r.getAsJsonObject(), scope = route.getAsJsonObject("scope");
                if (scope == null || !scope.has("locationId") || scope.get("locationId").getAsInt() != id) continue;
                if (route.get("appSectionCode").getAsString().startsWith("COLLECTIONS")) collectionCount++;
                else placeCount += route.getAsJsonObject("description").getAsJsonArray("pois").size();
            }
            city.addProperty("totalHotels", hotelCount);
            city.addProperty("totalPlaces", placeCount);
            city.addProperty("totalCollections", collectionCount);
            list.add(city);
        }
        return envelope("locations", list);
    }

    /** Hotels of a city, by hospitality type when given, and whose name contains the search text when given. */
    JsonObject hotels(Map<String, String> q, String text) {
        int location = intOr(q.get("locationid"), 0), type = intOr(q.get("hospitalitytype"), 0);
        String language = q.getOrDefault("language", "en");
        JsonObject names = translations.getAsJsonObject(translations.has(language) ? language : "en");
        JsonArray list = new JsonArray();
        for (JsonElement e : hotels) {
            JsonObject hotel = e.getAsJsonObject();
            if (location > 0 && hotel.get("locationId").getAsInt() != location) continue;
            if (type > 0 && hotel.get("hospitalityTypeId").getAsInt() != type) continue;
            if (text != null) {
                JsonElement name = names.get(hotel.get("nameCode").getAsString());
                if (name == null || !name.getAsString().toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT))) continue;
            }
            list.add(strip(hotel));
        }
        return envelope("entities", list);
    }

    JsonObject routeListing(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonElement e : routes) {
            if (!inScope(e.getAsJsonObject(), q)) continue;
            JsonObject route = strip(e.getAsJsonObject());
            route.remove("description");
            list.add(route);
        }
        return envelope("routes", list);
    }

    /** The route's points, geometry and POIs; POIs for other trip profiles are left out when the query names some. */
    JsonObject routeDescription(Map<String, String> q) {
        int id = intOr(q.get("routeid"), 0);
        for (JsonElement e : routes) {
            JsonObject route = e.getAsJsonObject();
            if (route.get("id_route").getAsInt() != id) continue;
            JsonObject description = route.getAsJsonObject("description").deepCopy();
            JsonArray pois = new JsonArray();
            List<Integer> tripProfiles = ints(q.get("tripprofiles"));
            for (JsonElement poi : description.getAsJsonArray("pois")) {
                if (overlaps(poi.getAsJsonObject().get("tripProfiles"), tripProfiles)) pois.add(poi);
            }
            description.add("pois", pois);
            description.add("translations", translationsFor(description));
            return description;
        }
        throw new StubServer.Fail(404, "unknown route " + id);
    }

    JsonObject translationLabels() {
        JsonObject answer = new JsonObject();
        answer.add("translations", translations);
        return answer;
    }

    /** The contents of a view, in the asked language when the data has it, else in English. */
    JsonObject viewContents(Map<String, String> q) {
        int view = intOr(q.get("viewid"), 0);
        String language = "en";
        for (JsonElement e : contents) {
            JsonObject scope = e.getAsJsonObject().getAsJsonObject("scope");
            if (e.getAsJsonObject().get("viewId").getAsInt() == view && scope != null
                    && scope.get("language").getAsString().equals(q.get("language"))) language = q.get("language");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : contents) {
            JsonObject content = e.getAsJsonObject(), scope = content.getAsJsonObject("scope");
            if (content.get("viewId").getAsInt() != view) continue;
            if (scope == null || scope.get("language").getAsString().equals(language)) list.add(strip(content));
        }
        JsonObject answer = new JsonObject();
        answer.add("contents", list);
        return answer;
    }

    /** The nearest zone of the table, with its current offset. */
    JsonObject timezone(Map<String, String> q) {
        JsonObject zone = nearest(zones, q.get("lat"), q.get("lng"));
        String name = zone.get("zoneName").getAsString();
        int offset = ZoneId.of(name).getRules().getOffset(Instant.now()).getTotalSeconds();
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("message", "");
        answer.add("countryCode", zone.get("countryCode"));
        answer.addProperty("zoneName", name);
        answer.addProperty("gmtOffset", offset);
        answer.addProperty("dst", ZoneId.of(name).getRules().isDaylightSavings(Instant.now()) ? "1" : "0");
        answer.addProperty("timestamp", Instant.now().getEpochSecond() + offset);
        return answer;
    }

    /** Plain stand-in: the weather of the nearest city in the data (temperatures kept in Celsius). */
    JsonObject weather(Map<String, String> q) {
        JsonObject city = nearest(weather, q.get("lat"), q.get("lon"));
        boolean imperial = "imperial".equalsIgnoreCase(q.get("units"));
        JsonObject answer = new JsonObject();
        answer.add("main", city.get("main"));
        answer.add("icon", city.get("icon"));
        for (String key : new String[]{"current", "min", "max"}) {
            double celsius = city.get(key).getAsDouble();
            answer.addProperty(key, imperial ? Math.round((celsius * 9 / 5 + 32) * 10) / 10.0 : celsius);
        }
        return answer;
    }

    File media(String name) {
        File file = new File(new File(dir, "media"), new File(name).getName());
        if (!file.isFile()) throw new StubServer.Fail(404, "no media " + name);
        return file;
    }

    // endregion

    // region helpers

    /** {key: element, translations: the texts of every translation key that occurs as a value in element}. */
    private JsonObject envelope(String key, JsonElement element) {
        JsonObject answer = new JsonObject();
        answer.add(key, element);
        answer.add("translations", translationsFor(element));
        return answer;
    }

    private JsonObject translationsFor(JsonElement element) {
        Set<String> used = new HashSet<>();
        collectStrings(element, used);
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> language : translations.entrySet()) {
            JsonObject texts = new JsonObject();
            for (Map.Entry<String, JsonElement> text : language.getValue().getAsJsonObject().entrySet()) {
                if (used.contains(text.getKey())) texts.add(text.getKey(), text.getValue());
            }
            if (texts.size() > 0) out.add(language.getKey(), texts);
        }
        return out;
    }

    private static void collectStrings(JsonElement e, Set<String> out) {
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) collectStrings(c, out);
        else if (e.isJsonObject()) for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) collectStrings(c.getValue(), out);
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) out.add(e.getAsString());
    }

    /** A hotel's items need its application id (applicationid, or hospitalitymobileappid in B2C); a city's need its locationid. */
    private static boolean inScope(JsonObject item, Map<String, String> q) {
        JsonObject scope = item.getAsJsonObject("scope");
        if (scope == null) return true;
        if (scope.has("applicationId")) {
            int app = scope.get("applicationId").getAsInt();
            if (app != intOr(q.get("applicationid"), 0) && app != intOr(q.get("hospitalitymobileappid"), 0)) return false;
        } else if (scope.has("locationId") && scope.get("locationId").getAsInt() != intOr(q.get("locationid"), 0)) {
            return false;
        }
        return overlaps(scope.get("tripProfiles"), ints(q.get("tripprofiles"))) && overlaps(scope.get("contentLevels"), ints(q.get("contentlevels")));
    }

    private static boolean overlaps(JsonElement have, List<Integer> wanted) {
        if (have == null || have.getAsJsonArray().size() == 0 || wanted.isEmpty()) return true;
        for (JsonElement e : have.getAsJsonArray()) if (wanted.contains(e.getAsInt())) return true;
        return false;
    }

    private static JsonObject byApp(JsonArray items, String appKey, String appId) {
        int id = intOr(appId, 0);
        for (JsonElement e : items) {
            if (e.getAsJsonObject().getAsJsonObject(appKey).get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new StubServer.Fail(404, "no " + appKey + " " + appId);
    }

    private static JsonArray inherit(JsonArray items, String appKey) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if (item.has("inherit")) {
                JsonObject base = byApp(out, appKey, item.get("inherit").getAsString()).deepCopy();
                base.remove("pin");
                merge(base, item);
                base.remove("inherit");
                item = base;
            }
            out.add(item);
        }
        return out;
    }

    private static void merge(JsonObject base, JsonObject over) {
        for (Map.Entry<String, JsonElement> e : over.entrySet()) {
            JsonElement old = base.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            else base.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    /** A copy without the keys that only the server reads. */
    private static JsonObject strip(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.remove("scope");
        copy.remove("pin");
        return copy;
    }

    private static JsonObject nearest(JsonArray items, String lat, String lon) {
        Double la = number(lat), lo = number(lon);
        if (la == null || lo == null) throw new StubServer.Fail(400, "lat and lon needed");
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            double d = distance(la, lo, o.get("lat").getAsDouble(), o.get("lon").getAsDouble());
            if (d < bestDistance) {
                bestDistance = d;
                best = o;
            }
        }
        return best;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** "1", "[1,2]", "[]" or "null" as a list of the positive ids (0 stands for "not set"). */
    private static List<Integer> ints(String s) {
        List<Integer> list = new ArrayList<>();
        if (s == null) return list;
        for (String part : s.replace("[", "").replace("]", "").split(",")) {
            int i = intOr(part, 0);
            if (i > 0) list.add(i);
        }
        return list;
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    // endregion
}
