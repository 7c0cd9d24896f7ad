// Stand-in for Minecraft's Screenshot: a copy of what the client shows now.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage m_92279_(RenderTarget target) {
        BufferedImage copy = new BufferedImage(target.image.getWidth(), target.image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(target.image, 0, 0, null);
        return new NativeImage(copy);
    }
}
