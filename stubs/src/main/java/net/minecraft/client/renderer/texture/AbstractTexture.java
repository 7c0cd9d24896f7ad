// Stand-in for Minecraft's AbstractTexture: a texture the game can draw, known by its GL id.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int f_117950_ = -1;

    public void m_6704_(ResourceManager manager) {
    }

    public void m_117964_() {
    }

    /** The picture to draw: the one the driver holds for its GL id (standin.Gl), else null. */
    public BufferedImage image() {
        return standin.Gl.picture(f_117950_);
    }

    @Override
    public void close() {
    }
}
