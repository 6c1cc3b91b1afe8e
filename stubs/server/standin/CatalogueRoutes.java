/*
 * Stand-in server: the catalogue requests (see StandInServer). The effect catalogue, featured
 * list, category and Free / Premium pages, single effect, related effects, keyword search,
 * category counts, news and other apps, all built from stubs/server/data/catalogue.json; and
 * the thumbnails and previews the catalogue names, as plain placeholder images (one solid
 * colour per effect).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

class CatalogueRoutes {
    /** Effects per page of /json/modif/ and /json/search/. */
    static final int PAGE_SIZE = 3;

    static void register(StandInServer s) {
        JsonObject data = load();
        s.route("/json/modif/", ex -> ex.json(page(data, lastSegment(ex.path), ex.query, filter(ex.query))));
        s.route("/json/get_effect/", ex -> ex.json(list(data, ex.query, e -> id(e).equals(lastSegment(ex.path)))));
        s.route("/json/related/", ex -> {
            JsonObject effect = find(data, lastSegment(ex.path));
            String cat = effect == null ? "" : str(effect, "category");
            ex.json(list(data, ex.query, e -> str(e, "category").equals(cat) && e != effect));
        });
        // /json/search/<app>/<query>?page=n
        s.route("/json/search/", ex -> {
            String q = URLDecoder.decode(lastSegment(ex.http.getRequestURI().getRawPath()), StandardCharsets.UTF_8).toLowerCase(Locale.US).trim();
            ex.json(page(data, ex.query.getOrDefault("page", "1"), ex.query, e -> !q.isEmpty()
                    && (str(e, "title") + " " + str(e, "description") + " " + str(e, "kind")).toLowerCase(Locale.US).contains(q)));
        });
        s.route("/json/count/", ex -> ex.json(counts(data)));
        s.route("/json/news/", ex -> {
            JsonArray news = data.getAsJsonArray("news").deepCopy();
            String today = new SimpleDateFormat("dd/MM/yy", Locale.US).format(new Date());
            news.forEach(n -> n.getAsJsonObject().addProperty("created_at", today));
            ex.json(wrap(news));
        });
        s.route("/json/other_apps/", ex -> {
            JsonArray apps = new JsonArray();
            for (JsonElement a : data.getAsJsonArray("other_apps")) {
                JsonObject app = a.getAsJsonObject().deepCopy();
                String name = str(app, "app");
                app.addProperty("image_url", s.baseUrl() + "/cdn/images/other_apps/" + name + ".png");
                app.addProperty("follow_url", "market://details?id=" + str(app, "package"));
                app.addProperty("stats_url", s.baseUrl() + "/json/app_stats/" + name);
                apps.add(app);
            }
            ex.json(wrap(apps));
        });
        s.route("/json/app_stats/", ex -> ex.json("{\"success\":true}"));
        s.route("/cdn/images/modify_previews/", ex -> ex.send(200, "image/jpeg", image(lastSegment(ex.path), "jpg")));
        s.route("/cdn/images/other_apps/", ex -> ex.send(200, "image/png", image(lastSegment(ex.path), "png")));
    }

    /** The filter of a /json/modif/ request: featured, category, free or premium, or all. */
    static Predicate<JsonObject> filter(Map<String, String> q) {
        if ("true".equals(q.get("feature"))) {
            return e -> false; // featured are listed by page(), in their own order
        }
        if (q.containsKey("cat")) {
            return e -> str(e, "category").equals(q.get("cat"));
        }
        if ("true".equals(q.get("onlyfree"))) {
            return CatalogueRoutes::isFree;
        }
        if ("true".equals(q.get("onlynonfree"))) {
            return e -> !isFree(e);
        }
        return e -> true;
    }

    static boolean isFree(JsonObject e) {
        return str(e, "tag").toLowerCase(Locale.US).contains("free");
    }

    static String page(JsonObject data, String pageText, Map<String, String> q, Predicate<JsonObject> keep) {
        List<JsonObject> all = new ArrayList<>();
        if ("true".equals(q.get("feature"))) {
            for (JsonElement id : data.getAsJsonArray("featured")) {
                all.add(find(data, id.getAsString()));
            }
        } else {
            for (JsonElement e : data.getAsJsonArray("effects")) {
                if (keep.test(e.getAsJsonObject())) {
                    all.add(e.getAsJsonObject());
                }
            }
        }
        int page;
        try {
            page = Math.max(1, Integer.parseInt(pageText));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            out.add(forClient(all.get(i), q));
        }
        return wrap(out);
    }

    static String list(JsonObject data, Map<String, String> q, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("effects")) {
            if (keep.test(e.getAsJsonObject())) {
                out.add(forClient(e.getAsJsonObject(), q));
            }
        }
        return wrap(out);
    }

    /** The effect as sent: the "offline" object only when the request asks for offline effects. */
    static JsonObject forClient(JsonObject e, Map<String, String> q) {
        JsonObject copy = e.deepCopy();
        String offline = q.getOrDefault("offline", "");
        if (!offline.equals("yes") && !offline.equals("true")) {
            copy.remove("offline");
        }
        return copy;
    }

    /** {"data":[{"id":"<category>","count":"<n>"}]}, with free, nonfree and all. */
    static String counts(JsonObject data) {
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (JsonElement el : data.getAsJsonArray("effects")) {
            JsonObject e = el.getAsJsonObject();
            counts.merge(str(e, "category"), 1, Integer::sum);
            counts.merge(isFree(e) ? "free" : "nonfree", 1, Integer::sum);
            counts.merge("all", 1, Integer::sum);
        }
        JsonArray out = new JsonArray();
        counts.forEach((id, n) -> {
            JsonObject c = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("count", Integer.toString(n));
            out.add(c);
        });
        return wrap(out);
    }

    /** A solid placeholder image; its colour follows the first number in the name. */
    static byte[] image(String name, String format) throws IOException {
        String digits = name.replaceAll("^\\D*(\\d*).*$", "$1");
        int seed = digits.isEmpty() ? name.hashCode() : Integer.parseInt(digits.substring(0, Math.min(6, digits.length())));
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((seed * 0.137f) % 1f, 0.6f, name.contains("_locked") ? 0.45f : 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static JsonObject find(JsonObject data, String effid) {
        for (JsonElement e : data.getAsJsonArray("effects")) {
            if (id(e.getAsJsonObject()).equals(effid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static String id(JsonObject e) {
        return str(e, "effid");
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String wrap(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("data", items);
        return o.toString();
    }

    static JsonObject load() {
        Path file = Path.of(System.getProperty("standin.data", "stubs/server/data"), "catalogue.json");
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
