// Stand-in for MCEF's MCEFBrowser: an off-screen browser. It fetches each page with a plain java.net
// connection (the JVM's proxy settings apply), lays its HTML out with Swing's HTML view (no scripts,
// no styles beyond what Swing draws) and paints it into its renderer's texture. A page that cannot
// load shows an error page; a click on a link follows it; the wheel scrolls. Keys do nothing.
package com.cinemamod.mcef;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.cef.browser.CefBrowser;

public class MCEFBrowser implements CefBrowser {
    private final List<String> history = new ArrayList<>();
    private int at = -1;
    private final MCEFRenderer renderer = new MCEFRenderer();
    private final JEditorPane view = new JEditorPane();
    private HTMLDocument page;
    private int width, height, scroll;

    MCEFBrowser(String url, int width, int height) {
        view.setEditorKit(new HTMLEditorKit());
        view.setEditable(false);
        this.width = width;
        this.height = height;
        loadURL(url);
    }

    public MCEFRenderer getRenderer() {
        return renderer;
    }

    /**
     * This fetches and paints synchronously, before returning; MCEF's browser loads pages
     * asynchronously in Chromium.
     */
    public void loadURL(String url) {
        while (history.size() > at + 1) history.remove(history.size() - 1);
        history.add(url);
        at++;
        show();
    }

    @Override
    public void goBack() {
        if (at > 0) {
            at--;
            show();
        }
    }

    @Override
    public void goForward() {
        if (at + 1 < history.size()) {
            at++;
            show();
        }
    }

    @Override
    public void reload() {
        show();
    }

    @Override
    public String getURL() {
        return at < 0 ? "" : history.get(at);
    }

    /** Fetches the current address (following redirects) and lays the page out, else an error page. */
    private void show() {
        String url = history.get(at);
        page = (HTMLDocument) view.getEditorKit().createDefaultDocument();
        page.putProperty("IgnoreCharsetDirective", true);
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                url = connection.getURL().toString();
                page.setBase(connection.getURL());
                view.getEditorKit().read(new InputStreamReader(in, StandardCharsets.UTF_8), page, 0);
            }
            standin.Log.line("browser", "load " + url);
        } catch (Exception error) {
            standin.Log.line("browser", "cannot load " + url + ": " + error);
            page = (HTMLDocument) view.getEditorKit().createDefaultDocument();
            try {
                view.getEditorKit().read(new StringReader("<h2>This page cannot load</h2><p>" + (url + "\n" + error)
                        .replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<p>")), page, 0);
            } catch (Exception never) {
                throw new IllegalStateException(never);
            }
        }
        history.set(at, url);
        view.setDocument(page);
        scroll = 0;
        paint();
    }

    private void paint() {
        view.setSize(width, height);
        view.setSize(width, Math.max(height, view.getPreferredSize().height));
        scroll = Math.max(0, Math.min(scroll, view.getHeight() - height));
        BufferedImage picture = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = picture.createGraphics();
        g.translate(0, -scroll);
        view.paint(g);
        g.dispose();
        renderer.picture = picture;
    }

    /** The address of the link drawn at this point of the texture, or null. */
    private String link(int x, int y) {
        Point point = new Point(x, y + scroll);
        int pos = view.viewToModel2D(point);
        try {
            for (int c = Math.max(0, pos - 1); c <= pos && c < page.getLength(); c++) {
                Rectangle2D from = view.modelToView2D(c), to = view.modelToView2D(c + 1);
                if (from.getY() != to.getY() || x < from.getX() || x >= to.getX() || point.y < from.getY() || point.y >= from.getMaxY()) continue;
                if (page.getCharacterElement(c).getAttributes().getAttribute(HTML.Tag.A) instanceof AttributeSet a
                        && a.getAttribute(HTML.Attribute.HREF) != null)
                    return new URL(page.getBase(), a.getAttribute(HTML.Attribute.HREF).toString()).toString();
            }
        } catch (Exception none) {
            // no link there
        }
        return null;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        paint();
    }

    public void setFocus(boolean focus) {
    }

    /**
     * Moves and presses are ignored here, unlike MCEF, which passes them to Chromium. Only a
     * left-button release acts, and only by following a link.
     */
    public void sendMouseMove(int x, int y) {
    }

    public void sendMousePress(int x, int y, int button) {
    }

    public void sendMouseRelease(int x, int y, int button) {
        String link = button == 0 ? link(x, y) : null;
        if (link != null) loadURL(link);
    }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
        scroll -= (int) (amount * 40);
        paint();
    }

    /**
     * Key events are dropped here, whereas MCEF passes them to the page.
     */
    public void sendKeyPress(int key, long scan, int modifiers) {
    }

    public void sendKeyRelease(int key, long scan, int modifiers) {
    }

    public void sendKeyTyped(char character, int modifiers) {
    }

    public void close() {
    }
}
