// Stand-in for Minecraft's VoxelShape: one box, in block units.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    /**
     * Minecraft gets the full cube from Shapes.block(), not from a constant on VoxelShape.
     */
    public static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    @Override
    public String toString() {
        return "box " + minX + " " + minY + " " + minZ + " to " + maxX + " " + maxY + " " + maxZ;
    }
}
