/*
 * Client screen for a music player that lists PlayerClient's tracks four per page, with a seek bar
 * you can drag, keyboard and button jumps, transport, volume and repeat controls, theme and form
 * switches, and access controls for a placed radio block that only its owner sees. m_7856_ builds
 * every widget from the current PlayerClient state, and most button actions change that state and
 * then call m_232761_ so the widgets match it again. m_88315_ and renderProgress draw the panel,
 * the cover and the progress bar on every frame. The mouse handlers, jump and shownPosition share
 * the seek fields, so the bar keeps showing the requested position until playback reports it.
 * Files dropped onto the screen are copied into the player folder, which is then scanned again.
 */
package ru.ralrotia.musicplayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.lwjgl.glfw.GLFW;

public class PlayerScreen extends Screen {
    /**
     * Panel height in pixels. It is used both to center the panel vertically and to draw its
     * frame.
     */
    private static final int HEIGHT = 294;
    /**
     * Zero-based page of four tracks. m_7856_ clamps it each time the layout is built.
     */
    private int page;
    private int left;
    private int top;
    private int panelWidth;
    private boolean dragging;
    /**
     * Track position under the cursor while the bar is being dragged. shownPosition returns it
     * instead of the playback position.
     */
    private long dragMs;
    /**
     * Position of the last requested seek, or -1 when there is none.
     */
    private long previewMs = -1;
    private long previewAt;
    private Object previewSound;
    private final long openedAt = System.currentTimeMillis();
    /**
     * Null when no form button was added. m_88315_ updates its label on every frame, because
     * clicking it changes the form without rebuilding the widgets.
     */
    private Button formButton;

    /**
     * The form index from PlayerClient.form() selects the key suffix from RadioForms.NAMES, so it
     * must be a valid index into that array.
     */
    private static Component formLabel() {
        return Component.m_237110_("screen.maksplayer.form", Component.m_237115_("form.maksplayer." + RadioForms.NAMES[PlayerClient.form()]));
    }

    /**
     * Lets other code rebuild the widgets after PlayerClient state changes outside this screen.
     */
    public void refresh() {
        m_232761_();
    }

    public PlayerScreen() {
        super(Component.m_237115_("screen.maksplayer.title"));
    }

