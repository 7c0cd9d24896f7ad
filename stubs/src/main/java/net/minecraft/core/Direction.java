// Stand-in for Minecraft's Direction: the six block faces.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    public final int dx;
    public final int dy;
    public final int dz;
    private final int horizontal;

    Direction(int dx, int dy, int dz, int horizontal) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.horizontal = horizontal;
    }

    /** The opposite face. */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Yaw in degrees for a horizontal face: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return (horizontal & 3) * 90;
    }

    public int m_122416_() {
        return horizontal;
    }

    /** The horizontal face a yaw looks towards. */
    public static Direction fromYaw(double yaw) {
        int index = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        return switch (index) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public int m_122429_() {
        return dx;
    }

    public int m_122430_() {
        return dy;
    }

    public int m_122431_() {
        return dz;
    }

    public Axis m_122434_() {
        return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z;
    }

    public String m_7912_() {
        return serializedName();
    }

    public enum Axis {
        X, Y, Z
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Direction byName(String name) {
        // An unknown name throws IllegalArgumentException from valueOf here, whereas the game's
        // byName gives null.
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
