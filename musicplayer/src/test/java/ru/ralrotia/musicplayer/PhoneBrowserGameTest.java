package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;

/** Issue 9, job 3: the phone's browser on the MCEF stand-in; and the address it makes of typed text. */
class PhoneBrowserGameTest {
    @TempDir
    Path dir;

    @Test
    void browsesLocalPages() throws Exception {
        // Port 0 lets the system pick a free port. The handler writes the request path in a
        // heading and links / to two and every other path back to /.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] page = ("<h1>" + path + "</h1><a href=\"" + (path.equals("/") ? "two" : "/") + "\">next</a>").getBytes();
            // /go answers 302 to /, so the address typed as base + go appears in the expected log
            // as a load of base; /go itself is never listed.
            if (path.equals("/go")) exchange.getResponseHeaders().add("Location", "/");
            exchange.sendResponseHeaders(path.equals("/go") ? 302 : 200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        // Outside addresses go to a closed local port, so the home page fails without reaching out.
        int closed;
        // Binding port 0 on loopback and closing the socket at once leaves a port number with no
        // listener, so proxied connections are refused quickly.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        for (String scheme : List.of("http", "https")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(closed));
        }
        try {
            // base ends in a slash, so base + go and base + two are the server's /go and /two.
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            GameHarness game = new GameHarness(dir);
            game.run(2, "give maksplayer:phone", "key R", "key RIGHT", "key RIGHT", "click 184 49");
            // error is the ink of whatever the failed startup load drew.
            long error = ink();
            // The page ends at the bottom of the app's panel (GUI y 258), above the phone's lower edge.
            game.run(2, "shot " + dir.resolve("page.png"));
            BufferedImage shot = ImageIO.read(dir.resolve("page.png").toFile());
            // The mask 0xFFFFFF drops alpha so only the RGB colour is compared.
            assertEquals(0xFFFFFF, shot.getRGB(480, 500) & 0xFFFFFF);
            assertTrue((shot.getRGB(480, 530) & 0xFFFFFF) != 0xFFFFFF);
            game.run(2, "click 200 50");
            game.run(2, Collections.nCopies(22, "key BACKSPACE").toArray(String[]::new));
            game.run(2, "type " + base + "go", "key ENTER");
            long one = ink();
            game.run(2, "click 176 92");
            long two = ink();
            // The redirected page must differ from both the error page and the linked page; the
            // message prints all three counts.
            assertTrue(error > 0 && one > 0 && two > 0 && one != two && one != error, error + " " + one + " " + two);
            game.run(2, "click 248 50", "click 266 50", "click 302 50");
            assertInstanceOf(PhoneBrowserFull.class, Minecraft.m_91087_().f_91080_);
            game.run(2, "click 29 10", "click 8 50");
            game.run(25, "key ESCAPE");
            assertInstanceOf(PhoneScreen.class, Minecraft.m_91087_().f_91080_);
            assertEquals(base, PhoneBrowser.lastUrl);
            assertEquals(List.of("cannot load https://www.google.com", "load " + base, "load " + base + "two",
                    "load " + base, "load " + base, "load " + base + "two", "load " + base),
                    game.output().lines().filter(line -> line.startsWith("[browser] "))
                            .map(line -> line.substring(10).split(": ")[0]).toList());
            game.game.quit();
        } finally {
            // Stopping in finally frees the server port even when an assertion fails before quit.
            http.stop(0);
        }
    }

    /** The dark pixels of the page the phone draws. */
    private static long ink() {
        // Reads every pixel of the image behind PhoneBrowser.tex in one getRGB call and counts
        // those whose low byte, the blue channel of the ARGB int, is below 0x80. A white page
        // gives 0, and dark text raises the count.
        BufferedImage page = Minecraft.m_91087_().m_91097_().image(PhoneBrowser.tex);
        return Arrays.stream(page.getRGB(0, 0, page.getWidth(), page.getHeight(), null, 0, page.getWidth()))
                .filter(rgb -> (rgb & 0xFF) < 0x80).count();
    }

    @Test
    void typedTextBecomesAnAddressOrASearch() {
        assertEquals(PhoneBrowser.HOME, PhoneBrowser.toUrl("  "));
        assertEquals("http://127.0.0.1/a b", PhoneBrowser.toUrl(" http://127.0.0.1/a b "));
        assertEquals("https://example.org/x", PhoneBrowser.toUrl("example.org/x"));
        assertEquals("https://www.google.com/search?q=jazz+%26+blues.mp3", PhoneBrowser.toUrl("jazz & blues.mp3"));
    }
}
