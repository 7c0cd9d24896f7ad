// Stand-in for Minecraft's RenderType: which kind of buffer vertices go to (only named here).
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType TYPE_110502 = new RenderType("m_110502_");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110502_() {
        return TYPE_110502;
    }

    /** A textured type; its name carries the texture. */
    public static RenderType m_110497_(net.minecraft.resources.ResourceLocation texture) {
        return new RenderType("m_110497_(" + texture + ")");
    }

    @Override
    public String toString() {
        return name;
    }
}
