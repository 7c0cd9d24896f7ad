// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, named here by their fields.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11713_ = event("f_11713_");
    public static final SoundEvent f_11871_ = event("f_11871_");
    public static final SoundEvent f_12088_ = event("f_12088_");
    public static final SoundEvent f_12444_ = event("f_12444_");
    public static final SoundEvent f_144243_ = event("f_144243_");
    public static final Holder<SoundEvent> f_12170_ = holder("f_12170_");
    public static final Holder<SoundEvent> f_12208_ = holder("f_12208_");
    public static final Holder<SoundEvent> f_12210_ = holder("f_12210_");
    public static final Holder<SoundEvent> f_12211_ = holder("f_12211_");
    public static final Holder<SoundEvent> f_12212_ = holder("f_12212_");
    public static final Holder<SoundEvent> f_12214_ = holder("f_12214_");
    public static final Holder<SoundEvent> f_12215_ = holder("f_12215_");
    public static final Holder<SoundEvent> f_12216_ = holder("f_12216_");
    public static final Holder<SoundEvent> f_12218_ = holder("f_12218_");
    public static final Holder<SoundEvent> f_12490_ = holder("f_12490_");

    private SoundEvents() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }

    private static Holder<SoundEvent> holder(String name) {
        return Holder.of(event(name), null);
    }
}
