// Stand-in for Minecraft's TextureManager: textures registered by name, and images from the classpath.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<ResourceLocation, BufferedImage> files = new HashMap<>();

    public void m_118495_(ResourceLocation name, AbstractTexture texture) {
        textures.put(name, texture);
    }

    public void m_118513_(ResourceLocation name) {
        AbstractTexture texture = textures.remove(name);
        if (texture != null) texture.close();
    }

    /** The picture for a name: a registered texture's, else assets/namespace/path from the classpath, else null. */
    public BufferedImage image(ResourceLocation name) {
        AbstractTexture texture = textures.get(name);
        if (texture != null) return texture.image();
        return files.computeIfAbsent(name, key -> {
            try (InputStream in = TextureManager.class.getClassLoader()
                    .getResourceAsStream("assets/" + key.m_135827_() + "/" + key.m_135815_())) {
                return in == null ? null : ImageIO.read(in);
            } catch (IOException error) {
                return null;
            }
        });
    }
}
