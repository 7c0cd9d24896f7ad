// Stand-in for Minecraft's AbstractContainerScreen: draws a menu's slots and sends slot clicks to the server.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97731_;
    protected final T f_97732_;
    protected int f_97735_;
    protected int f_97736_;
    protected final Component f_169604_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = net.minecraft.network.chat.Component.m_237115_("container.inventory");
        this.f_97731_ = f_97727_ - 94;
    }

    public T getMenu() {
        return f_97732_;
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    public int getXSize() {
        return f_97726_;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 8, 6, 0xFF404040, false);
        graphics.m_280614_(f_96547_, f_169604_, 8, f_97731_, 0xFF404040, false);
    }

    private Slot slotAt(double mx, double my) {
        for (Slot slot : f_97732_.f_38839_) {
            int x = f_97735_ + slot.f_40220_, y = f_97736_ + slot.f_40221_;
            if (mx >= x - 1 && mx < x + 17 && my >= y - 1 && my < y + 17) return slot;
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        for (Slot slot : f_97732_.f_38839_) graphics.renderItem(f_96547_, slot.m_7993_(), slot.f_40220_, slot.f_40221_);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
        graphics.renderItem(f_96547_, f_97732_.getCarried(), mouseX - 8, mouseY - 8);
    }

    /** The name of the item under the mouse. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        Slot slot = slotAt(mouseX, mouseY);
        if (slot == null || !slot.m_6657_() || !f_97732_.getCarried().m_41619_()) return;
        // Only the item's toString is shown here, while Minecraft's screen shows the stack's full
        // tooltip lines.
        String name = slot.m_7993_().getItem().toString();
        graphics.m_280509_(mouseX + 8, mouseY - 12, mouseX + 12 + f_96547_.m_92895_(name), mouseY, 0xF0100010);
        graphics.m_280056_(f_96547_, name, mouseX + 10, mouseY - 10, 0xFFFFFFFF, true);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (super.m_6375_(x, y, button)) return true;
        Slot slot = slotAt(x, y);
        // A click on no slot does nothing here, while Minecraft's screen sends a click with slot
        // id -999 outside the panel, which drops the carried stack.
        if (slot == null) return false;
        standin.Client.clickSlot(f_97732_, slot.index, button);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // E closes a container screen, as Escape does.
        if (key == 69) {
            // The key is fixed here, while Minecraft checks the inventory key binding, which
            // players can rebind away from E.
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7379_() {
        f_96541_.f_91074_.m_6915_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
