// Stand-in for the Living Village mod's village data (ru.ralrotia.village.Villages), as the phone's
// village app reads it by reflection: Villages$Data.get(ServerLevel).villages, each village's title(),
// center, level, builtCount() and events (key(), args(), day()). The villages come from the file
// world/villages.json in the game folder, read at each call; none when it is absent. Its form:
// [{"title": "Oakvale", "center": [40, 64, -25], "level": 3, "buildings": ["house", "farm"],
//   "events": [{"key": "The %s was built", "args": ["farm"], "day": 4}]}]
package ru.ralrotia.village;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Villages {
    private Villages() {
    }

    public static final class Data {
        /** The villages by their place in the file. */
        public final Map<Integer, Village> villages = new LinkedHashMap<>();

        static Data get(ServerLevel level) throws IOException {
            Data data = new Data();
            Path file = FMLPaths.GAMEDIR.get().resolve("world/villages.json");
            if (!Files.exists(file)) return data;
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject village = element.getAsJsonObject();
                JsonArray center = village.getAsJsonArray("center");
                data.villages.put(data.villages.size(), new Village(village.get("title").getAsString(),
                        new BlockPos(center.get(0).getAsInt(), center.get(1).getAsInt(), center.get(2).getAsInt()),
                        village.get("level").getAsInt(), village.getAsJsonArray("buildings").size(),
                        List.of(new Gson().fromJson(village.get("events"), Event[].class))));
            }
            return data;
        }
    }

    public static final class Village {
        private final String title;
        public final BlockPos center;
        public final int level;
        private final int built;
        public final List<Event> events;

        Village(String title, BlockPos center, int level, int built, List<Event> events) {
            this.title = title;
            this.center = center;
            this.level = level;
            this.built = built;
            this.events = events;
        }

        public Component title() {
            return Component.m_237113_(title);
        }

        public int builtCount() {
            return built;
        }
    }

    /** What happened in a village on a day: a translation key and its arguments. */
    public record Event(String key, String[] args, long day) {
    }
}
