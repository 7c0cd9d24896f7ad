// Stand-in for Forge's ForgeConfigSpec: named values with comments, kept in a TOML file that the
// game reads at start and writes when a value is saved.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    /** Reads the file if it exists, then writes it back with every value, as the game does on load. */
    public void load(Path path) throws IOException {
        file = path;
        if (Files.isRegularFile(path)) {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String text = line.trim();
                if (text.startsWith("#") || !text.contains("=")) continue;
                String name = text.substring(0, text.indexOf('=')).trim();
                String raw = text.substring(text.indexOf('=') + 1).trim();
                for (ConfigValue<?> value : values) {
                    if (value.name.equals(name)) value.parse(raw);
                }
            }
        }
        write();
    }

    private void write() throws IOException {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            if (value.comment != null) out.append("#").append(value.comment).append('\n');
            out.append(value.name).append(" = ").append(value.text()).append("\n\n");
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean fallback) {
            return add(new BooleanValue(name, fallback));
        }

        public ConfigValue<String> define(String name, String fallback) {
            return add(new ConfigValue<>(name, fallback));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        final String name;
        private final T fallback;
        private T value;
        String comment;
        ForgeConfigSpec spec;

        ConfigValue(String name, T fallback) {
            this.name = name;
            this.fallback = fallback;
        }

        /**
         * Falls back to the default when nothing was loaded or set; the game throws if a value is
         * read before its config is loaded.
         */
        public T get() {
            return value == null ? fallback : value;
        }

        public void set(T value) {
            this.value = value;
        }

        public void save() {
            try {
                spec.write();
            } catch (IOException error) {
                standin.Log.error("saving config", error);
            }
        }

        String text() {
            return "\"" + get() + "\"";
        }

        @SuppressWarnings("unchecked")
        void parse(String raw) {
            // Strips only the outer quotes and leaves escapes such as \n as typed, which a TOML
            // reader would decode.
            value = (T) raw.replaceAll("^\"|\"$", "");
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String name, boolean fallback) {
            super(name, fallback);
        }

        @Override
        String text() {
            return String.valueOf(get());
        }

        /**
         * Any text but true reads as false, where the game replaces a value of the wrong type with
         * the default.
         */
        @Override
        void parse(String raw) {
            set(Boolean.parseBoolean(raw));
        }
    }
}
