/*
 * Shows a web page inside a phone app panel, with an address bar and back, reload, home and
 * fullscreen buttons, and forwards mouse and keyboard input to the page. The page object, its size
 * (pw, ph), the last URL and the drawable texture are static, so PhoneBrowserFull works on the
 * same page. ensure() creates the page lazily or resizes it to twice the panel size before each
 * use. Each frame the page's GL texture id is copied into Tex and drawn under a fixed
 * ResourceLocation. pageFocus decides whether keys go to the page or the address bar.
 */
package ru.ralrotia.musicplayer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.lwjgl.glfw.GLFW;

final class PhoneBrowser extends PhoneApps {
    static final String HOME = "https://www.google.com";

    static PhoneWeb web;

    static String lastUrl = HOME;
    static ResourceLocation tex;
    static Tex texture;
    /**
     * Pixel size the page was last created or resized to; also the scale for mapping panel
     * coordinates to page coordinates.
     */
    static int pw;
    static int ph;
    private EditBox url;
    /**
     * True when keys and typed characters should go to the page rather than the address bar.
     */
    private boolean pageFocus;
    /**
     * Frame counter for the address bar sync; it only advances while the address bar is not
     * focused.
     */
    private int watch;

    // Wraps the browser's GL texture id so it can be drawn through a ResourceLocation
    static final class Tex extends AbstractTexture {
        /**
         * Puts the page's texture id into AbstractTexture's id field so drawing through the
         * ResourceLocation uses it.
         */
        void set(int id) {
            this.f_117950_ = id;
        }
        /**
         * Load, bind and close are empty, so the texture only ever points at an id it did not
         * create.
         */
        @Override public void m_6704_(ResourceManager m) {}
        @Override public void m_117964_() {}
        @Override public void close() {}
    }

    @Override
    String id() { return "browser"; }

    /**
     * Page area: two pixels inset on each side and 20 pixels below y(), leaving room for the
     * address bar and buttons.
     */
    int vx() { return x() + 2; }
    int vy() { return y() + 20; }
    int vw() { return w() - 4; }
    int vh() { return h() - 20; }

    @Override
    void init() {
        url = s.widget(new EditBox(font(), x() + 2, y(), w() - 78, 16,
                Component.m_237119_()));
        url.m_94199_(1000);
        url.m_94144_(lastUrl);
        // tex is static, so the texture is registered with the texture manager only once, however
        // often the app is reopened.
        if (tex == null) {
            texture = new Tex();
            tex = new ResourceLocation("maksplayer", "phone_browser");
            Minecraft.m_91087_().m_91097_().m_118495_(tex, texture);
        }
    }


    // The page is rendered at twice the panel size for sharper text
    private boolean ensure() {
        // Returns false while the web backend is not ready, or when create returned null; callers
        // skip all page drawing and input then. Example: a 200 by 150 panel gives a 400 by 300
        // page.
        if (!PhoneWeb.ready()) return false;
        int tw = vw() * 2;
        int th = vh() * 2;
        if (web == null) {
            web = PhoneWeb.create(lastUrl, tw, th);
            pw = tw;
            ph = th;
        } else if (tw != pw || th != ph) {
            web.resize(tw, th);
            pw = tw;
            ph = th;
        }
        return web != null;
    }

    static String toUrl(String raw) {
        String u = raw.strip();
        if (u.isEmpty()) return HOME;
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        if (!u.contains(" ") && u.contains(".")) return "https://" + u;
        return "https://www.google.com/search?q="
                + URLEncoder.encode(u, StandardCharsets.UTF_8);
    }

    void go(String raw) {
        // lastUrl is set even if the page can't load yet, so ensure() later creates the page at
        // this URL.
        lastUrl = toUrl(raw);
        if (ensure()) web.load(lastUrl);
        url.m_94144_(lastUrl);
        url.m_93692_(false);
        // After navigating, focus leaves the address bar and keys go to the page.
        pageFocus = true;
    }

