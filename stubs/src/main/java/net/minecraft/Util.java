// Stand-in for Minecraft's Util: the platform's "open this file" service, which here prints the path.
package net.minecraft;

import java.io.File;

public final class Util {
    private static final Platform PLATFORM = new Platform();

    private Util() {
    }

    public static Platform m_137581_() {
        return PLATFORM;
    }

    public static final class Platform {
        public void m_137644_(File file) {
            System.out.println("[open] " + file.getAbsolutePath());
        }
    }
}
