// Stand-in for Forge's DistExecutor: runs side-only code when the game is that side (always the client here).
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> code) {
        if (dist == standin.ModLoader.DIST) code.get().run();
    }
}
