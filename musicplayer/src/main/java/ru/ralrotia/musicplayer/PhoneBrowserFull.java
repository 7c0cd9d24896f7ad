/*
 * Fullscreen view of the same page PhoneBrowser shows, using its static page, URL, texture and
 * size fields. The top 20-pixel bar holds back, forward, reload and home buttons, the address bar
 * and an exit button; the rest of the screen is the page. On setup the page is resized to the
 * window's real pixel size, and every input event below the bar is mapped into page pixels and
 * forwarded. Escape and the exit button switch back to the screen that opened this one, and the
 * compact panel resizes the page back to its own size when it next calls ensure().
 */
package ru.ralrotia.musicplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class PhoneBrowserFull extends Screen {
    private static final int BAR = 20;

    private final Screen parent;
    private EditBox url;
    /**
     * Starts true so keys go straight to the page after opening.
     */
    private boolean pageFocus = true;
    private int watch;

    PhoneBrowserFull(Screen parent) {
        super(Component.m_237115_("phone.maksplayer.app.browser"));
        this.parent = parent;
    }

    private int vx() { return 0; }
    private int vy() { return BAR; }
    /**
     * Page area: the full window width and everything under the top bar.
     */
    private int vw() { return this.f_96543_; }
    private int vh() { return this.f_96544_ - BAR; }

    @Override
    protected void m_7856_() {
        // Sits right of the four buttons (which end at x 76) and keeps at least 60 pixels width;
        // at the minimum gap it ends 130 pixels before the right edge, 6 pixels before the exit
        // button.
        url = new EditBox(this.f_96547_, 80, 2, Math.max(60, this.f_96543_ - 210), 16,
                Component.m_237119_());
        url.m_94199_(1000);
        url.m_94144_(PhoneBrowser.lastUrl);
        m_142416_(url);
        resizeBrowser();
    }

    // Match the browser resolution to the window's real pixel size
    private void resizeBrowser() {
        if (PhoneBrowser.web == null) return;
        // Example: at GUI scale 2, a 427 by 240 screen gives a page area of 427 by 220 and a page
        // of 854 by 440 pixels, so text is drawn one page pixel per window pixel.
        double scale = Minecraft.m_91087_().m_91268_().m_85449_();
        int tw = (int) Math.round(vw() * scale);
        int th = (int) Math.round(vh() * scale);
        if (tw != PhoneBrowser.pw || th != PhoneBrowser.ph) {
            PhoneBrowser.web.resize(tw, th);
            PhoneBrowser.pw = tw;
            PhoneBrowser.ph = th;
        }
        // Page gets input focus even if the size did not change.
        PhoneBrowser.web.focus(true);
    }

    private void go(String raw) {
        PhoneBrowser.lastUrl = PhoneBrowser.toUrl(raw);
        if (PhoneBrowser.web != null) PhoneBrowser.web.load(PhoneBrowser.lastUrl);
        url.m_94144_(PhoneBrowser.lastUrl);
        url.m_93692_(false);
        // Clears the screen's focused widget as well, so keys reach the page through pageFocus.
        m_7522_(null);
        pageFocus = true;
    }

    /**
     * Hit test for a top-bar button: the y range 2 to 18 is the same for every button.
     */
    private boolean bar(double mx, double my, int x, int w) {
        return my >= 2 && my < BAR - 2 && mx >= x && mx < x + w;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        g.m_280509_(0, 0, this.f_96543_, BAR, 0xFF1A1E26);
        String[] icons = {"\u2039", "\u203A", "\u27F3", "\u2302"};
        for (int i = 0; i < 4; i++) {
            // Buttons are 17 pixels wide on a 19-pixel pitch, at x 2, 21, 40 and 59.
            int bx = 2 + i * (BAR - 1);
            PhoneScreen.round(g, bx, 2, BAR - 3, BAR - 4,
                    bar(mx, my, bx, BAR - 3) ? 0xFF3A4150 : 0xFF2A2F3A, 4);
            g.m_280137_(this.f_96547_, icons[i], bx + 8, 6, 0xFFFFFFFF);
        }
        // Exit button spans the last 124 to 4 pixels of the width; its label is drawn at the
        // button's middle.
        int ex = this.f_96543_ - 124;
        PhoneScreen.round(g, ex, 2, 120, BAR - 4,
                bar(mx, my, ex, 120) ? 0xFF3D8BFF : 0xFF2D7BFF, 4);
        g.m_280137_(this.f_96547_,
                Component.m_237115_("phone.maksplayer.browser_exit").getString(), ex + 60, 6, 0xFFFFFFFF);

        if (PhoneBrowser.web != null) {
            int id = PhoneBrowser.web.texture();
            PhoneBrowser.texture.set(id);
            if (id > 0) {
                g.m_280411_(PhoneBrowser.tex, vx(), vy(), vw(), vh(), 0.0F, 0.0F, 1, 1, 1, 1);
            } else {
                g.m_280509_(vx(), vy(), vx() + vw(), vy() + vh(), 0xFFFFFFFF);
            }
            // Every 20 frames, sync the address bar with the page's current URL
            if (!url.m_93696_() && ++watch % 20 == 0) {
                String live = PhoneBrowser.web.url();
                if (!live.isEmpty() && !live.equals(url.m_94155_())) {
                    PhoneBrowser.lastUrl = live;
                    url.m_94144_(live);
                    url.m_94198_();
                }
            }
        }
        // Drawn last so the address bar and other widgets appear over the bar background.
        super.m_88315_(g, mx, my, pt);
    }


    private boolean inside(double mx, double my) {
        return my >= vy() && mx >= 0 && mx < vw() && my < vy() + vh();
    }

    /**
     * Maps window coordinates to page pixels using the size last set by resizeBrowser or ensure.
     */
    private int bx(double mx) { return (int) (mx / vw() * PhoneBrowser.pw); }
    private int by(double my) { return (int) ((my - vy()) / vh() * PhoneBrowser.ph); }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        if (my < BAR) {
            for (int i = 0; i < 4; i++) {
                // Buttons do nothing until the page exists; the click then falls through to the
                // exit check and the widgets.
                if (bar(mx, my, 2 + i * (BAR - 1), BAR - 3) && PhoneBrowser.web != null) {
                    switch (i) {
                        case 0: PhoneBrowser.web.back(); break;
                        case 1: PhoneBrowser.web.forward(); break;
                        case 2: PhoneBrowser.web.reload(); break;
                        default: go(PhoneBrowser.HOME); break;
                    }
                    return true;
                }
            }
            if (bar(mx, my, this.f_96543_ - 124, 120)) {
                this.m_7379_();
                return true;
            }
            // Any other click in the bar, such as on the address bar, takes key input away from
            // the page and goes to the widgets.
            pageFocus = false;
            return super.m_6375_(mx, my, btn);
        }
        if (PhoneBrowser.web != null && inside(mx, my)) {
            pageFocus = true;
            url.m_93692_(false);
            m_7522_(null);
            PhoneBrowser.web.focus(true);
            PhoneBrowser.web.mousePress(bx(mx), by(my), btn);
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        if (PhoneBrowser.web != null && inside(mx, my)) {
            PhoneBrowser.web.mouseRelease(bx(mx), by(my), btn);
            return true;
        }
        return super.m_6348_(mx, my, btn);
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        if (PhoneBrowser.web != null && inside(mx, my)) {
            PhoneBrowser.web.mouseMove(bx(mx), by(my));
            return true;
        }
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public void m_94757_(double mx, double my) {
        // Hover outside the page area is not passed to the widgets.
        if (PhoneBrowser.web != null && inside(mx, my)) PhoneBrowser.web.mouseMove(bx(mx), by(my));
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        if (PhoneBrowser.web != null && inside(mx, my)) {
            PhoneBrowser.web.wheel(bx(mx), by(my), d);
            return true;
        }
        return super.m_6050_(mx, my, d);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape always leaves fullscreen and is never sent to the page.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            this.m_7379_();
            return true;
        }
        if (url.m_93696_()) {
            // While the address bar is focused, every key but Enter goes to the widgets.
            if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER)
                return super.m_7933_(key, scan, mods);
            go(url.m_94155_());
            return true;
        }
        if (PhoneBrowser.web != null && pageFocus) {
            PhoneBrowser.web.keyPress(key, scan, mods);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7920_(int key, int scan, int mods) {
        // Releases and characters go to the page only while the address bar is not focused,
        // otherwise to the widgets.
        if (PhoneBrowser.web != null && pageFocus && !url.m_93696_()) {
            PhoneBrowser.web.keyRelease(key, scan, mods);
            return true;
        }
        return super.m_7920_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char ch, int mods) {
        if (PhoneBrowser.web != null && pageFocus && !url.m_93696_()) {
            PhoneBrowser.web.keyTyped(ch, mods);
            return true;
        }
        return super.m_5534_(ch, mods);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen passed in, the one that opened fullscreen.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }
}
