// Stand-in for the online station directory the radio screen searches (not Minecraft): an HTTPS proxy
// on 127.0.0.1 that this JVM reaches through https.proxyHost/https.proxyPort. It takes CONNECT only for
// the directory's host names and serves TLS for them itself, with a key keytool makes for the run in a
// temp folder (set as javax.net.ssl.trustStore; other hosts get 502, 127.0.0.1 is never proxied). It
// answers from a station file, a JSON array of stations as the directory gives them, read at each
// request: /json/stations/search?name=Q gives those whose name holds Q in any case (file order, other
// parameters ignored), /json/url/UUID (a click) gives that station. Each request is printed.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the radio screen's directory requests locally. start makes a two-day EC key with
 * keytool, binds a loopback port and sets the JVM's proxy and trust-store properties, then an
 * accept thread hands each socket to serve on a thread of its own. serve reads the CONNECT head,
 * turns the socket into a TLS tunnel with that key, reads the inner request head and builds the
 * JSON reply from the station file. The trust store only takes effect if start runs before the JVM
 * first makes its default TLS context.
 */
public final class Directory {
    private static final String DOMAIN = ".api.radio-browser.info";
    private static final char[] PASS = "standin".toCharArray();

    private Directory() {
    }

    /** Makes the key, starts the proxy and points this JVM's HTTPS proxy and trust store at it. */
    public static void start(Path stations) throws Exception {
        Path store = Files.createTempDirectory("directory").resolve("directory.p12");
        store.getParent().toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(PASS),
                "-alias", "directory", "-keyalg", "EC", "-validity", "2", "-dname", "CN=directory",
                "-ext", "SAN=dns:*" + DOMAIN).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), PASS), PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = proxy.accept();
                    new Thread(() -> serve(socket, tls, stations), "Directory").start();
                } catch (IOException error) {
                    return;
                }
            }
        }, "Directory proxy");
        accept.setDaemon(true);
        accept.start();
        Log.line("directory", "proxy 127.0.0.1:" + proxy.getLocalPort() + ", stations from " + stations);
    }

    private static void serve(Socket socket, SSLContext tls, Path stations) {
        try (socket) {
            String connect = head(socket.getInputStream());
            String host = connect.split(" ")[1].replaceFirst(":\\d+$", "");
            if (!connect.startsWith("CONNECT ") || !host.endsWith(DOMAIN)) {
                Log.line("directory", "refused " + connect);
                socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // Only the inner request's head is read; any body is left unread, and each tunnel
            // answers one request and then closes.
            try (Socket secure = tls.getSocketFactory().createSocket(socket, null, true)) {
                String request = head(secure.getInputStream());
                Log.line("directory", request);
                String path = request.split(" ")[1];
                JsonArray all = JsonParser.parseString(Files.readString(stations)).getAsJsonArray();
                JsonElement body = null;
                if (path.startsWith("/json/stations/search?")) {
                    String name = "";
                    for (String pair : path.substring(path.indexOf('?') + 1).split("&"))
                        if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                    JsonArray found = new JsonArray();
                    for (JsonElement station : all)
                        if (text(station, "name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) found.add(station);
                    body = found;
                } else if (path.startsWith("/json/url/")) {
                    for (JsonElement station : all) {
                        if (!text(station, "stationuuid").equals(path.substring(10))) continue;
                        JsonObject click = new JsonObject();
                        click.addProperty("ok", true);
                        click.addProperty("stationuuid", text(station, "stationuuid"));
                        click.addProperty("name", text(station, "name"));
                        click.addProperty("url", text(station, "url"));
                        body = click;
                    }
                }
                byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
                secure.getOutputStream().write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                        + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                secure.getOutputStream().write(bytes);
            }
        } catch (IOException | RuntimeException error) {
            Log.line("directory", "failed: " + error);
        }
    }

    private static String text(JsonElement station, String key) {
        JsonElement value = station.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Reads a request's head and returns its first line. */
    private static String head(InputStream in) throws IOException {
        String first = null;
        while (true) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0) throw new IOException("closed");
                if (b != '\r') line.write(b);
            }
            if (line.size() == 0) return first;
            if (first == null) first = line.toString(StandardCharsets.US_ASCII);
        }
    }
}
