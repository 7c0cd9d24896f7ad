/*
 * Wraps one off-screen MCEF browser. create returns null when MCEF yields no browser; otherwise
 * the instance forwards navigation, sizing, focus, mouse and key input to it until close.
 */
package ru.ralrotia.musicplayer;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

/** Thin wrapper that keeps the MCEF browser API in one class. */
final class PhoneWeb {
    private final MCEFBrowser browser;

    private PhoneWeb(MCEFBrowser browser) { this.browser = browser; }

    /**
     * Reports whether MCEF has finished initialising.
     */
    static boolean ready() {
        return MCEF.isInitialized();
    }

    /** New off-screen browser, or null when MCEF returns none. */
    static PhoneWeb create(String url, int width, int height) {
        MCEFBrowser b = MCEF.createBrowser(url, false, width, height);
        return b == null ? null : new PhoneWeb(b);
    }

    /**
     * 0 while the browser has no renderer yet, otherwise the renderer's texture id.
     */
    int texture() { return browser.getRenderer() == null ? 0 : browser.getRenderer().getTextureID(); }

    void load(String url) { browser.loadURL(url); }
    void back() { browser.goBack(); }
    void forward() { browser.goForward(); }
    void reload() { browser.reload(); }
    /**
     * Returns "" when the browser reports no URL or throws a runtime exception.
     */
    String url() {
        try { String u = browser.getURL(); return u == null ? "" : u; }
        catch (RuntimeException e) { return ""; }
    }
    void resize(int width, int height) { browser.resize(width, height); }
    void focus(boolean on) { browser.setFocus(on); }
    void mouseMove(int x, int y) { browser.sendMouseMove(x, y); }
    void mousePress(int x, int y, int button) { browser.sendMousePress(x, y, button); }
    void mouseRelease(int x, int y, int button) { browser.sendMouseRelease(x, y, button); }
    /**
     * Scroll amount goes on the first axis; the last argument is fixed at 0.
     */
    void wheel(int x, int y, double amount) { browser.sendMouseWheel(x, y, amount, 0); }
    void keyPress(int keyCode, long scanCode, int modifiers) { browser.sendKeyPress(keyCode, scanCode, modifiers); }
    void keyRelease(int keyCode, long scanCode, int modifiers) { browser.sendKeyRelease(keyCode, scanCode, modifiers); }
    void keyTyped(char ch, int modifiers) { browser.sendKeyTyped(ch, modifiers); }
    void close() { browser.close(); }
}
