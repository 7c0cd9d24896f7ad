/*
 * Checks that oggDuration reads a track's length in milliseconds from an Ogg file and throws
 * IOException when given an MP3 file.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PlayerClientTest {
    private static Path resource(String name) throws Exception {
        return Path.of(PlayerClientTest.class.getResource("/" + name).toURI());
    }

    @Test
    void oggDuration() throws Exception {
        // tone.ogg: 44,100 samples at 22050 Hz
        assertEquals(2000, PlayerClient.oggDuration(resource("tone.ogg")));
        // An MP3 file is not Ogg, so the reader must refuse it instead of returning a length.
        assertThrows(IOException.class, () -> PlayerClient.oggDuration(resource("tone.mp3")));
    }
}
