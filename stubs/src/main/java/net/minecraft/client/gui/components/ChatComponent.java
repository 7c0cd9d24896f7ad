// Stand-in for Minecraft's ChatComponent: chat lines, printed as [chat] and drawn at the bottom left
// of the HUD (the newest at GUI y 221-230, each older one 9 pixels higher), where a part with a
// click action runs its command when clicked.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ChatComponent {
    private static final int LINES = 10, LEFT = 4, BOTTOM = Minecraft.GUI_HEIGHT - 40;
    private final List<Component> lines = new ArrayList<>();

    public void m_93785_(Component message) {
        standin.Log.line("chat", message.getString());
        lines.add(0, message);
        if (lines.size() > LINES) lines.remove(LINES);
        int[] x = {LEFT};
        parts(message, null, (text, click) -> {
            int width = Minecraft.m_91087_().f_91062_.m_92895_(text);
            if (click != null) standin.Log.line("chat", "click " + (x[0] + width / 2) + " " + (BOTTOM - 5) + " runs " + click.value());
            x[0] += width;
        });
    }

    public void draw(GuiGraphics graphics) {
        for (int i = 0; i < lines.size(); i++) {
            int top = BOTTOM - 9 * (i + 1);
            graphics.m_280509_(0, top, 320, top + 9, 0x80000000);
            graphics.m_280614_(Minecraft.m_91087_().f_91062_, lines.get(i), LEFT, top + 1, 0xFFFFFFFF, true);
        }
    }

    /** The command of the click action at GUI x, y, or null. */
    public String commandAt(int x, int y) {
        int line = (BOTTOM - 1 - y) / 9;
        if (y >= BOTTOM || line >= lines.size()) return null;
        int[] left = {LEFT};
        String[] found = {null};
        parts(lines.get(line), null, (text, click) -> {
            int width = Minecraft.m_91087_().f_91062_.m_92895_(text);
            if (click != null && x >= left[0] && x < left[0] + width) found[0] = click.value();
            left[0] += width;
        });
        return found[0];
    }

    /** Each piece of text in order with the click action it has or inherits. */
    private static void parts(Component component, ClickEvent inherited, java.util.function.BiConsumer<String, ClickEvent> out) {
        if (!(component instanceof MutableComponent mutable)) {
            out.accept(component.getString(), inherited);
            return;
        }
        ClickEvent click = mutable.style().click != null ? mutable.style().click : inherited;
        String own = mutable.getString();
        for (Component sibling : mutable.siblings()) own = own.substring(0, own.length() - sibling.getString().length());
        out.accept(own, click);
        for (Component sibling : mutable.siblings()) parts(sibling, click, out);
    }
}
