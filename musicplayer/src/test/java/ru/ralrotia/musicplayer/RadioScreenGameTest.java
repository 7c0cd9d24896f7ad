package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Job 6: the radio screen's saved stations, a station added by URL streaming, a bad URL, a failed search. */
class RadioScreenGameTest {
    @TempDir
    Path dir;

    @Test
    void stationsStreamAndSearchFails() throws Exception {
        byte[] tone = RadioScreenGameTest.class.getResourceAsStream("/tone.mp3").readAllBytes();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length is sent up front with one copy of the tone, so the stream ends after that
            // copy.
            exchange.sendResponseHeaders(200, tone.length);
            try (var out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        http.start();
        // Everything but 127.0.0.1 goes through a local proxy that refuses to tunnel, so the directory
        // search fails here without any outside address being contacted.
        List<String> tunnels = new CopyOnWriteArrayList<>();
        ServerSocket proxy = new ServerSocket();
        proxy.bind(new InetSocketAddress("127.0.0.1", 0));
        Thread refuser = new Thread(() -> {
            while (true) {
                try (Socket socket = proxy.accept()) {
                    var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    String line = in.readLine();
                    tunnels.add(String.valueOf(line));
                    while (line != null && !line.isEmpty()) line = in.readLine();
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException closed) {
                    // An IOException ends the thread only once the server socket is closed; other
                    // failures go on to the next connection.
                    if (proxy.isClosed()) return;
                }
            }
        });
        // A daemon thread does not keep the JVM running while accept is still blocked.
        refuser.setDaemon(true);
        refuser.start();
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException error) {
            }
        });
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/tone.mp3";
            Path saved = dir.resolve("music_player/radio_stations.json");
            Files.createDirectories(saved.getParent());
            // The ftp entry is dropped on load, leaving only Saved in the list.
            Files.writeString(saved, "[{\"name\":\"Saved\",\"url\":\"" + url + "\"},{\"name\":\"Bad\",\"url\":\"ftp://x\"}]");
            GameHarness game = new GameHarness(dir);
            game.run(2, "give maksplayer:player", "use 0 63 2 up", "use 0 64 2 north", "click 280 11");
            RadioScreen screen = assertInstanceOf(RadioScreen.class, Minecraft.m_91087_().f_91080_);
            assertEquals(List.of(new RadioScreen.Station("Saved", url)), RadioScreen.stations);

            // The ?2 suffix makes the new address differ from the saved one, so both are kept.
            game.run(2, "click 100 212", "type " + url + "?2", "click 380 212");
            assertEquals(List.of(url, url + "?2"), urls(saved));
            // Text without an http or https address is refused with a hint, and no station is
            // added.
            game.run(2, "click 100 212", "type notaurl", "click 380 212");
            assertEquals("Enter an http or https address", hint(screen));
            assertEquals(2, RadioScreen.stations.size());

            game.run(2, "click 100 86");
            // A station played by address gets the id url: followed by that address.
            assertEquals("url:" + url + "?2", PlayerClient.current.info().id());
            // Waits up to 80 ticks for the first sound to end before checking the size of its WAV
            // file.
            for (int i = 0; i < 80 && !game.output().contains("[sound] end 0001"); i++) game.ticks(1);
            assertTrue(Files.size(dir.resolve("sounds/0001-maksplayer-music.wav")) > 80_000, "the whole stream was heard");

            game.run(2, "click 407 66");
            // The click removes the first station, leaving only the ?2 address saved.
            assertEquals(List.of(url + "?2"), urls(saved));

            game.run(0, "click 100 187", "type jazz", "click 380 187");
            for (int i = 0; i < 100 && !hint(screen).startsWith("Search failed"); i++) game.ticks(1);
            assertTrue(hint(screen).startsWith("Search failed: "), hint(screen));
            // At least one tunnel request must reach the proxy, and each must be a CONNECT to the
            // directory's API host on port 443, so the search reached outside only through it.
            assertFalse(tunnels.isEmpty());
            tunnels.forEach(line -> assertTrue(line.matches("CONNECT \\w+\\.api\\.radio-browser\\.info:443 .*"), line));
        } finally {
            ProxySelector.setDefault(previous);
            proxy.close();
            http.stop(0);
        }
    }

    private static List<String> urls(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonArray().asList().stream()
                .map(station -> station.getAsJsonObject().get("url").getAsString()).toList();
    }

    private static String hint(RadioScreen screen) throws ReflectiveOperationException {
        // Renaming the field makes this throw NoSuchFieldException.
        var field = RadioScreen.class.getDeclaredField("hint");
        field.setAccessible(true);
        return ((Component) field.get(screen)).getString();
    }
}
