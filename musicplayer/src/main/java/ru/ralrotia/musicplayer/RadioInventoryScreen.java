/*
 * Client-side screen for the radio compartment menu, plus a tab button added to the vanilla
 * survival and creative inventory screens. The constructor fixes the panel at 176 by 174. m_7856_
 * adds two buttons: one opens the player client for a worn radio, and the other flips and saves
 * the effects config value and relabels itself through effectsLabel. The background pass draws
 * flat-colour panels and a frame for each slot, with slot index 0 highlighted. Two Forge event
 * handlers share the TABS map: Init.Post creates and registers a tab for each screen, and
 * Render.Pre repositions it before each frame.
 */
package ru.ralrotia.musicplayer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Compartment screen with the radio slot and the player's inventory; also adds a tab to the vanilla inventory screens. */
@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
public final class RadioInventoryScreen extends AbstractContainerScreen<RadioMenu> {

    /**
     * The weak keys let a closed inventory screen and its tab drop out without explicit removal.
     * Entries are written only by inventoryButton and read only by positionTab.
     */
    private static final Map<Screen, Button> TABS = new WeakHashMap<>();

    public RadioInventoryScreen(RadioMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 174;
        // With 174 this gives 78, the y at which m_280003_ draws the second label. That is 12
        // pixels above the first player inventory row, which RadioMenu places at y 90.
        this.f_97731_ = f_97727_ - 96;
    }

    @SuppressWarnings("rawtypes")
    static Component effectsLabel() {
        return Component.m_237115_(RadioConfig.EFFECTS.get()
                ? "screen.maksplayer.effects_on" : "screen.maksplayer.effects_off");
    }

    @SuppressWarnings("unchecked")
    static void toggleEffects() {
        RadioConfig.EFFECTS.set(!RadioConfig.EFFECTS.get());
        RadioConfig.EFFECTS.save();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(Button.m_253074_(Component.m_237115_("screen.maksplayer.music"),
                button -> {
                    // Does nothing unless a local player exists and RadioSource.wearing is true
                    // for it. Otherwise m_6915_ runs on the player before PlayerClient.open
                    // receives the key from RadioSource.key.
                    if (f_96541_.f_91074_ == null
                            || !RadioSource.wearing(f_96541_.f_91074_)) {
                        return;
                    }
                    f_96541_.f_91074_.m_6915_();
                    PlayerClient.open(RadioSource.key(f_96541_.f_91074_));
                }).m_252987_(f_97735_ + 8, f_97736_ + 56, 76, 18).m_253136_());
        m_142416_(Button.m_253074_(effectsLabel(), button -> {
            toggleEffects();
            // The label is rebuilt after the toggle, so the button text follows the value just
            // saved.
            button.m_93666_(effectsLabel());
        }).m_252987_(f_97735_ + 88, f_97736_ + 56, 80, 18).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_ - 1, f_97736_ - 1, f_97735_ + f_97726_ + 1,
                f_97736_ + f_97727_ + 1, 0xFF46C9B9);
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_,
                0xFF182131);
        // Each slot is framed by a one-pixel border around its 16 by 16 area, drawn before the
        // inner fill so the fill covers the border's centre.
        for (Slot slot : f_97732_.f_38839_) {
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            // Only slots whose f_40219_ is 0 get the brighter border; RadioMenu adds the radio
            // slot first.
            graphics.m_280509_(x - 1, y - 1, x + 17, y + 17,
                    slot.f_40219_ == 0 ? 0xFF70EFCF : 0xFF65758A);
            graphics.m_280509_(x, y, x + 16, y + 16, 0xFF28364A);
        }
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.maksplayer.radio_slot"),
                f_97735_ + 88, f_97736_ + 22, 0xFF70EFCF);
        // The note glyph is drawn centred under the radio slot label, only while m_6657_ on slot 0
        // is false.
        if (!f_97732_.m_38853_(0).m_6657_()) {
            graphics.m_280137_(f_96547_, "♪", f_97735_ + 88, f_97736_ + 38, 0xFF7D9F9F);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 8, 6, 0xFFF0F5FF, false);
        graphics.m_280614_(f_96547_, f_169604_, 8, f_97731_,
                0xFFDCE8F5, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // m_280273_ runs before the superclass render and m_280072_ after it, so their output is
        // layered below and above the container contents.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @SubscribeEvent
    public static void inventoryButton(ScreenEvent.Init.Post event) {
        // Only survival and creative inventory screens get the tab; every other screen passes
        // through untouched.
        if (!(event.getScreen() instanceof InventoryScreen)
                && !(event.getScreen() instanceof CreativeModeInventoryScreen)) return;

        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) event.getScreen();
        // The tab sits 4 pixels right of the panel but is clamped to 24 pixels from the right
        // screen edge. For example, with width 320, gui left 72 and x size 176, 72+176+4=252 is
        // below 296, so 252 is used.
        int x = Math.min(screen.f_96543_ - 24, screen.getGuiLeft() + screen.getXSize() + 4);
        // A click only sends OpenRadioInventory to the server; nothing is opened locally.
        Button button = Button.m_253074_(Component.m_237113_("♫"),
                        click -> PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.OpenRadioInventory()))
                .m_252987_(x, screen.getGuiTop() + 8, 22, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.maksplayer.compartment")))
                .m_253136_();
        TABS.put(screen, button);
        event.addListener(button);
    }

    @SubscribeEvent
    public static void positionTab(ScreenEvent.Render.Pre event) {
        // Uses the same formula as inventoryButton on every frame, so the tab follows later
        // changes to the panel position or screen width.
        Button tab = TABS.get(event.getScreen());
        if (tab == null || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        tab.m_252865_(Math.min(screen.f_96543_ - 24, screen.getGuiLeft() + screen.getXSize() + 4));
        tab.m_253211_(screen.getGuiTop() + 8);
    }

    /** Applies a synced radio slot to the matching client-side player. */
    static void receive(PlayerNetwork.RadioEquipment message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        // Besides the entity id, the m_20148_ value must equal message.playerId(), so an id now
        // held by another entity is not written to.
        if (minecraft.f_91073_.m_6815_(message.entityId()) instanceof Player player
                && player.m_20148_().equals(message.playerId())) {
            RadioInventory.get(player).setStackInSlot(0, message.stack().m_41777_());
        }
    }
}
