// Stand-in for Minecraft's ModelPart: a part of an entity model with its own offset.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelPart {
    public float x, y, z;

    /** Applies this part's offset (in sixteenths) to the pose. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(x / 16, y / 16, z / 16);
    }
}
