package ru.ralrotia.musicplayer;

import java.util.Locale;

/** Format detection by file name and leading bytes. */
public final class AudioFormats {
    private AudioFormats() {
    }

    public static boolean isMp3Name(String name) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so ".MP3" matches
        // everywhere.
        return name.toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    public static boolean isOggName(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".ogg");
    }

    public static boolean supportedName(String name) {
        return isMp3Name(name) || isOggName(name);
    }

    /** OggS capture pattern, "ID3" tag or an MPEG audio frame sync. Otherwise this is not audio. */
    public static boolean looksSupported(byte[] header) {
        if (header.length >= 4 && header[0] == 'O' && header[1] == 'g' && header[2] == 'g' && header[3] == 'S') {
            return true;
        }
        if (header.length >= 3 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            return true;
        }
        // A first byte of 0xFF plus the top three bits of the second byte set is the 11-bit MPEG
        // frame sync, so only two bytes are needed here.
        return header.length >= 2 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xE0) == 0xE0;
    }
}
