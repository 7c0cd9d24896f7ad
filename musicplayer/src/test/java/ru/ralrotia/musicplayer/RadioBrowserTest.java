/*
 * Feeds RadioBrowser.parse hand-built station JSON and checks which stations come back and how
 * they are reported; station formats one object with the fields parse reads. The cases show parse
 * dropping stations whose last check failed, codecs other than MP3 or OGG, playlists ending in
 * m3u8 in any case, and blank names. It takes url_resolved when that is a valid address and url
 * otherwise, upper-cases the codec, cuts names to 60 characters and drops a repeat of a cut name
 * at the same address. A non-array root gives nothing, and at most 40 stations are kept.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RadioBrowserTest {
    private static String station(String name, String codec, String url, String resolved, int check) {
        return String.format("{\"name\":\"%s\",\"codec\":\"%s\",\"url\":\"%s\",\"url_resolved\":\"%s\","
                + "\"lastcheckok\":%d}", name, codec, url, resolved, check);
    }

    @Test
    void keepsOnlyPlayableStations() {
        String longName = "L".repeat(60);
        String json = "[" + String.join(",",
                station("Jazz", "mp3", "http://a.example/old", "http://a.example/jazz", 1),
                station("Aac", "AAC", "", "http://a.example/aac", 1),
                station("Down", "MP3", "", "http://a.example/down", 0),
                station("Rock", "OGG", "http://a.example/rock", "not a url", 1),
                station("Hls", "MP3", "http://a.example/hls", "http://a.example/live.M3U8", 1),
                station("  ", "MP3", "", "http://a.example/blank", 1),
                station(longName + "one", "MP3", "", "http://a.example/long", 1),
                station(longName + "two", "MP3", "", "http://a.example/long", 1),
                station(longName, "MP3", "", "http://a.example/other", 1)) + "]";
        List<String> kept = RadioBrowser.parse(json).stream()
                .map(r -> r.name() + "|" + r.url() + "|" + r.codec()).toList();
        assertEquals(List.of("Jazz|http://a.example/jazz|MP3", "Rock|http://a.example/rock|OGG",
                longName + "|http://a.example/long|MP3", longName + "|http://a.example/other|MP3"), kept);
    }

    @Test
    void rootAndCap() {
        assertTrue(RadioBrowser.parse("{\"name\":\"Jazz\"}").isEmpty());
        String json = IntStream.range(0, 50)
                .mapToObj(i -> station("S" + i, "MP3", "", "http://a.example/" + i, 1))
                .collect(Collectors.joining(",", "[", "]"));
        assertEquals(40, RadioBrowser.parse(json).size());
    }
}
