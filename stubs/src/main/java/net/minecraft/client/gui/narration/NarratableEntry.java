// Stand-in for Minecraft's NarratableEntry: a widget the narrator could read (not narrated here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
