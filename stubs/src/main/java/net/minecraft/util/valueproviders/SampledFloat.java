// Stand-in for Minecraft's SampledFloat: a float drawn each time it is asked for.
package net.minecraft.util.valueproviders;

public interface SampledFloat {
    float sample();
}