    /**
     * Wraps the action so the button argument is ignored. Buttons made here are 20 px high, and
     * the ones made by small are 16 px high.
     */
    private Button button(String label, int x, int y, int width, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label), button -> action.run()).m_252987_(x, y, width, 20).m_253136_());
    }

    private Button small(String label, int x, int y, int width, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label), button -> action.run()).m_252987_(x, y, width, 16).m_253136_());
    }

    private RadioTheme theme() {
        return RadioTheme.get(PlayerClient.theme());
    }

    /**
     * The bar is inset 48 px on each side. For example, a panel width of 380 gives a bar 284 px
     * wide.
     */
    private int barX0() {
        return left + 48;
    }

    private int barX1() {
        return left + panelWidth - 48;
    }

    private int barY() {
        return top + 180;
    }

    /**
     * The panel is at most 380 px wide and keeps 8 px of margin on narrow windows. A 300 px window
     * gives panelWidth 284 and left 8. top never goes below 0, so a panel taller than the window
     * starts at the top edge.
     */
    protected void m_7856_() {
        panelWidth = Math.min(380, f_96543_ - 16);
        left = (f_96543_ - panelWidth) / 2;
        top = Math.max(0, (f_96544_ - HEIGHT) / 2);
        // This button swaps its own label in place instead of rebuilding the widgets.
        m_142416_(Button.m_253074_(RadioInventoryScreen.effectsLabel(), button -> {
            RadioInventoryScreen.toggleEffects();
            button.m_93666_(RadioInventoryScreen.effectsLabel());
        }).m_252987_((left + panelWidth) - 96, top + 3, 84, 16).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.maksplayer.radio"), button -> {
            f_96541_.m_91152_(new RadioScreen());
        }).m_252987_((left + panelWidth) - 184, top + 3, 84, 16).m_253136_());
        // The form button is added only for a known source that is neither a phone nor a
        // gramophone.
        if (PlayerClient.source == null || RadioSource.phone(PlayerClient.source) || RadioSource.gramophone(f_96541_.f_91073_, PlayerClient.source)) {
            this.formButton = null;
        } else {
            this.formButton = m_142416_(Button.m_253074_(formLabel(), button -> {
                PlayerClient.setForm(PlayerClient.form() + 1);
            }).m_252987_(left + 36, top + 36, 84, 16).m_253136_());
        }
        boolean themeable = PlayerClient.themeable();
        // As with the paging and seek buttons below, the returned button's f_93623_ flag is set
        // from a condition, here themeable.
        small("◀", left + 12, top + 36, 20, () -> {
            PlayerClient.setTheme(PlayerClient.theme() - 1);
        }).f_93623_ = themeable;
        small("▶", left + panelWidth - 32, top + 36, 20, () -> {
            PlayerClient.setTheme(PlayerClient.theme() + 1);
        }).f_93623_ = themeable;
        int size = PlayerClient.tracks.size();
        // Java integer division truncates toward zero, so an empty list gives (-1)/4 = 0 and page
        // 0. Nine tracks allow pages 0 to 2.
        page = Math.max(0, Math.min(page, (size - 1) / 4));
        for (int row = 0; row < 4; row++) {
            int index = (page * 4) + row;
            if (index >= size) {
                break;
            }
            PlayerClient.Track track = PlayerClient.tracks.get(index);
            // The ▶ marker goes only on the track whose id matches the current track while a sound
            // exists. Every other track gets ♪.
            String label = (PlayerClient.current != null && track.info().id().equals(PlayerClient.current.info().id()) && PlayerClient.sound != null ? "▶ " : "♪ ") + track.title();
            String duration = " " + time(track.durationMs());
            // The title is cut to the width left over after the duration text. The duration is
            // appended after the cut, so it is always shown.
            button(f_96547_.m_92834_(label, (panelWidth - 48) - f_96547_.m_92895_(duration)) + duration, left + 12, top + 58 + (row * 23), panelWidth - 24, () -> {
                PlayerClient.play(track);
                m_232761_();
            });
        }
        button("<", left + 12, top + 151, 24, () -> {
            page--;
            m_232761_();
        }).f_93623_ = page > 0;
        button(">", (left + panelWidth) - 36, top + 151, 24, () -> {
            page++;
            // With 8 tracks on page 1, (1+1)*4 = 8 is not below 8, so the flag is false.
            m_232761_();
        }).f_93623_ = (page + 1) * 4 < size;
        boolean canSeek = PlayerClient.canSeek();
        // The middle space is the panel minus 24 px of margins, the two 38 px seek buttons and
        // four 3 px gaps. A panel width of 380 gives 268, so the three middle buttons are 89 px
        // wide each.
        int middleSpace = ((panelWidth - 24) - (38 * 2)) - 12;
        int middleWidth = middleSpace / 3;
        int backX = left + 12;
        button("« 10", backX, top + 194, 38, () -> {
            jump(-10000L);
        }).f_93623_ = canSeek;
        int previousX = backX + 38 + 3;
        button(Component.m_237115_("screen.maksplayer.previous").getString(), previousX, top + 194, middleWidth, () -> {
            PlayerClient.next(-1);
            m_232761_();
        });
        int stopX = previousX + middleWidth + 3;
        button(Component.m_237115_("screen.maksplayer.stop").getString(), stopX, top + 194, middleWidth, () -> {
            PlayerClient.stop();
            m_232761_();
        });
        int nextX = stopX + middleWidth + 3;
        button(Component.m_237115_("screen.maksplayer.next").getString(), nextX, top + 194, middleWidth, () -> {
            PlayerClient.next(1);
            m_232761_();
        });
        button("10 »", (left + panelWidth) - 12 - 38, top + 194, 38, () -> {
            jump(10000L);
        }).f_93623_ = canSeek;
        // The slider starts at PlayerClient.volume. The instance initializer sets the label before
        // the first change, and m_5697_ writes every new slider value back to PlayerClient.volume.
        m_142416_(new AbstractSliderButton(left + 12, top + 219, panelWidth - 112, 20, Component.m_237119_(), PlayerClient.volume) {
            {
                m_5695_();
            }

            protected void m_5695_() {
                // The slider value is a fraction. It is multiplied by 100 and rounded for the
                // label, so 0.456 shows as 46.
                m_93666_(Component.m_237110_("screen.maksplayer.volume", Math.round(this.f_93577_ * 100.0d)));
            }

            protected void m_5697_() {
                PlayerClient.volume = (float) this.f_93577_;
            }
        });
        button(Component.m_237115_(PlayerClient.repeat ? "screen.maksplayer.auto_on" : "screen.maksplayer.auto_off").getString(), (left + panelWidth) - 96, top + 219, 84, () -> {
            PlayerClient.toggleRepeat();
            m_232761_();
        });
        button(Component.m_237115_("screen.maksplayer.folder").getString(), left + 12, top + 244, (panelWidth - 30) / 2, () -> {
            Util.m_137581_().m_137644_(PlayerClient.folder().toFile());
        });
        button(Component.m_237115_("screen.maksplayer.refresh").getString(), left + 18 + ((panelWidth - 30) / 2), top + 244, (panelWidth - 30) / 2, () -> {
            // After rescanning, PlayerClient.request(5) is called before the widgets are rebuilt.
            PlayerClient.scan();
            PlayerClient.request(5);
            m_232761_();
        });
        MaksPlayer.RadioEntity radioEntity = radioEntity();
        // The access and friends buttons appear only when this player passes isOwner. Everyone
        // else sees the owner line that m_88315_ draws.
        if (radioEntity != null && isOwner(radioEntity)) {
            int halfWidth = (panelWidth - 30) / 2;
            button(Component.m_237115_("screen.maksplayer.access" + radioEntity.access).getString(), left + 12, top + 269, halfWidth, () -> {
                // The server receives access + 1, while the local copy wraps modulo 3. This makes
                // the label cycle through 0, 1 and 2 right away.
                PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Access(PlayerClient.source, 0, radioEntity.access + 1, ""));
                radioEntity.access = (radioEntity.access + 1) % 3;
                m_232761_();
            });
            // An empty friends string counts as 0. Otherwise the count is the number of
            // comma-separated parts, so "a,b" gives 2.
            button(Component.m_237110_("screen.maksplayer.friends", radioEntity.friends.isEmpty() ? 0 : radioEntity.friends.split(",").length).getString(), left + 18 + halfWidth, top + 269, halfWidth, () -> {
                f_96541_.m_91152_(new FriendsScreen(this, PlayerClient.source));
            });
        }
    }

    /**
     * Returns null for a missing or portable source, when there is no client or level, or when the
     * block entity at the source is not a radio.
     */
    MaksPlayer.RadioEntity radioEntity() {
        if (PlayerClient.source == null || RadioSource.portable(PlayerClient.source) || f_96541_ == null || f_96541_.f_91073_ == null) {
            return null;
        }
        BlockEntity blockEntity = f_96541_.f_91073_.m_7702_(PlayerClient.source);
        if (blockEntity instanceof MaksPlayer.RadioEntity) {
            return (MaksPlayer.RadioEntity) blockEntity;
        }
        return null;
    }

    boolean isOwner(MaksPlayer.RadioEntity entity) {
        // Requires a player to be present. Then it accepts a radio with no owner, a matching UUID,
        // or a player for whom m_20310_(2) holds.
        return f_96541_.f_91074_ != null && (entity.owner == null || entity.owner.equals(f_96541_.f_91074_.m_20148_()) || f_96541_.f_91074_.m_20310_(2));
    }

    /**
     * The jump starts from shownPosition, so quick repeated jumps add up. From 60000 ms, two
     * right-arrow presses preview 65000 and then about 70000, even if PlayerClient.position has
     * not moved yet.
     */
    private void jump(long delta) {
        if (PlayerClient.canSeek()) {
            startPreview(shownPosition() + delta);
            PlayerClient.seek(previewMs);
        }
    }

    private void startPreview(long ms) {
        long durationMs = PlayerClient.current == null ? 0L : PlayerClient.current.durationMs();
        // The position is clamped between 0 and duration minus 250 ms. For a 180000 ms track, a
        // request for 185000 becomes 179750. When there is no current track, the result is 0.
        this.previewMs = Math.max(0L, Math.min(ms, Math.max(0L, durationMs - 250)));
        this.previewAt = System.currentTimeMillis();
        this.previewSound = PlayerClient.sound;
    }

    private long shownPosition() {
        if (this.dragging) {
            return this.dragMs;
        }
        // The preview is dropped, and the real position used, when no preview exists, the sound
        // object has changed, or 8 seconds have passed.
        if (this.previewMs < 0 || PlayerClient.sound != this.previewSound || System.currentTimeMillis() - this.previewAt >= 8000L) {
            this.previewMs = -1L;
            return PlayerClient.position();
        }
        // While the preview lasts, it moves forward with wall-clock time, so the handle advances
        // as if playback had already reached it.
        return this.previewMs + (System.currentTimeMillis() - this.previewAt);
    }

    private long msAt(double x) {
        long duration;
        if (PlayerClient.current == null) {
            duration = 0;
        } else {
            duration = PlayerClient.current.durationMs();
        }
        // The cursor's fraction along the bar is clamped to 0..1. Math.max(1, ...) avoids dividing
        // by zero on a bar with no width. On a 284 px bar, a cursor 71 px in on a 200000 ms track
        // gives 0.25, which is 50000 ms.
        return (long) (duration * Math.max(0.0d, Math.min(1.0d, (x - barX0()) / Math.max(1, barX1() - barX0()))));
    }

    private boolean overBar(double x, double y) {
        // The hit area is wider than the drawn bar: 3 px on each side, 5 px above and 9 px below
        // barY.
        return x >= barX0() - 3 && x <= barX1() + 3 && y >= barY() - 5 && y <= barY() + 9;
    }

    public boolean m_6375_(double x, double y, int button) {
        // Only the left button on a seekable track starts a drag. Returning true stops the click
        // from reaching the buttons underneath.
        if (button == 0 && PlayerClient.canSeek() && overBar(x, y)) {
            this.dragging = true;
            this.dragMs = msAt(x);
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (this.dragging) {
            this.dragMs = msAt(x);
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    public boolean m_6348_(double x, double y, int button) {
        if (this.dragging) {
            this.dragging = false;
            this.dragMs = msAt(x);
            // Seekability is checked again on release, because the stream may have changed during
            // the drag. The drag still ends and the event is consumed either way.
            if (PlayerClient.canSeek()) {
                startPreview(this.dragMs);
                PlayerClient.seek(this.dragMs);
            }
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    public boolean m_7933_(int key, int scan, int modifiers) {
        // The arrow keys seek only when no text field has focus, so EditBox cursor movement still
        // works.
        if (m_7222_() == null || !(m_7222_() instanceof EditBox)) {
            if (key == GLFW.GLFW_KEY_LEFT && PlayerClient.canSeek()) {
                jump(-5000L);
                return true;
            }
            if (key == GLFW.GLFW_KEY_RIGHT && PlayerClient.canSeek()) {
                jump(5000L);
                return true;
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    static String time(long ms) {
        // Negative values show as zero. 65000 ms gives "1:05", and 3725000 ms crosses the hour
        // threshold and gives "1:02:05".
        long seconds = Math.max(0L, ms) / 1000;
        return seconds >= 3600 ? String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60) : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        RadioTheme theme = theme();
        long currentTimeMillis = System.currentTimeMillis();
        Covers.Cover cover = Covers.get(PlayerClient.current);
        if (cover != null) {
            // The cover square is 40 px larger than the larger window side. Each drift value lies
            // in -40..0, and the +20 turns that into an offset of ±20 around the center, so the
            // edges stay off screen.
            int side = Math.max(f_96543_, f_96544_) + 40;
            int driftX = ((int) (Math.sin(currentTimeMillis / 5200.0d) * 20.0d)) - 20;
            int coverX = (f_96543_ - side) / 2;
            int driftY = ((int) (Math.cos(currentTimeMillis / 6100.0d) * 20.0d)) - 20;
            int coverY = (f_96544_ - side) / 2;
            graphics.m_280411_(cover.texture(), coverX + 20 + driftX, coverY + 20 + driftY, side, side, 0.0f, 0.0f, Covers.SIZE, Covers.SIZE, Covers.SIZE, Covers.SIZE);
            graphics.m_280509_(0, 0, f_96543_, f_96544_, -1275068416);
        }
        boolean playing = PlayerClient.sound != null && PlayerClient.current != null;
        // fadeIn rises from 0 to 1 over the first 250 ms after opening. pulse moves between 0 and
        // 1 only while playing, and the border is blended with it.
        float fadeIn = Math.min(1.0f, ((float) (currentTimeMillis - this.openedAt)) / 250.0f);
        float pulse = playing ? (float) (0.5d + (0.5d * Math.sin(currentTimeMillis / 260.0d))) : 0.0f;
        int border = RadioTheme.mix(theme.guiBorder(), 16777215, 0.25f * pulse);
        // The outer frame keeps the accent's low 24 bits and puts a fadeIn-scaled value of up to
        // 85 into the top byte.
        graphics.m_280509_(left - 2, top - 2, left + panelWidth + 2, top + HEIGHT + 2, (((int) (85.0f * fadeIn)) << 24) | (theme.accent & 16777215));
        graphics.m_280509_(left - 1, top - 1, left + panelWidth + 1, top + HEIGHT + 1, border);
        graphics.m_280509_(left, top, left + panelWidth, top + HEIGHT, theme.guiPanel());
        graphics.m_280024_(left, top, left + panelWidth, top + 32, theme.guiHeader(), RadioTheme.mix(theme.guiHeader(), 0, 0.35f));
        Component title = Component.m_237115_("screen.maksplayer.title");
        int titleX = left + 12;
        if (cover != null) {
            graphics.m_280509_(left + 5, top + 2, left + 33, top + 30, -16777216 | cover.color());
            graphics.m_280411_(cover.texture(), left + 6, top + 3, 26, 26, 0.0f, 0.0f, Covers.SIZE, Covers.SIZE, Covers.SIZE, Covers.SIZE);
            titleX = left + 38;
        }
        graphics.m_280614_(f_96547_, title, titleX, top + 8, theme.guiTitle(), false);
        int barsX = titleX + 4 + f_96547_.m_92852_(title);
        for (int i = 0; i < 6; i++) {
            // Each of the six bars is 2 px wide on a 3 px pitch. The product of two sines of
            // different periods, scaled by 8, plus 1 px gives heights of 1 to 9 px. When nothing
            // is playing, every bar stays 1 px.
            graphics.m_280509_(barsX + (i * 3), (top + 16) - (1 + ((int) (Math.round(Math.abs(playing ? 0.5d + (0.5d * Math.sin((currentTimeMillis / (110.0d + (i * 23.0d))) + (i * 1.7d))) * Math.sin((currentTimeMillis / 470.0d) + i) : 0.0d) * 8.0d)))), barsX + (i * 3) + 2, top + 16, theme.guiAccent());
        }
        // The status line is cut so it fits to the right of the cover when one is shown.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(PlayerClient.status.getString(), (panelWidth - 24) - (titleX - left - 12)), titleX, top + 22, -2299659, false);
        MutableComponent themeLabel = PlayerClient.themeable() ? Component.m_237110_("screen.maksplayer.theme", Component.m_237115_(theme.langKey())) : Component.m_237115_("screen.maksplayer.theme_portable");
        int themeLabelWidth = f_96547_.m_92852_(themeLabel);
        // The label is centered together with the 14 px colour swatch in front of it.
        int themeX = (f_96543_ / 2) - ((themeLabelWidth + 14) / 2);
        if (PlayerClient.themeable()) {
            graphics.m_280509_(themeX - 1, top + 39, themeX + 10, top + 50, -16777216);
            graphics.m_280024_(themeX, top + 40, themeX + 9, top + 49, 0xff000000 | theme.body, 0xff000000 | theme.accent);
        }
        graphics.m_280614_(f_96547_, themeLabel, themeX + 14, top + 40, theme.guiTitle(), false);
        if (PlayerClient.tracks.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.maksplayer.empty"), f_96543_ / 2, top + 80, -2299659);
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.maksplayer.add_hint"), f_96543_ / 2, top + 97, -5850931);
        }
        // (size + 3) / 4 rounds the page count up, and there is always at least one page. For
        // example, 9 tracks give 3 pages.
        graphics.m_280653_(f_96547_, Component.m_237110_("screen.maksplayer.pages", page + 1, Math.max(1, (PlayerClient.tracks.size() + 3) / 4)), f_96543_ / 2, top + 157, -5850931);
        renderProgress(graphics, mouseX, mouseY, theme, currentTimeMillis);
        if (this.formButton != null) {
            this.formButton.m_93666_(formLabel());
        }
        MaksPlayer.RadioEntity radioEntity = radioEntity();
        if (radioEntity != null && !isOwner(radioEntity)) {
            MutableComponent ownerLabel = Component.m_237110_("screen.maksplayer.owner", radioEntity.ownerName, Component.m_237115_("screen.maksplayer.access" + radioEntity.access));
            graphics.m_280653_(f_96547_, ownerLabel, f_96543_ / 2, top + 275, -5850931);
        }
        super.m_88315_(graphics, mouseX, mouseY, delta);
    }

    private void renderProgress(GuiGraphics graphics, int mouseX, int mouseY, RadioTheme theme, long now) {
        int barX0 = barX0();
        int barX1 = barX1();
        int barY = barY();
        boolean canSeek = PlayerClient.canSeek();
        boolean hovered = canSeek && (this.dragging || overBar(mouseX, mouseY));
        int thickness = hovered ? 6 : 4;
        // A hovered bar grows from 4 to 6 px. The offset (6 - thickness) / 2 keeps it centered, so
        // 4 px gives an offset of 1.
        int barTop = barY + ((6 - thickness) / 2);
        graphics.m_280509_(barX0 - 1, barTop - 1, barX1 + 1, barTop + thickness + 1, -16777216);
        graphics.m_280509_(barX0, barTop, barX1, barTop + thickness, -14012614);
        // Without a current track and a live sound, only the empty track and placeholder times are
        // drawn.
        if (PlayerClient.current == null || PlayerClient.sound == null) {
            graphics.m_280056_(f_96547_, "--:--", left + 12, barY - 1, -5850931, false);
            graphics.m_280056_(f_96547_, "--:--", barX1 + 6, barY - 1, -5850931, false);
            return;
        }
        if (!canSeek) {
            // Unseekable stream: a moving glow runs along the bar
            int glowX = (int) ((now / 12) % ((barX1 - barX0) + 40)) - 20;
            for (int i = 0; i < 20; i++) {
                int x0 = Math.max(0, barX0 + glowX + i);
                int x1 = Math.min(barX1, barX0 + glowX + i + 1);
                if (x1 > x0) {
                    graphics.m_280509_(x0, barTop, x1, barTop + thickness, (((int) (192.0f * (1.0f - (Math.abs(i - 10) / 10.0f)))) << 24) | (theme.accent & 16777215));
                }
            }
            graphics.m_280056_(f_96547_, "LIVE", left + 12, barY - 1, theme.guiAccent(), false);
            graphics.m_280056_(f_96547_, "∞", barX1 + 6, barY - 1, -5850931, false);
            return;
        }
        long durationMs = PlayerClient.current.durationMs();
        // The shown position is capped at the duration. A zero or negative duration keeps the
        // handle at the left end instead of dividing by zero.
        long position = Math.min(durationMs, shownPosition());
        int handleX = barX0 + ((int) ((barX1 - barX0) * (durationMs <= 0 ? 0.0d : (double) position / durationMs)));
        graphics.m_280024_(barX0, barTop, handleX, barTop + thickness, RadioTheme.mix(theme.guiAccent(), 16777215, 0.3f), theme.guiAccent());
        int handle = hovered ? 4 : 3;
        graphics.m_280509_(handleX - handle, (barY + 3) - handle, handleX + handle, barY + 3 + handle, -16777216);
        graphics.m_280509_((handleX - handle) + 1, ((barY + 3) - handle) + 1, (handleX + handle) - 1, (barY + 3 + handle) - 1, hovered ? -1 : RadioTheme.mix(theme.guiAccent(), 16777215, 0.5f));
        graphics.m_280056_(f_96547_, time(position), left + 12, barY - 1, theme.guiTitle(), false);
        String total = time(durationMs);
        graphics.m_280056_(f_96547_, total, ((left + panelWidth) - 12) - f_96547_.m_92895_(total), barY - 1, -5850931, false);
        // The hover time label is skipped while dragging. It is centered on the cursor but kept
        // within the bar's edges.
        if (hovered && !this.dragging) {
            String hoverTime = time(msAt(mouseX));
            int textWidth = f_96547_.m_92895_(hoverTime);
            int labelX = Math.max(barX0, Math.min(barX1 - textWidth, mouseX - (textWidth / 2)));
            graphics.m_280509_(labelX - 3, barY - 15, labelX + textWidth + 3, barY - 3, -535817448);
            graphics.m_280056_(f_96547_, hoverTime, labelX, barY - 13, -1, false);
        }
    }

    public void m_86600_() {
        super.m_86600_();
    }

    public boolean m_7043_() {
        return false;
    }

    /**
     * Only regular files with supported names are copied, and a name that already exists in the
     * folder is skipped, never overwritten. An IOException stops the loop, but files copied before
     * it stay, and the folder is not rescanned.
     */
    public void m_7400_(List<Path> files) {
        int i = 0;
        try {
            Files.createDirectories(PlayerClient.folder());
            for (Path path : files) {
                if (Files.isRegularFile(path) && AudioStreams.supportedName(path.getFileName().toString())) {
                    Path target = PlayerClient.folder().resolve(path.getFileName());
                    if (!Files.exists(target)) {
                        Files.copy(path, target);
                        i++;
                    }
                }
            }
            PlayerClient.scan();
            // The status shows the number of files copied. If nothing was copied, including when
            // every file was skipped, it shows the need_ogg message.
            PlayerClient.status = i > 0 ? Component.m_237110_("status.maksplayer.added", i) : Component.m_237115_("status.maksplayer.need_ogg");
        } catch (IOException e) {
            PlayerClient.status = Component.m_237115_("status.maksplayer.copy_error");
        }
        m_232761_();
    }
}
