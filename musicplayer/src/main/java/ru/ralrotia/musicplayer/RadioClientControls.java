package ru.ralrotia.musicplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Client-side control hover state: which player block and which control the
// crosshair is on, plus a one-time hint message for that control.
@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
final class RadioClientControls {
    private RadioClientControls() {}

    static BlockPos hoverPos;
    static int hoverKind = -1;
    private static int lastShown = -1;

    // Plays the press animation of a button on the player at pos.
    static void pressed(BlockPos pos, int button) {
        RadioAnim a = RadioRendering.ANIM.get(pos.m_7949_());
        if (a != null) a.press(button);
        lastShown = -1;   // re-arm the hint for the button just hit
    }

    static boolean hovered(BlockPos pos, int button) {
        return button == hoverKind && pos != null && pos.equals(hoverPos);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase is handled, so this runs once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        int kind = -1;
        BlockPos pos = null;
        // If any check fails, kind stays -1 and pos stays null, which clears the hover below.
        if (mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null
                && mc.f_91077_ instanceof BlockHitResult bhr) {
            BlockState st = mc.f_91073_.m_8055_(bhr.m_82425_());
            if (st.m_60713_(MaksPlayer.PLAYER.get())) {
                pos = bhr.m_82425_();
                kind = RadioControls.hit(RadioControls.form(st),
                    RadioControls.toModel(st, pos, bhr.m_82450_()));
            }
        }
        hoverPos = pos; hoverKind = kind;
        // Show the hint once each time the crosshair moves onto a control.
        if (kind >= 0 && kind != lastShown) {
            // There is one translation key per control id, e.g. hint.maksplayer.control2.
            mc.f_91065_.m_93063_(Component.m_237115_("hint.maksplayer.control" + kind), false);
        }
        lastShown = kind;
    }
}
