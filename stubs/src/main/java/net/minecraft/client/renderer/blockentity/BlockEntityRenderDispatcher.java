// Stand-in for Minecraft's BlockEntityRenderDispatcher (only handed to item renderers here).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
