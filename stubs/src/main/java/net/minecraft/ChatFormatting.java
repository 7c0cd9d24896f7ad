// Stand-in for Minecraft's ChatFormatting: the chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0x55FFFF), GRAY(0xAAAAAA), GREEN(0x55FF55), RED(0xFF5555);

    public final int color;

    ChatFormatting(int color) {
        this.color = color;
    }
}
