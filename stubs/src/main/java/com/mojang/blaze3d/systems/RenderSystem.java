// Stand-in for Mojang's RenderSystem: GL state switches, which Java2D drawing does not need.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}
