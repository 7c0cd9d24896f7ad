/*
 * Builds one Forge config spec holding three on/off switches and one text setting, each defaulting
 * as shown; the static block assigns all five public fields once when the class loads, and the
 * other code reads the option values through them.
 */
package ru.ralrotia.musicplayer;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RadioConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue EFFECTS;
    public static final ForgeConfigSpec.BooleanValue RADIO;
    public static final ForgeConfigSpec.BooleanValue DISCORD;
    public static final ForgeConfigSpec.ConfigValue<String> DISCORD_APP;

    // Per-client options.
    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        EFFECTS = b.comment("Show music notes and pulsing radio lights on this client.").define("visualEffects", true);
        RADIO = b.comment("Play internet radio stations started by players near you (your client connects to the station URL).").define("internetRadio", true);
        DISCORD = b.comment("Show the track you are listening to in your Discord status (Discord desktop app must be running).").define("discordStatus", true);
        DISCORD_APP = b.comment("Application ID from discord.com/developers/applications. Empty = the built-in one.").define("discordAppId", "");
        // build() comes after every define(), since the spec only holds values that were defined
        // before it was built.
        SPEC = b.build();
    }
}
