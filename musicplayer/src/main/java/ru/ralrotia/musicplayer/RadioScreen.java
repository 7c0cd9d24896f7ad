/*
 * Shows a paged list of four radio stations per page, either the saved own list or the latest
 * catalogue search results, with rows to play, save or remove a station and fields to search or
 * add one by link. The own list, search results, last query and search state are static, so they
 * outlive any one screen, while page, drafts and hint belong to the screen instance. Each action
 * changes that state and then rebuilds the widgets, which read it afresh; loading runs once before
 * the first build, and saving rewrites the whole file after every change to the list.
 */
package ru.ralrotia.musicplayer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Экран радио: свой список станций и поиск по каталогу ({@link RadioBrowser}).
 *
 * <p>Поиск идёт в фоне ({@link RadioBrowser#search}), результат переносится на главный поток через
 * {@code execute}; {@code searchSerial} отбрасывает ответ от уже не активного поиска.</p>
 */
public class RadioScreen extends Screen {

    record Station(String name, String url) {}

    /**
     * Pretty printing keeps the saved station file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared by every screen instance and capped at 64 entries by loading, the save button and
     * manual adding alike.
     */
    static final List<Station> stations = new ArrayList<>();
    /**
     * Set before reading, so a failed or partial read is never retried and the in-memory list
     * stays authoritative for the rest of the run.
     */
    private static boolean loaded;

    /** Результаты последнего поиска (null — показываем свой список). Живут дольше экрана. */
    private static List<RadioBrowser.Result> results = null;
    /** Что искали в прошлый раз — подставляется в строку, чтобы не печатать заново. */
    private static String lastQuery = "";
    /** Идёт поиск. */
    private static boolean searching;
    /** Номер текущего поиска: устаревший ответ сверяется с ним и отбрасывается. */
    private static int searchSerial;
    /**
     * Clamped on every rebuild, so it may be left out of range by the paging buttons or by
     * removals without harm.
     */
    private int page;

    /**
     * Computed during widget setup and reused by rendering, so they follow the current window
     * size.
     */
    private int left, top, panelWidth;
    private EditBox searchBox;
    private EditBox urlBox;
    /** Начальное значение — последний запрос. */
    private String draftSearch = lastQuery;
    /**
     * Holds the link text across rebuilds; cleared only after a successful add.
     */
    private String draftUrl = "";
    /** Итог очередного действия: «добавлено» или «поиск не прошёл». */
    private Component hint;

    public RadioScreen() {
        super(Component.m_237115_("screen.maksplayer.radio_title"));
    }

    /** Файл со списком станций. */
    static Path file() {
        return PlayerClient.folder().resolve("radio_stations.json");
    }

    /**
     * Expects a JSON array of objects; non-object elements are skipped and a missing name or url
     * becomes an empty string. Any exception, such as a non-array root or unreadable file,
     * silently stops reading and keeps the stations added so far.
     */
    static void load() {
        if (loaded) return;
        loaded = true;
        stations.clear();
        try {
            if (Files.isRegularFile(file())) {
                for (var el : JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                    if (!el.isJsonObject()) continue;
                    var o = el.getAsJsonObject();
                    var name = o.has("name") ? o.get("name").getAsString() : "";
                    var url = o.has("url") ? o.get("url").getAsString() : "";
                    // Некорректные ссылки пропускаются.
                    if (TrackInfo.validUrl(url) && stations.size() < 64) {
                        // A blank name falls back to the link itself, so every row has a visible
                        // label.
                        stations.add(new Station(name.isBlank() ? url : name, url));
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rewrites the whole file from the in-memory list; write errors are swallowed, so the list in
     * memory survives even when the disk copy does not.
     */
    static void save() {
        try {
            var arr = new JsonArray();
            for (var s : stations) {
                var o = new JsonObject();
                o.addProperty("name", s.name());
                o.addProperty("url", s.url());
                arr.add(o);
            }
            Files.createDirectories(PlayerClient.folder());
            Files.writeString(file(), GSON.toJson(arr), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /**
     * Matches by exact link string, so the same stream written differently counts as a separate
     * station.
     */
    private boolean saved(String url) {
        return stations.stream().anyMatch(s -> s.url().equals(url));
    }

    /**
     * Returns the registered button so callers can switch its active flag after creating it.
     */
    private Button button(Component label, int x, int y, int w, Runnable action) {
        return m_142416_(Button.m_253074_(label, b -> action.run())
                .m_252987_(x, y, w, 20).m_253136_());
    }

    private void rebuild() {
        // Набранное не должно пропадать при каждом перестроении.
        if (searchBox != null) draftSearch = searchBox.m_94155_();
        if (urlBox != null) draftUrl = urlBox.m_94155_();
        // Re-runs the widget setup, which creates fresh boxes filled from the drafts saved just
        // above.
        m_232761_();
    }

    public void refresh() {
        rebuild();
    }

    @Override
    protected void m_7856_() {
        load();
        // Panel is at most 380 wide with an 8-pixel margin per side: a 300-wide window gives 284.
        panelWidth = Math.min(380, f_96543_ - 16);
        left = (f_96543_ - panelWidth) / 2;
        // Centres the 240-tall panel vertically but never lets it start above the window.
        top = Math.max(0, (f_96544_ - 240) / 2);
        int count = results != null ? results.size() : stations.size();
        // The last page index is (count - 1) / 4: with 9 entries it is 2, so a stored page 5
        // becomes 2; with 0 entries Java division gives 0, so the page is 0.
        page = Math.max(0, Math.min(page, Math.max(0, (count - 1) / 4)));

        // Id звучащего трека — для отметки ▶ в списке.
        var playingId = PlayerClient.current != null && PlayerClient.sound != null ? PlayerClient.current.info().id() : "";

        for (int i = 0; i < 4; i++) {
            int idx = page * 4 + i;
            if (idx >= count) break;
            // Rows sit 23 pixels apart starting 42 below the panel top, ending above the pager row
            // at 137.
            int y = top + 42 + 23 * i;
            if (results != null) {
                var s = results.get(idx);
                // A row is marked as playing when the current track id equals the station link
                // with a "url:" prefix.
                var on = playingId.equals("url:" + s.url());
                var shown = (on ? "\u25b6 " : "\u266b ") + s.label();
                button(Component.m_237113_(f_96547_.m_92834_(shown, panelWidth - 64)),
                        left + 12, y, panelWidth - 48, () -> {
                            // Запускаем станцию и отмечаем клик в каталоге.
                            PlayerClient.playRadio(s.name(), s.url());
                            RadioBrowser.click(s.uuid());
                            rebuild();
                        });
                button(Component.m_237113_(saved(s.url()) ? "\u2714" : "+"),
                        left + panelWidth - 34, y, 22, () -> {
                            // Rechecked at click time, since the list may have changed since the
                            // button was built.
                            if (!saved(s.url()) && stations.size() < 64) {
                                stations.add(new Station(s.name(), s.url()));
                                save();
                                hint = Component.m_237110_("status.maksplayer.radio_added", s.name());
                            }
                            rebuild();
                        }).f_93623_ = !saved(s.url());
            } else {
                var s = stations.get(idx);
                var on = playingId.equals("url:" + s.url());
                button(Component.m_237113_(f_96547_.m_92834_((on ? "\u25b6 " : "\u266b ") + s.name(), panelWidth - 64)),
                        left + 12, y, panelWidth - 48, () -> {
                            PlayerClient.playRadio(s.name(), s.url());
                            rebuild();
                        });
                // Removes the first station equal to this record, so among duplicates with the
                // same name and link only one goes.
                button(Component.m_237113_("\u2715"), left + panelWidth - 34, y, 22, () -> {
                    stations.remove(s);
                    save();
                    rebuild();
                });
            }
        }

        // Листание нужно и в своём списке, и в результатах поиска.
        button(Component.m_237113_("<"), left + 12, top + 137, 24, () -> {
            // May go below zero only if the button were active on page 0; the clamp in setup keeps
            // the page in range anyway.
            page--;
            rebuild();
        }).f_93623_ = page > 0;
        // Active only while a later page exists: page 0 with 5 entries checks 4 < 5, so it is on.
        button(Component.m_237113_(">"), left + panelWidth - 36, top + 137, 24, () -> {
            page++;
            rebuild();
        }).f_93623_ = (page + 1) * 4 < count;

        // Возврат к своему списку из результатов поиска.
        if (results != null) {
            // Takes the centre of the pager row, where the own list shows its page counter
            // instead.
            button(Component.m_237115_("screen.maksplayer.radio_mine"),
                    left + panelWidth / 2 - 60, top + 137, 120, () -> {
                        results = null;
                        page = 0;
                        hint = null;
                        rebuild();
                    });
        }

        // Text boxes take the panel width minus the 64-wide button beside them and margins.
        int bw = 64;
        searchBox = new EditBox(f_96547_, left + 12, top + 163, panelWidth - 30 - bw, 20,
                Component.m_237115_("screen.maksplayer.radio_search_hint"));
        searchBox.m_94199_(80);
        searchBox.m_257771_(Component.m_237115_("screen.maksplayer.radio_search_hint"));
        // Refilled from the draft so typed text survives rebuilds.
        searchBox.m_94144_(draftSearch);
        m_142416_(searchBox);
        // While a search is running the button shows a busy label and is disabled.
        button(Component.m_237115_(searching
                        ? "screen.maksplayer.radio_searching" : "screen.maksplayer.radio_search"),
                left + panelWidth - 12 - bw, top + 163, bw, this::search)
                .f_93623_ = !searching;

        urlBox = new EditBox(f_96547_, left + 12, top + 188, panelWidth - 30 - bw, 20,
                Component.m_237115_("screen.maksplayer.radio_url"));
        // The link field allows 500 characters, far more than the 80 of the search field.
        urlBox.m_94199_(500);
        urlBox.m_257771_(Component.m_237115_("screen.maksplayer.radio_url"));
        urlBox.m_94144_(draftUrl);
        m_142416_(urlBox);
        button(Component.m_237115_("screen.maksplayer.radio_add"),
                left + panelWidth - 12 - bw, top + 188, bw, this::add);

        // Back is 90 wide and stop 60; the volume slider fills the gap between them.
        int bw2 = 90, bw3 = 60;
        button(Component.m_237115_("screen.maksplayer.back"), left + 12, top + 213, bw2,
                () -> Minecraft.m_91087_().m_91152_(new PlayerScreen()));
        // Общая громкость плеера.
        m_142416_(new AbstractSliderButton(
                left + 15 + bw2, top + 213, panelWidth - 30 - bw2 - bw3 - 3, 20,
                Component.m_237119_(), PlayerClient.volume) {
            { m_5695_(); }

            @Override
            protected void m_5695_() {
                // The slider value runs from 0 to 1; 0.734 is shown as 73.
                m_93666_(Component.m_237110_("screen.maksplayer.volume",
                        Math.round(f_93577_ * 100.0)));
            }

            @Override
            protected void m_5697_() {
                // Writes the shared volume on every change, not only when the slider is released.
                PlayerClient.volume = (float) f_93577_;
            }
        });
        button(Component.m_237115_("screen.maksplayer.stop"),
                left + panelWidth - 12 - bw3, top + 213, bw3, () -> {
                    // Rebuilding after stopping clears the playing mark from the rows.
                    PlayerClient.stop();
                    rebuild();
                });
    }

    /** Запрос идёт на фоновом потоке; ответ переносится на главный поток. */
    private void search() {
        var query = searchBox.m_94155_().trim();
        // Queries under two characters only set a hint, which the next draw shows without a
        // rebuild.
        if (query.length() < 2) {
            hint = Component.m_237115_("status.maksplayer.radio_query_short");
            return;
        }
        lastQuery = query;
        searching = true;
        // Each search gets a new number; a later search raises it, so an earlier answer fails the
        // check below.
        var serial = ++searchSerial;
        hint = Component.m_237110_("status.maksplayer.radio_searching", query);
        rebuild();

        RadioBrowser.search(query).whenComplete((found, error) ->
                Minecraft.m_91087_().execute(() -> {
                    // Ответ устаревшего поиска уже никому не нужен.
                    if (serial != searchSerial) return;
                    searching = false;
                    if (error != null) {
                        // Uses the wrapped cause when there is one, so the hint shows the
                        // underlying error; a null message becomes the text "null".
                        var cause = error.getCause() != null ? error.getCause() : error;
                        hint = Component.m_237110_("status.maksplayer.radio_search_failed", String.valueOf(cause.getMessage()));
                    } else {
                        // Replaces results even when empty, so an empty search still leaves the
                        // own list hidden until the return button is used.
                        results = found;
                        hint = found.isEmpty()
                                ? Component.m_237110_("status.maksplayer.radio_nothing", query)
                                : Component.m_237110_("status.maksplayer.radio_found", found.size(), query);
                    }
                    // Also resets the page of the screen that started the search, which may no
                    // longer be shown.
                    page = 0;
                    // The screen may have been closed, or closed and opened anew, while the answer
                    // came: the one open now takes the hint and is rebuilt.
                    if (Minecraft.m_91087_().f_91080_ instanceof RadioScreen open) {
                        open.hint = hint;
                        open.page = 0;
                        open.rebuild();
                    }
                }));
    }

    /** Добавление станции по ссылке, без сетевой проверки. */
    private void add() {
        // The name comes from the search box, so text typed there becomes the station label.
        var url = urlBox.m_94155_().trim();
        var name = searchBox.m_94155_().trim();
        if (!TrackInfo.validUrl(url)) { hint = Component.m_237115_("status.maksplayer.radio_bad_url"); return; }
        // Без подписи (или когда строка поиска занята запросом) подписью служит хост адреса.
        if (name.isEmpty() || results != null) {
            try { name = URI.create(url).getHost(); } catch (Exception e) { name = "Radio"; }
            // A link without a host part yields null here, so the fixed label is used instead.
            if (name == null) name = "Radio";
        }
        if (stations.size() >= 64) { hint = Component.m_237115_("status.maksplayer.radio_full"); return; }
        // Labels longer than 60 characters are cut to 60.
        stations.add(new Station(name.length() > 60 ? name.substring(0, 60) : name, url));
        save();
        // Adding always switches back to the own list so the new row is visible.
        results = null;
        // Сразу показываем страницу с добавленным.
        page = (stations.size() - 1) / 4;
        draftSearch = "";
        draftUrl = "";
        hint = Component.m_237110_("status.maksplayer.radio_added", name);
        // Calls setup directly instead of rebuild, which would copy the box contents back over the
        // drafts just cleared.
        m_232761_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Both the main and keypad Enter keys are handled; other keys go to the base screen.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter в строке запроса ищет, в строке ссылки — добавляет.
            if (searchBox != null && searchBox.m_93696_()) { search(); return true; }
            if (urlBox != null && urlBox.m_93696_()) { add(); return true; }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // A one-pixel accent border drawn first, then the panel body and the 32-tall header over
        // it.
        g.m_280509_(left - 1, top - 1, left + panelWidth + 1, top + 241, 0xFF46C9B9);
        g.m_280509_(left, top, left + panelWidth, top + 240, 0xFF151C29);
        g.m_280509_(left, top, left + panelWidth, top + 32, 0xFF233348);
        g.m_280614_(f_96547_, Component.m_237115_("screen.maksplayer.radio_title"),
                left + 12, top + 8, 0xFF70EFCF, false);
        // Status priority: the action hint first, else the playing track with a note sign, else
        // the player status.
        String txt = hint != null ? hint.getString() : PlayerClient.status.getString();
        var now = PlayerClient.nowPlaying();
        if (hint == null && now != null) txt = "\u266a " + now;
        g.m_280056_(f_96547_, f_96547_.m_92834_(txt, panelWidth - 24), left + 12, top + 22, 0xFFDCE8F5, false);
        // Help text appears only when the own list is shown and empty.
        if (results == null && stations.isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.maksplayer.radio_empty"), f_96543_ / 2, top + 66, 0xFFDCE8F5);
            g.m_280653_(f_96547_, Component.m_237115_("screen.maksplayer.radio_hint"), f_96543_ / 2, top + 83, 0xFFA6B8CD);
            g.m_280653_(f_96547_, Component.m_237115_("screen.maksplayer.radio_formats"), f_96543_ / 2, top + 100, 0xFFA6B8CD);
        }
        if (results == null) {
            // Page count is ceil(size / 4) with at least 1: 5 stations give 2, none give 1.
            g.m_280653_(f_96547_, Component.m_237110_("screen.maksplayer.radio_pages",
                            page + 1, Math.max(1, (stations.size() + 3) / 4)),
                    f_96543_ / 2, top + 143, 0xFFA6B8CD);
        }
        // Widgets are drawn last, on top of the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_86600_() {
        // Both boxes are null until the first widget setup, hence the checks.
        if (searchBox != null) searchBox.m_94120_();
        if (urlBox != null) urlBox.m_94120_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
