// Stand-in for the Java Chromium Embedded Framework's CefBrowser: a browser's navigation.
package org.cef.browser;

public interface CefBrowser {
    void goBack();

    void goForward();

    void reload();

    String getURL();
}
