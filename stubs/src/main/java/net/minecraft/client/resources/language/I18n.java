// Stand-in for Minecraft's I18n: English strings from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.client.resources.language;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class I18n {
    private static Map<String, String> table;

    private I18n() {
    }

    /**
     * Built once, on first use, and never rebuilt here; the game replaces its language table
     * whenever resources reload or the language changes.
     */
    private static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            try {
                Enumeration<URL> files = I18n.class.getClassLoader().getResources("META-INF/mods.toml");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            if (line.trim().startsWith("modId")) load(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                        }
                    }
                }
                load("minecraft");
            } catch (IOException ignored) {
            }
        }
        return table;
    }

    private static void load(String namespace) throws IOException {
        try (InputStream in = I18n.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }

    public static String m_118938_(String key, Object... args) {
        String format = table().getOrDefault(key, key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (IllegalFormatException bad) {
            return "Format error: " + format;
        }
    }

    public static boolean m_118936_(String key) {
        return table().containsKey(key);
    }
}
