// Stand-in for Mojang's Window: the 960 by 540 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public double m_85449_() {
        return 2.0;
    }
}
