// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, by their sound event ids
// (declared in the stand-in's assets/minecraft/sounds.json).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11713_ = event("item.book.page_turn");
    public static final SoundEvent f_11871_ = event("entity.experience_orb.pickup");
    public static final SoundEvent f_12088_ = event("block.lever.click");
    public static final SoundEvent f_12444_ = event("block.stone_button.click_on");
    public static final SoundEvent f_144243_ = event("block.amethyst_block.chime");
    public static final Holder<SoundEvent> f_12170_ = holder("block.note_block.bit");
    public static final Holder<SoundEvent> f_12208_ = holder("block.note_block.basedrum");
    public static final Holder<SoundEvent> f_12210_ = holder("block.note_block.bell");
    public static final Holder<SoundEvent> f_12211_ = holder("block.note_block.chime");
    public static final Holder<SoundEvent> f_12212_ = holder("block.note_block.flute");
    public static final Holder<SoundEvent> f_12214_ = holder("block.note_block.harp");
    public static final Holder<SoundEvent> f_12215_ = holder("block.note_block.hat");
    public static final Holder<SoundEvent> f_12216_ = holder("block.note_block.pling");
    public static final Holder<SoundEvent> f_12218_ = holder("block.note_block.xylophone");
    public static final Holder<SoundEvent> f_12490_ = holder("ui.button.click");

    private SoundEvents() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }

    /**
     * Unlike Minecraft's registered holders, which carry a sound event registry key, these report
     * an empty key, and no event here is registered.
     */
    private static Holder<SoundEvent> holder(String name) {
        return Holder.of(event(name), null);
    }
}
