// Stand-in for MCEF's MCEFRenderer: the texture a browser draws into, known to the game by its id.
package com.cinemamod.mcef;

import java.awt.image.BufferedImage;

public class MCEFRenderer {
    BufferedImage picture = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private final int id = standin.Gl.texture(() -> picture);

    public int getTextureID() {
        return id;
    }
}
