// Stand-in for Minecraft's TextureAtlasSprite: one texture in the atlas; here each spans the whole 0..1 range.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    /** The atlas u of a sprite pixel column (0..16). */
    public float m_118367_(double u) {
        return (float) (u / 16.0);
    }

    public float m_118393_(double v) {
        return (float) (v / 16.0);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
