// Stand-in for Minecraft's BlockPos: an immutable block position.
package net.minecraft.core;

public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(net.minecraft.world.phys.Vec3 at) {
        return containing(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    /** Squared distance from the block's centre to a point. */
    public double m_203198_(double px, double py, double pz) {
        double ddx = x + 0.5 - px, ddy = y + 0.5 - py, ddz = z + 0.5 - pz;
        return ddx * ddx + ddy * ddy + ddz * ddz;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public BlockPos m_7949_() {
        return this;
    }

    public BlockPos m_121945_(Direction direction) {
        return new BlockPos(x + direction.dx, y + direction.dy, z + direction.dz);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos o && o.x == x && o.y == y && o.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        // Gives "x y z", for example "1 64 -3", where the game's BlockPos prints as BlockPos{x=1,
        // y=64, z=-3}.
        return x + " " + y + " " + z;
    }
}
