// Stand-in for Minecraft's Sheets: render types of the texture sheets.
package net.minecraft.client.renderer;

public final class Sheets {
    private static final RenderType TYPE_110790 = new RenderType("m_110790_") {
    };

    private static final RenderType TYPE_110791 = new RenderType("m_110791_") {
    };

    private Sheets() {
    }

    public static RenderType m_110791_() {
        return TYPE_110791;
    }

    public static RenderType m_110790_() {
        return TYPE_110790;
    }
}
