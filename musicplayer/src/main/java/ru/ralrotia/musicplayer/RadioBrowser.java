/*
 * Searches the Radio Browser station directory over HTTPS and reports station clicks, trying the
 * mirror hosts in order until one answers. search and click both run on one shared worker thread,
 * so their requests queue one behind another. search builds the query URL, get fetches the raw
 * body, and parse filters and de-duplicates the JSON array into Result records.
 */
package ru.ralrotia.musicplayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Station search against the public Radio Browser directory. */
public final class RadioBrowser {
    private RadioBrowser() {
    }

    public record Result(String uuid, String name, String url, String codec, int bitrate, String country) {
        /**
         * Builds a display line: codec "MP3", bitrate 128 and country "DE" give "Name  (MP3 128 •
         * DE)". A bitrate of zero or less drops the number, and an empty country drops the bullet
         * part.
         */
        String label() {
            String details = codec + (bitrate > 0 ? " " + bitrate : "") + (country.isEmpty() ? "" : " • " + country);
            return name + "  (" + details + ")";
        }
    }

    /**
     * Hosts are tried in array order, and the first one to answer with HTTP 200 ends the loop.
     */
    private static final String[] HOSTS = {"all.api.radio-browser.info", "de1.api.radio-browser.info",
            "de2.api.radio-browser.info", "fi1.api.radio-browser.info"};
    private static final String AGENT = "MaksMusicPlayer/1.4.1";
    /**
     * The single daemon thread serializes every search and click and does not keep the JVM alive
     * at exit.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Maks radio search");
        t.setDaemon(true);
        t.setContextClassLoader(RadioBrowser.class.getClassLoader());
        return t;
    });

    /**
     * query must be non-null, since trim runs on the caller thread before any future is created.
     */
    public static CompletableFuture<List<Result>> search(String query) {
        String q = query.trim();
        return CompletableFuture.supplyAsync(() -> {
            // Holds the latest host failure, so the final exception reports the last error seen.
            IOException last = null;
            for (String host : HOSTS) {
                try {
                    String url = "https://" + host + "/json/stations/search?name="
                            + URLEncoder.encode(q, StandardCharsets.UTF_8)
                            + "&hidebroken=true&order=clickcount&reverse=true&limit=80";
                    // Only IOException moves on to the next host; a JSON syntax error thrown by
                    // parse escapes the loop and fails the future without trying the remaining
                    // hosts.
                    return parse(get(url));
                } catch (IOException ex) {
                    last = ex;
                }
            }
            // Reached only after every host threw IOException; the future then completes
            // exceptionally with the last host's message.
            throw new RuntimeException(last == null ? "search failed" : last.getMessage(), last);
        }, EXEC);
    }

    /**
     * The id must be 8 to 64 hex digits or hyphens, or the call returns silently. The request then
     * runs on the same queue as search, stops at the first host that succeeds, and ignores
     * failures on all hosts.
     */
    public static void click(String uuid) {
        if (uuid == null || !uuid.matches("[0-9a-fA-F-]{8,64}")) {
            return;
        }
        EXEC.execute(() -> {
            for (String host : HOSTS) {
                try {
                    get("https://" + host + "/json/url/" + uuid);
                    return;
                } catch (IOException ignored) {
                }
            }
        });
    }

    /**
     * Keeps MP3 or OGG stations with a valid non-HLS URL and a non-blank name, drops repeats, and
     * stops at 40 results; a root that is not a JSON array yields an empty list.
     */
    static List<Result> parse(String json) {
        List<Result> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonArray()) {
            return out;
        }
        for (JsonElement e : root.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            // Upper-casing lets "mp3" or "Ogg" pass the codec check.
            String codec = str(o, "codec").toUpperCase(Locale.ROOT);
            if (!codec.equals("MP3") && !codec.equals("OGG")) {
                continue;
            }
            // Only an explicit lastcheckok other than 1 rejects a station; a missing field passes.
            if (o.has("lastcheckok") && o.get("lastcheckok").isJsonPrimitive() && o.get("lastcheckok").getAsInt() != 1) {
                continue;
            }
            // Prefers url_resolved and falls back to url when TrackInfo.validUrl rejects it; the
            // fallback must pass the same check.
            String url = str(o, "url_resolved");
            if (!TrackInfo.validUrl(url)) {
                url = str(o, "url");
            }
            // ".m3u8" anywhere in the lower-cased URL rejects it, even inside a query string.
            if (!TrackInfo.validUrl(url) || url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
                continue;
            }
            // Collapses runs of whitespace, so "  Jazz\t FM " becomes "Jazz FM".
            String name = str(o, "name").trim().replaceAll("\\s+", " ");
            if (name.isEmpty()) {
                continue;
            }
            // Truncation happens before de-duplication, so names that differ only after 60
            // characters share one key.
            if (name.length() > 60) {
                name = name.substring(0, 60);
            }
            // The key is the lower-cased name plus the URL: "Jazz FM" and "JAZZ FM" on one stream
            // keep only the first, while one name on two URLs keeps both.
            if (!seen.add(name.toLowerCase(Locale.ROOT) + "|" + url)) {
                continue;
            }
            // A missing, null or non-numeric bitrate leaves 0 here, and label then omits it.
            int bitrate = 0;
            try {
                bitrate = o.get("bitrate").getAsInt();
            } catch (Exception ignored) {
            }
            out.add(new Result(str(o, "stationuuid"), name, url, codec, bitrate,
                    str(o, "countrycode").toUpperCase(Locale.ROOT)));
            // The request asks for up to 80 rows in click-count order; at most 40 survive
            // filtering here.
            if (out.size() >= 40) {
                break;
            }
        }
        return out;
    }

    /**
     * Returns "" for an absent key, a JSON null or any value whose getAsString throws, so callers
     * never get null.
     */
    private static String str(JsonObject o, String k) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any status other than 200 becomes an IOException, which sends search and click on to the
     * next host.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", AGENT);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                // Reads at most 4 << 20 = 4,194,304 bytes; a longer body is cut off at that point.
                return new String(in.readNBytes(4 << 20), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on both the success and the error path, after the body has been read.
            c.disconnect();
        }
    }
}
