// Stand-in for Minecraft's ConstantFloat: always the same float.
package net.minecraft.util.valueproviders;

public final class ConstantFloat implements SampledFloat {
    private final float value;

    private ConstantFloat(float value) {
        this.value = value;
    }

    public static ConstantFloat m_146458_(float value) {
        return new ConstantFloat(value);
    }

    /**
     * Unlike Minecraft, takes no RandomSource argument.
     */
    @Override
    public float sample() {
        return value;
    }
}
