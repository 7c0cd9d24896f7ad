package ru.ralrotia.musicplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

// Control hit-testing and collision shapes for the player block's forms.
// Control boxes come from RadioForms.CONTROLS, in model pixels.
final class RadioControls {
    // Collision box per form (model pixels, before rotation):
    // minX, minY, minZ, maxX, maxY, maxZ.
    private static final float[][] SHAPES = {
        {1, 0, 1, 15, 9, 15},
        {1, 0, 4, 15, 11.2f, 12},
        {4, 0, 5, 12.7f, 10.8f, 11},
        {4, 0, 4, 12, 9.6f, 12},
    };
    // Shapes cache 4 (form) x 4 (facing).
    private static final VoxelShape[][] CACHE = new VoxelShape[4][4];

    static int form(BlockState st) {
        // States without the FORM property are treated as form 0.
        return st.m_61138_(MaksPlayer.PlayerBlock.FORM) ? st.m_61143_(MaksPlayer.PlayerBlock.FORM) : 0;
    }

    // Rotation angle for a facing, used in the model <-> world math.
    private static double angle(Direction f) {
        // For example, a facing at 90 degrees gives 90 degrees, i.e. π/2.
        return Math.toRadians(180.0F - f.m_122435_());
    }

    // World hit position -> (x,y,z) in model pixels of the block.
    static float[] toModel(BlockState st, BlockPos pos, Vec3 at) {
        Direction f = st.m_61143_(HorizontalDirectionalBlock.f_54117_);
        double a = angle(f);
        double px = at.f_82479_ - pos.m_123341_() - 0.5;
        double py = at.f_82480_ - pos.m_123342_();
        double pz = at.f_82481_ - pos.m_123343_() - 0.5;
        // This is the inverse of the rotation in shape(): the sin terms have opposite signs. X and
        // z are turned about the block center, and y is measured from the block bottom.
        double mx = (px * Math.cos(a) - pz * Math.sin(a)) + 0.5;
        double mz = (px * Math.sin(a) + pz * Math.cos(a)) + 0.5;
        return new float[]{(float) (mx * 16), (float) (py * 16), (float) (mz * 16)};
    }

    // Control id under the model point, or -1 for none. Among overlapping
    // boxes the one with the nearest center wins.
    static int hit(int form, float[] m) {
        // Each row is id, then min x/y/z, then max x/y/z. floorMod keeps any form, even a negative
        // one, in 0..3.
        float[][] spots = RadioForms.CONTROLS[Math.floorMod(form, RadioForms.COUNT)];
        int best = -1;
        double bd = Double.MAX_VALUE;
        float pad = 0.45f; // forgiving clicks, in model pixels
        for (float[] s : spots) {
            if (m[0] < s[1] - pad || m[0] > s[4] + pad || m[1] < s[2] - pad
                    || m[1] > s[5] + pad || m[2] < s[3] - pad || m[2] > s[6] + pad) continue;
            double dx = (s[1] + s[4]) / 2 - m[0], dy = (s[2] + s[5]) / 2 - m[1],
                dz = (s[3] + s[6]) / 2 - m[2];
            // Squared distance is enough for comparing distances. The strict < lets the earlier
            // row win a tie.
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bd) { bd = d; best = (int) s[0]; }
        }
        return best;
    }

    static VoxelShape shape(BlockState st) {
        int v = Math.floorMod(form(st), RadioForms.COUNT);
        Direction f = st.m_61143_(HorizontalDirectionalBlock.f_54117_);
        int idx = f.m_122416_();
        // An index outside 0..3 falls back to 0 so the cache lookup stays in bounds.
        if (idx < 0 || idx > 3) idx = 0;
        VoxelShape s = CACHE[v][idx];
        if (s == null) {
            float[] b = SHAPES[v];
            double a = angle(f);
            double minX = 16, minZ = 16, maxX = 0, maxZ = 0;
            // The four footprint corners are rotated about the block center and their bounds are
            // taken. The height is not rotated.
            for (float cx : new float[]{b[0], b[3]}) for (float cz : new float[]{b[2], b[5]}) {
                double x = cx / 16.0 - 0.5, z = cz / 16.0 - 0.5;
                double rx = x * Math.cos(a) + z * Math.sin(a), rz = -x * Math.sin(a) + z * Math.cos(a);
                minX = Math.min(minX, (rx + 0.5) * 16); maxX = Math.max(maxX, (rx + 0.5) * 16);
                minZ = Math.min(minZ, (rz + 0.5) * 16); maxZ = Math.max(maxZ, (rz + 0.5) * 16);
            }
            // Round + clamp so the rotated box stays inside the block space.
            s = Block.m_49796_(Math.max(0, Math.round(minX * 100) / 100.0), b[1],
                Math.max(0, Math.round(minZ * 100) / 100.0), Math.min(16, Math.round(maxX * 100) / 100.0),
                b[4], Math.min(16, Math.round(maxZ * 100) / 100.0));
            // Each form/facing pair is built once, on first use.
            CACHE[v][idx] = s;
        }
        return s;
    }

}
