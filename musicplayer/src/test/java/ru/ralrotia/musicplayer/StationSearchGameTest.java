/*
 * Drives the radio screen's station search against a directory started from a stations.json file,
 * where every station URL points at a local HTTP server that answers any path with tone.mp3. Five
 * stations are written. Of the four jazz entries, the results leave out the AAC one and the one
 * with lastcheckok 0. The test checks the found count, the labels built from codec, bitrate and
 * country, and that a clicked result is saved, written to the file, played and looked up in the
 * directory by its id. It then searches a term with no match and finally turns internet radio off
 * to check that a saved station is refused. Private fields of RadioScreen are read by reflection,
 * and the HTTP server is stopped in finally.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Issue 9, job 1: the radio screen's Search on the station directory's stand-in, a click, no match, radio off. */
class StationSearchGameTest {
    @TempDir
    Path dir;

    @Test
    void searchSaveClickAndNothingFound() throws Exception {
        byte[] tone = getClass().getResourceAsStream("/tone.mp3").readAllBytes();
        // Port 0 lets the system choose a free port, which the URL below reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same MP3 bytes with a fixed length, so each station's URL can be
        // played.
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (var out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        Path stations = dir.resolve("stations.json");
        // Stations 3 (AAC) and 4 (lastcheckok 0) match jazz but are expected to be filtered out,
        // and 5 does not match at all.
        Files.writeString(stations, "[" + String.join(",",
                station(1, "Smooth Jazz", "MP3", url + "a", "\"lastcheckok\":1,\"bitrate\":128,\"countrycode\":\"de\""),
                station(2, "jazz vorbis", "ogg", url + "b", "\"url_resolved\":\"\""),
                station(3, "Jazz AAC", "AAC", url + "c", "\"lastcheckok\":1"),
                station(4, "Broken Jazz", "MP3", url + "d", "\"lastcheckok\":0"),
                station(5, "Rock", "MP3", url + "e", "\"lastcheckok\":1")) + "]");
        // Started before the game, so the search has a directory to query.
        standin.Directory.start(stations);
        GameHarness game = new GameHarness(dir);
        try {
            game.run(2, PlayerScreenGameTest.OPEN[0], PlayerScreenGameTest.OPEN[1], PlayerScreenGameTest.OPEN[2],
                    "click 280 11", "click 100 187", "type jazz", "click 380 187");
            RadioScreen screen = (RadioScreen) Minecraft.m_91087_().f_91080_;
            // The search finishes later than the clicks, so this waits up to 100 ticks while the
            // hint still starts with Searching.
            for (int i = 0; i < 100 && hint(screen).startsWith("Searching"); i++) game.ticks(1);
            assertEquals("Found 2 station(s) for jazz", hint(screen));
            // results is static, which is why it is read with get(null).
            var field = RadioScreen.class.getDeclaredField("results");
            field.setAccessible(true);
            // A label is the name, two spaces, then the codec in upper case plus bitrate and
            // upper-case country when given; the vorbis entry has neither, so it shows only (OGG).
            assertEquals(List.of("Smooth Jazz  (MP3 128 • DE)", "jazz vorbis  (OGG)"),
                    ((List<?>) field.get(null)).stream().map(r -> ((RadioBrowser.Result) r).label()).toList());

            game.run(20, "click 407 66", "click 100 66");
            assertEquals(List.of(new RadioScreen.Station("Smooth Jazz", url + "a")), RadioScreen.stations);
            assertTrue(Files.readString(RadioScreen.file()).contains(url + "a"));
            assertTrue(game.output().contains("[sound] play maksplayer:music"));
            // The lookup uses the station's eight-digit uuid, 1 formatted as 00000001.
            assertTrue(game.output().contains("[directory] GET /json/url/00000001 "));

            // "x" is appended to the text already in the field, so the query becomes jazzx.
            game.run(0, "click 100 187", "type x", "click 380 187");
            for (int i = 0; i < 100 && hint(screen).startsWith("Searching"); i++) game.ticks(1);
            assertEquals("Nothing found for jazzx", hint(screen));

            // internetRadio = false, as Forge sets it when the file is edited: a station is not played.
            RadioConfig.RADIO.set(false);
            // With the setting off, clicking the saved station sets a status message instead of
            // playing.
            game.run(2, "click 240 162", "click 100 66");
            assertEquals("Internet radio is off in your settings", PlayerClient.status.getString());
        } finally {
            http.stop(0);
        }
    }

    private static String station(int id, String name, String codec, String url, String more) {
        // more is inserted as raw JSON members, and id is padded to eight digits.
        return String.format("{\"stationuuid\":\"%08d\",\"name\":\"%s\",\"codec\":\"%s\",\"url\":\"%s\",%s}",
                id, name, codec, url, more);
    }

    private static String hint(RadioScreen screen) throws ReflectiveOperationException {
        // hint is an instance field, so it is read from the given screen.
        var field = RadioScreen.class.getDeclaredField("hint");
        field.setAccessible(true);
        return ((Component) field.get(screen)).getString();
    }
}
