// Stand-in for MCEF's MCEFRenderer: the texture a browser draws into (none here).
package com.cinemamod.mcef;

public class MCEFRenderer {
    public int getTextureID() {
        return 0;
    }
}
