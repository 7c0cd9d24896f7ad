package ru.ralrotia.musicplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Record inspiration: a player listening to music is inspired, and stops being so when it ends. */
final class Inspiration {
    static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MaksPlayer.ID);
    static final RegistryObject<MobEffect> INSPIRATION = EFFECTS.register("inspiration",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, RadioTheme.SUNSET.accent) {
            });
    /** Renewed every 10 ticks while listening, so it lasts a little longer than that. */
    private static final int TICKS = 40;

    private Inspiration() {
    }

    static void listen(ServerPlayer player, boolean listening) {
        if (listening) {
            player.m_7292_(new MobEffectInstance(INSPIRATION.get(), TICKS, 0, true, true));
        } else if (player.m_21023_(INSPIRATION.get())) {
            player.m_21195_(INSPIRATION.get());
        }
    }
}
