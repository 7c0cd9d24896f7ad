// Stand-in for Mojang's RenderTarget: the picture the client draws into (standin.Client's image).
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public final BufferedImage image;

    public RenderTarget(BufferedImage image) {
        this.image = image;
    }
}
