// Stand-in for Forge's FMLPaths: the game folder, taken from the system property
// "standin.gamedir" that the stand-in game sets from --game (default "run").
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of(System.getProperty("standin.gamedir", "run")).toAbsolutePath();
    }
}
