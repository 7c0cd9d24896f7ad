// Stand-in for MCEF's MCEFBrowser: an off-screen browser. The stand-in keeps its address and
// history and takes its input, but loads and draws no pages.
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;

import org.cef.browser.CefBrowser;

public class MCEFBrowser implements CefBrowser {
    private final List<String> history = new ArrayList<>();
    private int at = -1;
    private final MCEFRenderer renderer = new MCEFRenderer();

    MCEFBrowser(String url) {
        loadURL(url);
    }

    public MCEFRenderer getRenderer() {
        return renderer;
    }

    public void loadURL(String url) {
        while (history.size() > at + 1) history.remove(history.size() - 1);
        history.add(url);
        at++;
        standin.Log.line("browser", "load " + url);
    }

    @Override
    public void goBack() {
        if (at > 0) at--;
    }

    @Override
    public void goForward() {
        if (at + 1 < history.size()) at++;
    }

    @Override
    public void reload() {
    }

    @Override
    public String getURL() {
        return at < 0 ? "" : history.get(at);
    }

    public void resize(int width, int height) {
    }

    public void setFocus(boolean focus) {
    }

    public void sendMouseMove(int x, int y) {
    }

    public void sendMousePress(int x, int y, int button) {
    }

    public void sendMouseRelease(int x, int y, int button) {
    }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
    }

    public void sendKeyPress(int key, long scan, int modifiers) {
    }

    public void sendKeyRelease(int key, long scan, int modifiers) {
    }

    public void sendKeyTyped(char character, int modifiers) {
    }

    public void close() {
    }
}
