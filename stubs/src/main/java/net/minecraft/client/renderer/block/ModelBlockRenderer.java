// Stand-in for Minecraft's ModelBlockRenderer: draws a baked model (recorded by standin.Frame).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public void m_111067_(PoseStack.Pose pose, VertexConsumer buffer, BlockState state, BakedModel model,
                          float red, float green, float blue, int light, int overlay) {
        // Records only its name, and colour and light are ignored.
        standin.Frame.model(model.name());
    }
}
