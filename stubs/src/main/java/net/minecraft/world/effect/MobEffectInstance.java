// Stand-in for Minecraft's MobEffectInstance: an effect on an entity, counting down in ticks.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect getEffect() {
        return effect;
    }

    /** One tick; false once it has run out. */
    public boolean tick() {
        return --duration > 0;
    }
}
