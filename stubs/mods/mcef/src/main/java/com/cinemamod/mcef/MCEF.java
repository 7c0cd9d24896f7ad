// Stand-in for MCEF: makes the off-screen browsers.
package com.cinemamod.mcef;

public final class MCEF {
    private MCEF() {
    }

    public static boolean isInitialized() {
        return true;
    }

    public static MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
        return new MCEFBrowser(url, width, height);
    }
}
