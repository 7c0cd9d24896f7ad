// Stand-in for MCEF's mod class: makes "mcef" a loaded mod.
package com.cinemamod.mcef;

import net.minecraftforge.fml.common.Mod;

@Mod("mcef")
public class MCEFMod {
}
