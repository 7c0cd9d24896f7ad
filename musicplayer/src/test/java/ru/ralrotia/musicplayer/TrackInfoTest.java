/*
 * Tests TrackInfo with no game running: writing to a FriendlyByteBuf and reading back gives an
 * equal track and uses up every byte; valid accepts file tracks with a 64-character lowercase hex
 * hash, a size from 1 to MusicFiles.MAX_FILE and no slash in the name; radio tracks must have http
 * or https URLs with no spaces and at most MAX_URL characters; canonical trims the title or falls
 * back to the file name.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class TrackInfoTest {
    /**
     * 4 × 16 = 64 lowercase hex characters, the length of a SHA-256 hex string.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);

    private static TrackInfo file(String name, String hash, int bytes) {
        return new TrackInfo("file:" + name, "Song", 2000, hash, bytes);
    }

    @Test
    void roundTripsThroughBuffer() {
        // Non-ASCII id and title, so the round trip covers multi-byte strings.
        TrackInfo track = new TrackInfo("file:песня.ogg", "Песня", 123_456, HASH, 6294);
        FriendlyByteBuf out = new FriendlyByteBuf();
        track.write(out);
        FriendlyByteBuf in = new FriendlyByteBuf(out.array());
        assertEquals(track, TrackInfo.read(in));
        assertEquals(0, in.readableBytes());
    }

    @Test
    void fileTrackRules() {
        assertTrue(file("song.ogg", HASH, 6294).valid());
        assertTrue(file("song.ogg", HASH, MusicFiles.MAX_FILE).valid());
        assertFalse(file("song.ogg", HASH.toUpperCase(), 6294).valid());
        // 63 characters is refused, as is upper case.
        assertFalse(file("song.ogg", HASH.substring(1), 6294).valid());
        assertFalse(file("song.ogg", HASH, 0).valid());
        assertFalse(file("song.ogg", HASH, MusicFiles.MAX_FILE + 1).valid());
        assertFalse(file("dir/song.ogg", HASH, 6294).valid());
    }

    @Test
    void streamTrackRules() {
        assertTrue(TrackInfo.radio("Jazz", "https://radio.example/jazz").valid());
        // A url: track built by hand with a hash is refused, unlike the one built by radio().
        assertFalse(new TrackInfo("url:https://radio.example/jazz", "Jazz", 0, HASH, 0).valid());
        assertFalse(TrackInfo.radio("Jazz", "ftp://radio.example/jazz").valid());
        assertFalse(TrackInfo.radio("Jazz", "http://radio.example/a b").valid());
        String base = "http://radio.example/";
        // Exactly MAX_URL characters passes and one more fails.
        assertTrue(TrackInfo.validUrl(base + "x".repeat(TrackInfo.MAX_URL - base.length())));
        assertFalse(TrackInfo.validUrl(base + "x".repeat(TrackInfo.MAX_URL - base.length() + 1)));
    }

    @Test
    void canonicalTrimsTitle() {
        assertEquals("Song", new TrackInfo("file:a.ogg", "  Song \t", 0, HASH, 1).canonical().title());
        // A blank title falls back to the name after file:.
        assertEquals("a.ogg", new TrackInfo("file:a.ogg", "   ", 0, HASH, 1).canonical().title());
    }
}
