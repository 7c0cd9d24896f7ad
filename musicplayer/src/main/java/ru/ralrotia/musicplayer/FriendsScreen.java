/*
 * Screen for editing a radio's friends list. Init lays out one remove button per name, up to
 * eight, then a name box with an add button and a back button. The buttons only send Access
 * packets to the server and change nothing locally. Tick compares the radio entity's friends
 * string with the one captured at init and rebuilds the widgets once the server's update arrives.
 */
package ru.ralrotia.musicplayer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** The radio's friends list: its owner adds and removes names, then goes back to the music screen. */
public class FriendsScreen extends Screen {
    private final Screen parent;
    private final BlockPos source;
    private EditBox name;
    private int left, top, panelWidth;
    /** The friends list the buttons show, as the radio held it when they were made. */
    private String shown;

    public FriendsScreen(Screen parent, BlockPos source) {
        super(Component.m_237115_("screen.maksplayer.friends_title"));
        this.parent = parent;
        this.source = source;
    }

    private MaksPlayer.RadioEntity radio() {
        // Null when there is no level or the block at source is no longer a radio; sending and the
        // tick check both test this first.
        return f_96541_.f_91073_ != null && f_96541_.f_91073_.m_7702_(source) instanceof MaksPlayer.RadioEntity radio ? radio : null;
    }

    private Button button(Component label, int x, int y, int w, Runnable action) {
        return m_142416_(Button.m_253074_(label, b -> action.run()).m_252987_(x, y, w, 20).m_253136_());
    }

    @Override
    protected void m_7856_() {
        panelWidth = Math.min(300, f_96543_ - 16);
        left = (f_96543_ - panelWidth) / 2;
        // The panel is centred, at most 300 wide with 8 pixels either side on narrow windows, and
        // never starts above the top edge.
        top = Math.max(0, (f_96544_ - 220) / 2);
        MaksPlayer.RadioEntity radio = radio();
        shown = radio == null ? null : radio.friends;
        // Splitting an empty string yields one empty name, which would show as a blank remove
        // button, hence the empty check.
        String[] friends = radio == null || radio.friends.isEmpty() ? new String[0] : radio.friends.split(",");
        // Eight names fit; the server keeps at most 24.
        for (int i = 0; i < Math.min(8, friends.length); i++) {
            String friend = friends[i];
            // Rows start 36 pixels down and step 18, so the eighth name sits at top + 162, above
            // the name box at top + 186.
            button(Component.m_237113_("\u2715 " + friend), left + 12, top + 36 + i * 18, panelWidth - 24, () -> send(2, friend));
        }
        name = new EditBox(f_96547_, left + 12, top + 186, panelWidth - 90, 20, Component.m_237115_("screen.maksplayer.friends_name"));
        name.m_94199_(16);
        name.m_257771_(Component.m_237115_("screen.maksplayer.friends_name"));
        m_142416_(name);
        // The name is trimmed, so a blank entry becomes empty and send drops it.
        button(Component.m_237115_("screen.maksplayer.radio_add"), left + panelWidth - 72, top + 186, 60, () -> send(1, name.m_94155_().trim()));
        button(Component.m_237115_("screen.maksplayer.back"), left + 12, top + 210, 90, () -> f_96541_.m_91152_(parent));
    }

    /** Asks the server to add (op 1) or remove (op 2) a name; the list shows what the server keeps, once it comes back. */
    private void send(int op, String friend) {
        if (friend.isEmpty() || radio() == null) return;
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Access(source, op, 0, friend));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280509_(left - 1, top - 1, left + panelWidth + 1, top + 235, 0xFF46C9B9);
        g.m_280509_(left, top, left + panelWidth, top + 234, 0xFF151C29);
        g.m_280614_(f_96547_, f_96539_, left + 12, top + 10, 0xFF70EFCF, false);
        MaksPlayer.RadioEntity radio = radio();
        if (radio == null || radio.friends.isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.maksplayer.friends_none"), f_96543_ / 2, top + 80, 0xFFA6B8CD);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_86600_() {
        if (name != null) name.m_94120_();
        // A differing list rebuilds the widgets, which runs m_7856_ again, captures the new list
        // and replaces the name box, clearing typed text.
        if (radio() != null && !radio().friends.equals(shown)) m_232761_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent screen.
        f_96541_.m_91152_(parent);
    }
}
