package ru.ralrotia.musicplayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists PlayerClient.tracks four per page with playback controls. Each action rebuilds the widgets
 * so labels and button states follow the new client state.
 */
public class PlayerScreen extends Screen {
    private int page;
    private int left;
    private int top;
    private int panelWidth;

    /**
     * Rebuilds all widgets from the current client state.
     */
    public void refresh() {
        m_232761_();
    }

    public PlayerScreen() {
        super(Component.m_237115_("screen.maksplayer.title"));
    }

    /**
     * Adds a 20-pixel-high button and returns it, so callers can adjust its fields.
     */
    private Button button(String label, int x, int y, int width, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label),
                button -> action.run()).m_252987_(x, y, width, 20).m_253136_());
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 380 wide and otherwise leaves 8 px on each side. For example, a
        // screen 300 wide gives a panel 284 wide at left 8.
        panelWidth = Math.min(380, this.f_96543_ - 16);
        left = (this.f_96543_ - panelWidth) / 2;
        // The panel is 240 tall. Clamping at 0 keeps it from starting above the window on short
        // screens.
        top = Math.max(0, (this.f_96544_ - 240) / 2);
        m_142416_(Button.m_253074_(RadioInventoryScreen.effectsLabel(), button -> {
                    RadioInventoryScreen.toggleEffects();
                    button.m_93666_(RadioInventoryScreen.effectsLabel());
                })
                .m_252987_(left + panelWidth - 96, top + 3, 84, 16).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.maksplayer.radio"),
                        button -> this.f_96541_.m_91152_(new RadioScreen()))
                .m_252987_(left + panelWidth - 184, top + 3, 84, 16).m_253136_());
        // Four tracks per page. The same 4 is used in the ">" check and in the page count in
        // render, so change all three together.
        int pages = 4;
        int total = PlayerClient.tracks.size();
        // Clamps page to the last page. With 9 tracks that is (9-1)/4 = 2. With no tracks, Java's
        // (-1)/4 is 0, so page stays 0.
        page = Math.max(0, Math.min(page, (total - 1) / pages));
        for (int index = 0; index < pages; index++) {
            int trackIndex = page * pages + index;
            if (trackIndex >= total) break;
            PlayerClient.Track track = PlayerClient.tracks.get(trackIndex);
            // The play marker shows only when the track's id matches the current track and a sound
            // exists.
            String prefix = PlayerClient.current != null
                    && track.info().id().equals(PlayerClient.current.info().id())
                    && PlayerClient.sound != null ? "▶ " : "♪ ";
            button(this.f_96547_.m_92834_(
                            prefix + track.title(), panelWidth - 36),
                    left + 12, top + 42 + index * 23, panelWidth - 24, () -> {
                        PlayerClient.play(track);
                        m_232761_();
                    });
        }
        button("<", left + 12, top + 137, 24, () -> {
            page--;
            m_232761_();
        }).f_93623_ = page > 0;
        button(">", left + panelWidth - 36, top + 137, 24, () -> {
            page++;
            m_232761_();
        }).f_93623_ = (page + 1) * 4 < total;
        // Three equal buttons share the panel width minus 12 px margins and two 3 px gaps. At
        // width 380, each is 116 wide.
        int third = (panelWidth - 30) / 3;
        button(Component.m_237115_("screen.maksplayer.previous").getString(),
                left + 12, top + 163, third, () -> {
                    PlayerClient.next(-1);
                    m_232761_();
                });
        button(Component.m_237115_("screen.maksplayer.stop").getString(),
                left + 15 + third, top + 163, third, () -> {
                    PlayerClient.stop();
                    m_232761_();
                });
        button(Component.m_237115_("screen.maksplayer.next").getString(),
                left + 18 + third * 2, top + 163, third, () -> {
                    PlayerClient.next(1);
                    m_232761_();
                });
        m_142416_(new AbstractSliderButton(left + 12, top + 188, panelWidth - 112, 20,
                Component.m_237119_(), PlayerClient.volume) {
            {
                // The label is set once at construction. Otherwise it would show the empty
                // component until the slider first moves.
                m_5695_();
            }

            @Override
            protected void m_5695_() {
                // The slider value is shown as a rounded percentage, for example 0.456 gives 46.
                m_93666_(Component.m_237110_("screen.maksplayer.volume",
                        Math.round(f_93577_ * 100.0)));
            }

            @Override
            protected void m_5697_() {
                // Only the client-side volume changes; nothing is sent to the server.
                PlayerClient.volume = (float) f_93577_;
            }
        });
        button(Component.m_237115_(PlayerClient.repeat
                        ? "screen.maksplayer.auto_on" : "screen.maksplayer.auto_off").getString(),
                left + panelWidth - 96, top + 188, 84, () -> {
                    PlayerClient.toggleRepeat();
                    m_232761_();
                });
        button(Component.m_237115_("screen.maksplayer.folder").getString(),
                left + 12, top + 213, (panelWidth - 30) / 2,
                () -> Util.m_137581_().m_137644_(PlayerClient.folder().toFile()));
        button(Component.m_237115_("screen.maksplayer.refresh").getString(),
                left + 18 + (panelWidth - 30) / 2, top + 213,
                (panelWidth - 30) / 2, () -> {
                    // Rescans the local folder, then asks the server for the current state.
                    PlayerClient.scan();
                    PlayerClient.request(PlayerNetwork.SYNC);
                    m_232761_();
                });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // A 1 px frame around the 240-tall panel, with a 32 px header band on top.
        graphics.m_280509_(left - 1, top - 1, left + panelWidth + 1, top + 241, 0xFF46C9B9);
        graphics.m_280509_(left, top, left + panelWidth, top + 240, 0xFF151C29);
        graphics.m_280509_(left, top, left + panelWidth, top + 32, 0xFF233348);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.maksplayer.title"),
                left + 12, top + 8, 0xFF70EFCF, false);
        String status = PlayerClient.status.getString();
        graphics.m_280056_(this.f_96547_,
                this.f_96547_.m_92834_(status, panelWidth - 24),
                left + 12, top + 22, 0xFFDCE8F5, false);
        if (PlayerClient.tracks.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.maksplayer.empty"),
                    this.f_96543_ / 2, top + 66, 0xFFDCE8F5);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.maksplayer.add_hint"),
                    this.f_96543_ / 2, top + 83, 0xFFA6B8CD);
        }
        // The page count rounds up and is at least 1: 9 tracks give 3, and 0 tracks give 1.
        graphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.maksplayer.pages", page + 1,
                        Math.max(1, (PlayerClient.tracks.size() + 3) / 4)),
                this.f_96543_ / 2, top + 143, 0xFFA6B8CD);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7400_(List<Path> files) {
        int copied = 0;
        try {
            Files.createDirectories(PlayerClient.folder());
            for (Path source : files) {
                if (!Files.isRegularFile(source) || !AudioStreams.supportedName(
                        source.getFileName().toString())) continue;
                Path target = PlayerClient.folder().resolve(source.getFileName());
                if (Files.exists(target)) continue;
                Files.copy(source, target);
                copied++;
            }
            PlayerClient.scan();
            PlayerClient.status = copied > 0 ? Component.m_237110_(
                    "status.maksplayer.added", copied) : Component.m_237115_(
                    "status.maksplayer.need_ogg");
        } catch (IOException exception) {
            PlayerClient.status = Component.m_237115_("status.maksplayer.copy_error");
        }
        m_232761_();
    }
}
