// Part of the stand-in game: the graphics driver's textures known only by their GL id, such as the
// one another mod (MCEF's browser) draws into; an AbstractTexture given that id draws its picture.
package standin;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class Gl {
    private static final List<Supplier<BufferedImage>> TEXTURES = new CopyOnWriteArrayList<>();

    private Gl() {
    }

    /** A new texture id (from 1) whose picture is what the supplier gives at drawing time. */
    public static synchronized int texture(Supplier<BufferedImage> picture) {
        TEXTURES.add(picture);
        return TEXTURES.size();
    }

    /** The picture of a texture id, or null for none. */
    public static BufferedImage picture(int id) {
        return id > 0 && id <= TEXTURES.size() ? TEXTURES.get(id - 1).get() : null;
    }
}