    @Override
    void render(GuiGraphics g, int mx, int my, long pt) {
        int b = 18;
        // Four 16-pixel buttons on an 18-pixel pitch fill the last 74 pixels of the top row; the
        // address bar (width w()-78) ends 2 pixels before them.
        int bx = x() + w() - b * 4 - 2;
        s.button(g, bx, y(), b - 2, 16, "\u2039", 0x40FFFFFF, mx, my, () -> { if (web != null) web.back(); });
        s.button(g, bx + b, y(), b - 2, 16, "\u27F3", 0x40FFFFFF, mx, my, () -> { if (web != null) web.reload(); });
        s.button(g, bx + b * 2, y(), b - 2, 16, "\u2302", 0x40FFFFFF, mx, my, () -> go(HOME));
        s.button(g, bx + b * 3, y(), b - 2, 16, "\u26F6", 0xFF2D7BFF, mx, my, () -> {
            // Fullscreen opens only once the page exists, so the full screen finds web already
            // set.
            if (ensure()) Minecraft.m_91087_().m_91152_(new PhoneBrowserFull(s));
        });
        // Buttons are drawn before this check so they stay visible while the page is loading.
        if (!ensure()) {
            wrap(g, tr("phone.maksplayer.browser_loading"), x() + 10, vy() + 30, w() - 20, 0xFF9AA4B8);
            return;
        }
        int id = web.texture();
        texture.set(id);
        g.m_280509_(vx() - 1, vy() - 1, vx() + vw() + 1, vy() + vh() + 1, 0xFF000000);
        // A texture id of 0 or less means no frame yet, so a white area is drawn instead.
        if (id > 0) {
            g.m_280411_(tex, vx(), vy(), vw(), vh(), 0.0F, 0.0F, 1, 1, 1, 1);
        } else {
            g.m_280509_(vx(), vy(), vx() + vw(), vy() + vh(), 0xFFFFFFFF);
        }
        // Every 20 frames, sync the address bar with the page's current URL
        if (url != null && !url.m_93696_() && ++watch % 20 == 0) {
            String live = web.url();
            if (!live.isEmpty() && !live.equals(url.m_94155_())) {
                lastUrl = live;
                url.m_94144_(live);
                url.m_94198_();
            }
        }
    }


    private boolean inside(double mx, double my) {
        return mx >= vx() && my >= vy() && mx < vx() + vw() && my < vy() + vh();
    }

    /**
     * Maps a panel x to page pixels: with vw() 100 and pw 200, a click 25 pixels into the panel
     * becomes page x 50.
     */
    private int bx(double mx) { return (int) ((mx - vx()) / vw() * pw); }
    private int by(double my) { return (int) ((my - vy()) / vh() * ph); }

    @Override
    boolean mouseClicked(double mx, double my, int btn) {
        if (web != null && inside(mx, my)) {
            pageFocus = true;
            if (url != null) { url.m_93692_(false); s.focus(null); }
            web.focus(true);
            web.mousePress(bx(mx), by(my), btn);
            return true;
        }
        // A click on the address bar moves key input away from the page; returning false lets the
        // edit box handle the click itself.
        if (url != null && PhoneScreen.in(mx, my, x() + 2, y(), w() - 78, 16)) {
            pageFocus = false;
            if (web != null) web.focus(false);
        }
        return false;
    }

    @Override
    boolean mouseReleased(double mx, double my, int btn) {
        if (web != null && inside(mx, my)) {
            web.mouseRelease(bx(mx), by(my), btn);
            return true;
        }
        return false;
    }

    @Override
    boolean mouseDragged(double mx, double my, int btn) {
        if (web != null && inside(mx, my)) {
            web.mouseMove(bx(mx), by(my));
            return true;
        }
        return false;
    }

    @Override
    void mouseMoved(double mx, double my) {
        if (web != null && inside(mx, my)) web.mouseMove(bx(mx), by(my));
    }

    @Override
    boolean scrollAt(double mx, double my, double d) {
        if (web != null && inside(mx, my)) {
            web.wheel(bx(mx), by(my), d);
            return true;
        }
        return false;
    }


    @Override
    boolean keyFull(int key, int scan, int mods) {
        if (url != null && url.m_93696_()) {
            // While the address bar is focused only Enter is taken; other keys return false and
            // reach the edit box.
            if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) return false;
            go(url.m_94155_());
            return true;
        }
        // Escape is never forwarded, so it stays with the caller.
        if (web != null && pageFocus && key != GLFW.GLFW_KEY_ESCAPE) {
            web.keyPress(key, scan, mods);
            return true;
        }
        return false;
    }

    @Override
    boolean keyReleased(int key, int scan, int mods) {
        // Releases and typed characters reach the page only when the address bar is not focused.
        if (web != null && pageFocus && (url == null || !url.m_93696_())) {
            web.keyRelease(key, scan, mods);
            return true;
        }
        return false;
    }

    @Override
    boolean charTyped(char ch, int mods) {
        if (web != null && pageFocus && (url == null || !url.m_93696_())) {
            web.keyTyped(ch, mods);
            return true;
        }
        return false;
    }
}
