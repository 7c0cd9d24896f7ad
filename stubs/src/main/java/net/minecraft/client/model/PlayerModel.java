// Stand-in for Minecraft's PlayerModel: the player's model parts the mod draws on.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    public final ModelPart f_102810_ = new ModelPart();
}
