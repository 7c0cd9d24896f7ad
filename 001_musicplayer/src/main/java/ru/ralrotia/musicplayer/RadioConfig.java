package ru.ralrotia.musicplayer;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Both toggles default to true. EFFECTS is read on every tick and glow call before anything is
 * drawn.
 */
public final class RadioConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue EFFECTS;
    public static final ForgeConfigSpec.BooleanValue RADIO;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        EFFECTS = b.comment("Show music notes and pulsing radio lights on this client.")
                .define("visualEffects", true);
        RADIO = b.comment("Play internet radio stations started by players near you (your client connects to the station URL).")
                .define("internetRadio", true);
        SPEC = b.build();
    }
}
