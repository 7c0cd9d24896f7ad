package ru.ralrotia.musicplayer;

import java.net.URI;
import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One track as both sides pass it around: "file:" + file name with the file's SHA-256 and size,
 * or "url:" + address for a radio stream (no duration, hash or size).
 */
public record TrackInfo(String id, String title, long durationMs, String hash, int bytes) {
    /** Longest address a station may have; RadioScreen's URL box takes the same. */
    public static final int MAX_URL = 500;
    public static final int MAX_ID = MAX_URL + 4, MAX_TITLE = 256;

    public static TrackInfo radio(String name, String url) {
        return new TrackInfo("url:" + url, name, 0, "", 0);
    }

    public boolean stream() {
        return id.startsWith("url:");
    }

    /** The address of a stream; "" for a file track. */
    public String url() {
        return stream() ? id.substring(4) : "";
    }

    /** Whether a track that came from the other side may be used. */
    public boolean valid() {
        if (id == null || title == null || hash == null || id.length() > MAX_ID || title.length() > MAX_TITLE) {
            return false;
        }
        if (stream()) {
            return validUrl(url()) && hash.isEmpty() && bytes == 0 && durationMs == 0;
        }
        if (!id.startsWith("file:")) {
            return false;
        }
        String name = id.substring(5);
        return !name.isBlank() && !name.contains("/") && !name.contains("\\")
                && hash.matches("[0-9a-f]{64}") && bytes > 0 && bytes <= MusicFiles.MAX_FILE
                && durationMs >= 0 && durationMs <= 3_600_000;
    }

    /** The normalised copy both sides agree on: a trimmed title, never blank. */
    public TrackInfo canonical() {
        String name = title.strip();
        if (name.isEmpty()) {
            name = stream() ? url() : id.substring(id.indexOf(':') + 1);
        }
        if (name.length() > MAX_TITLE) {
            name = name.substring(0, MAX_TITLE);
        }
        return new TrackInfo(id, name, durationMs, hash, bytes);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130072_(id, MAX_ID);
        buffer.m_130072_(title, MAX_TITLE);
        buffer.writeLong(durationMs);
        buffer.m_130072_(hash, 64);
        buffer.m_130130_(bytes);
    }

    public static TrackInfo read(FriendlyByteBuf buffer) {
        return new TrackInfo(buffer.m_130136_(MAX_ID), buffer.m_130136_(MAX_TITLE), buffer.readLong(),
                buffer.m_130136_(64), buffer.m_130242_());
    }

    /** An absolute http(s) address with a host, at most MAX_URL characters (URI refuses white space). */
    public static boolean validUrl(String url) {
        if (url == null || url.isEmpty() || url.length() > MAX_URL) {
            return false;
        }
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null;
        } catch (IllegalArgumentException bad) {
            return false;
        }
    }
}
