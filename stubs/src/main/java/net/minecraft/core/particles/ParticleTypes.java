// Stand-in for Minecraft's ParticleTypes: the particle kinds the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /** Music notes. */
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("note");

    private ParticleTypes() {
    }
}
