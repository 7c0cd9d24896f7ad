// Stand-in for Mojang's RenderSystem: GL state switches, which Java2D drawing does not need, and the
// inverse of the view's turn that the frame's world drawing used (standin.Client sets it each frame).
package com.mojang.blaze3d.systems;

import org.joml.Matrix3f;

public final class RenderSystem {
    public static Matrix3f inverseViewRotation = new Matrix3f();

    private RenderSystem() {
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return inverseViewRotation;
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}
