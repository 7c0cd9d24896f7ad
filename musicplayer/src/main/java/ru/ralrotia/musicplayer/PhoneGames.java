/*
 * Four small phone-screen games share a score, a game-over flag, a started flag and one random
 * source, and create picks a game by id. A host is expected to map key codes through keyDir, pass
 * the result to input, call update with elapsed seconds and call render with a screen rectangle
 * and a theme colour. Snake and Tetris advance by accumulating dt until a step interval is
 * reached, Flappy integrates motion every update, and 2048 changes only on input. Snake, Flappy
 * and Tetris stop advancing once over is set, and 2048 ignores input then.
 */
package ru.ralrotia.musicplayer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/** Мини-игры для экрана телефона. */
abstract class PhoneGames {
    static final String[] IDS = {"snake", "g2048", "flappy", "tetris"};
    final Random rnd = new Random();
    int score;
    boolean over;
    boolean started;

    /**
     * Any id other than the first three, including "tetris", yields a Tetris.
     */
    static PhoneGames create(String id) {
        return switch (id) {
            case "snake" -> new Snake();
            case "g2048" -> new G2048();
            case "flappy" -> new Flappy();
            default -> new Tetris();
        };
    }

    abstract void update(float dt);
    abstract void render(GuiGraphics g, Font f, int x, int y, int w, int h, int theme);
    /** 0-3 = нажатые направления (вверх/вправо/вниз/влево), 4 = действие. */
    abstract void input(int dir);

    /**
     * Every key outside these groups maps to -1; Flappy still flaps on it, because its input
     * ignores the code.
     */
    static int keyDir(int code) {
        return switch (code) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 0;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 1;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 2;
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 3;
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER -> 4;
            default -> -1;
        };
    }

    /** Змейка: растёт от еды, столкновение со стеной или собой завершает игру. */
    static final class Snake extends PhoneGames {
        /**
         * The grid is 17 columns by 18 rows, and body holds cells head-first, so index 0 is the
         * head.
         */
        static final int GW = 17, GH = 18;
        final List<int[]> body = new ArrayList<>();
        /**
         * Input only queues nextDir, and each step adopts it; the reversal test in input compares
         * against the applied dir, so several presses within one step still cannot turn the snake
         * back into its neck.
         */
        int dir = 1, nextDir = 1, food[];
        float acc;

        Snake() {
            // The snake starts as four cells at columns 5 down to 2 on row 9, with the head
            // rightmost and heading right.
            for (int i = 0; i < 4; i++) body.add(new int[]{5 - i, GH / 2});
            food();
        }

        /**
         * Draws random cells until one lies outside the body.
         */
        void food() {
            while (true) {
                int[] p = {rnd.nextInt(GW), rnd.nextInt(GH)};
                if (body.stream().noneMatch(b -> b[0] == p[0] && b[1] == p[1])) { food = p; return; }
            }
        }

        @Override
        void update(float dt) {
            if (over || !started) return;
            acc += dt;
            // The step interval shrinks by 0.002 s per point from 0.16 s to a floor of 0.06 s,
            // reached at 50 points; score 20 gives 0.12 s.
            float step = Math.max(0.06f, 0.16f - score * 0.002f);
            // A long frame runs several steps in one call, and the leftover time stays in acc.
            while (acc >= step && !over) {
                acc -= step;
                dir = nextDir;
                int[] h = body.get(0);
                // Heading 1 adds one to x and 3 subtracts one; heading 2 adds one to y and 0
                // subtracts one, so rows grow downward.
                int[] nh = {h[0] + (dir == 1 ? 1 : dir == 3 ? -1 : 0), h[1] + (dir == 2 ? 1 : dir == 0 ? -1 : 0)};
                // The body test includes the current tail, which is removed only afterwards, so
                // moving into the cell the tail is about to leave ends the game.
                if (nh[0] < 0 || nh[1] < 0 || nh[0] >= GW || nh[1] >= GH
                        || body.stream().anyMatch(b -> b[0] == nh[0] && b[1] == nh[1])) { over = true; return; }
                body.add(0, nh);
                // Eating keeps the tail, so the length grows by one; otherwise dropping the tail
                // keeps the length unchanged.
                if (nh[0] == food[0] && nh[1] == food[1]) { score++; food(); }
                else body.remove(body.size() - 1);
            }
        }

        @Override
        void render(GuiGraphics g, Font f, int x, int y, int w, int h, int theme) {
            // The cell size is the largest whole number that fits both dimensions, and the
            // leftover pixels are split to centre the board.
            int cell = Math.min(w / GW, h / GH);
            int ox = x + (w - cell * GW) / 2, oy = y + (h - cell * GH) / 2;
            g.m_280509_(ox - 1, oy - 1, ox + cell * GW + 1, oy + cell * GH + 1, 0xFF3A4150);
            g.m_280509_(ox, oy, ox + cell * GW, oy + cell * GH, 0xFF151A22);
            g.m_280509_(ox + food[0] * cell + 1, oy + food[1] * cell + 1, ox + food[0] * cell + cell - 1,
                    oy + food[1] * cell + cell - 1, 0xFFFF4D6A);
            for (int i = 0; i < body.size(); i++) {
                int[] c = body.get(i);
                // The head uses white and the rest the theme colour; end coordinates stop one
                // pixel short of the next cell.
                int col = i == 0 ? 0xFFFFFFFF : theme;
                g.m_280509_(ox + c[0] * cell, oy + c[1] * cell, ox + c[0] * cell + cell - 1, oy + c[1] * cell + cell - 1, col);
            }
        }

        @Override
        void input(int dir) {
            // Any input, even -1, starts the game; (dir + 2) % 4 is the opposite heading, so while
            // moving right (1) the value 3 is refused.
            started = true;
            if (dir >= 0 && dir <= 3 && (dir + 2) % 4 != this.dir) nextDir = dir;
        }
    }

    /** 2048 — классика. */
    static final class G2048 extends PhoneGames {
        /**
         * b[y][x] holds tile values, with 0 for an empty cell.
         */
        final int[][] b = new int[4][4];

        G2048() {
            spawn();
            spawn();
            started = true;
        }

        /**
         * Chooses uniformly among empty cells and places a 4 with a 1-in-10 chance, else a 2; a
         * full board gets nothing.
         */
        void spawn() {
            List<int[]> free = new ArrayList<>();
            for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) if (b[y][x] == 0) free.add(new int[]{y, x});
            if (free.isEmpty()) return;
            int[] c = free.get(rnd.nextInt(free.size()));
            b[c[0]][c[1]] = rnd.nextInt(10) == 0 ? 4 : 2;
        }

        /**
         * Packs non-zero values toward index 0 and adds each merged value to score. The merged
         * flag stops a freshly doubled tile from merging again, so [2,2,2,2] becomes [4,4,0,0] and
         * [2,2,4,0] becomes [4,4,0,0]. The return value reports whether the row changed.
         */
        boolean slide(int[] row) {
            int[] n = new int[4];
            int k = 0; boolean merged = false;
            for (int v : row) {
                if (v == 0) continue;
                if (k > 0 && n[k - 1] == v && !merged) { n[k - 1] *= 2; score += n[k - 1]; merged = true; }
                else { n[k++] = v; merged = false; }
            }
            boolean changed = !Arrays.equals(n, row);
            System.arraycopy(n, 0, row, 0, 4);
            return changed;
        }

        @Override
        void input(int dir) {
            if (over || dir < 0 || dir > 3) return;
            boolean any = false;
            // Each i is a column for up and down or a row for left and right, read so that index 0
            // is the edge tiles slide toward (dir 1 reads row i right to left); the same mapping
            // writes the line back.
            for (int i = 0; i < 4; i++) {
                int[] line = new int[4];
                for (int j = 0; j < 4; j++) line[j] = switch (dir) {
                    case 0 -> b[j][i];
                    case 2 -> b[3 - j][i];
                    case 1 -> b[i][3 - j];
                    default -> b[i][j];
                };
                if (slide(line)) any = true;
                for (int j = 0; j < 4; j++) switch (dir) {
                    case 0 -> b[j][i] = line[j];
                    case 2 -> b[3 - j][i] = line[j];
                    case 1 -> b[i][3 - j] = line[j];
                    default -> b[i][j] = line[j];
                }
            }
            // A tile spawns only after a move changed something, and over is recomputed after
            // every direction input.
            if (any) spawn();
            over = !canMove();
        }

        /**
         * The game continues while any cell is empty or has an equal right or lower neighbour.
         */
        boolean canMove() {
            for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) {
                if (b[y][x] == 0) return true;
                if (x < 3 && b[y][x] == b[y][x + 1]) return true;
                if (y < 3 && b[y][x] == b[y + 1][x]) return true;
            }
            return false;
        }

        @Override
        void update(float dt) {}

        @Override
        void render(GuiGraphics g, Font f, int x, int y, int w, int h, int theme) {
            // The board is a square sized from the smaller dimension, split into four cells, each
            // drawn inset by 2 pixels.
            int cell = (Math.min(w, h) - 4) / 4;
            int ox = x + (w - cell * 4) / 2, oy = y + (h - cell * 4) / 2;
            PhoneScreen.round(g, ox - 3, oy - 3, cell * 4 + 6, cell * 4 + 6, 0xFF3A3530, 6);
            for (int yy = 0; yy < 4; yy++) for (int xx = 0; xx < 4; xx++) {
                int v = b[yy][xx];
                // lvl is log2 of the tile (2 gives 1, 1024 gives 10); hue falls by 0.012 per level
                // from 0.12, and saturation rises by 0.07 per level up to a cap of 0.85, first
                // reached at level 10.
                int lvl = v == 0 ? 0 : Integer.numberOfTrailingZeros(v);
                int col = v == 0 ? 0xFF4C463F
                        : Color.HSBtoRGB(0.12f - lvl * 0.012f, Math.min(0.85f, 0.15f + lvl * 0.07f), 1f);
                PhoneScreen.round(g, ox + xx * cell + 2, oy + yy * cell + 2, cell - 4, cell - 4, col, 4);
                if (v > 0) {
                    String s = String.valueOf(v);
                    // Values of four digits or more are scaled to 0.7; text is white above level
                    // 2, that is from tile 8 upward.
                    float sc = s.length() > 3 ? 0.7f : 1f;
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(ox + xx * cell + cell / 2f, oy + yy * cell + cell / 2f - 4 * sc, 0);
                    g.m_280168_().m_85841_(sc, sc, 1);
                    g.m_280137_(f, s, 0, 0, lvl > 2 ? 0xFFFFFFFF : 0xFF5A4E44);
                    g.m_280168_().m_85849_();
                }
            }
        }
    }

    /** Flappy — любое нажатие подбрасывает птицу, трубы без конца. */
    static final class Flappy extends PhoneGames {
        /**
         * Positions are fractions of the play area: birdY runs from 0 at the top to 1 at the
         * bottom, and vy is in heights per second, positive downward.
         */
        float birdY = 0.5f, vy, spawn, t;
        /**
         * Each pipe is {x as a fraction of width, gap centre y, scored flag}.
         */
        final List<float[]> pipes = new ArrayList<>();

        @Override
        void update(float dt) {
            t += dt;
            if (!started || over) return;
            // Gravity is 1.9 heights per second squared, against a flap velocity of -0.75.
            vy += 1.9f * dt;
            birdY += vy * dt;
            spawn -= dt;
            // Because spawn starts at 0, the first pipe appears on the first update after the
            // start, and then every 1.5 s at x 1.2, with a gap centre between 0.25 and 0.75.
            if (spawn <= 0) { spawn = 1.5f; pipes.add(new float[]{1.2f, 0.25f + rnd.nextFloat() * 0.5f, 0}); }
            for (float[] p : pipes) {
                p[0] -= 0.42f * dt;
                // A pipe scores once, when it passes x 0.25, just left of the bird at 0.3; the
                // flag prevents counting it again.
                if (p[2] == 0 && p[0] < 0.25f) { p[2] = 1; score++; }
                // A hit needs the pipe within 0.1 of the bird's x and the bird more than 0.14 from
                // the gap centre, the same 0.14 half-gap that render uses.
                if (Math.abs(p[0] - 0.3f) < 0.1f && Math.abs(birdY - p[1]) > 0.14f) over = true;
            }
            // Pipes past x -0.2 are discarded.
            pipes.removeIf(p -> p[0] < -0.2f);
            // Leaving the area above or below ends the game.
            if (birdY > 1 || birdY < 0) over = true;
        }

        @Override
        void render(GuiGraphics g, Font f, int x, int y, int w, int h, int theme) {
            g.m_280024_(x, y, x + w, y + h, 0xFF7EC8F0, 0xFFCDEBFA);
            for (float[] p : pipes) {
                int px = x + (int) (p[0] * w);
                // gap is the half-height of the opening in pixels, and the pipe is 18 pixels wide,
                // clamped to the area.
                int gap = (int) (h * 0.14f), gy = y + (int) (p[1] * h);
                g.m_280509_(Math.max(x, px - 9), y, Math.min(x + w, px + 9), gy - gap, 0xFF4DB84A);
                g.m_280509_(Math.max(x, px - 9), gy + gap, Math.min(x + w, px + 9), y + h, 0xFF4DB84A);
            }
            // Земля внизу
            g.m_280509_(x, y + h - 6, x + w, y + h, 0xFFD9B26A);
            // Птица
            int bx = x + (int) (0.3f * w), by = y + (int) (birdY * h);
            PhoneScreen.round(g, bx - 12, by - 2, 6, 4, 0xFF4A4A50, 2);     // крыло
            PhoneScreen.round(g, bx - 6, by - 6, 12, 12, 0xFF9AA0A8, 6);    // тело
            g.m_280509_(bx - 4, by - 2, bx + 5, by + 1, 0xFF202024);
            g.m_280509_(bx - 2, by - 1, bx - 1, by, -1);                          // глаз
            g.m_280509_(bx + 2, by - 1, bx + 3, by, -1);
            g.m_280509_(bx + 5, by + 1, bx + 7, by + 3, 0xFF202024);             // клюв
        }

        @Override
        void input(int key) {
            // The first press starts the game, and every press sets a fixed upward velocity
            // instead of adding to it.
            if (over) return;
            started = true;
            vy = -0.75f;
        }
    }

    /** Тетрис — полный цикл с линиями. */
    static final class Tetris extends PhoneGames {
        /**
         * The grid is 10 wide and 18 tall, and grid[y][x] stores a locked cell's colour, with 0
         * for empty.
         */
        static final int GW = 10, GH = 18;
        /**
         * There are seven shapes of four {x, y} cells each, and COLORS is indexed in parallel with
         * them.
         */
        static final int[][][] SHAPES = {
                {{0, 0}, {1, 0}, {2, 0}, {3, 0}}, {{0, 0}, {1, 0}, {0, 1}, {1, 1}},
                {{0, 0}, {1, 0}, {2, 0}, {1, 1}}, {{0, 0}, {1, 0}, {2, 0}, {0, 1}},
                {{0, 0}, {1, 0}, {2, 0}, {2, 1}}, {{1, 0}, {2, 0}, {0, 1}, {1, 1}},
                {{0, 0}, {1, 0}, {1, 1}, {2, 1}}};
        static final int[] COLORS = {0xFF4FD3FF, 0xFFFFD54F, 0xFFB57BFF, 0xFFFF9F43, 0xFF4C8DFF, 0xFF5CE07A, 0xFFFF5A6E};
        final int[][] grid = new int[GH][GW];
        /**
         * cur holds the falling piece's cells relative to px and py.
         */
        int[][] cur; int curColor, px, py; float acc;

        Tetris() { next(); }

        void next() {
            int s = rnd.nextInt(SHAPES.length);
            cur = new int[4][];
            for (int i = 0; i < 4; i++) cur[i] = SHAPES[s][i].clone();
            curColor = COLORS[s];
            px = 3; py = 0;
            // A new piece at column 3, row 0 that overlaps locked cells ends the game.
            if (!fits(cur, px, py)) over = true;
        }

        /**
         * Cells above row 0 are allowed, so a rotated piece may poke above the top, while the
         * walls and the floor are hard limits.
         */
        boolean fits(int[][] sh, int ox, int oy) {
            for (int[] c : sh) {
                int x = ox + c[0], y = oy + c[1];
                if (x < 0 || x >= GW || y >= GH) return false;
                if (y >= 0 && grid[y][x] != 0) return false;
            }
            return true;
        }

        void lock() {
            // Cells still above the top are dropped when the piece locks.
            for (int[] c : cur) if (py + c[1] >= 0) grid[py + c[1]][px + c[0]] = curColor;
            int cleared = 0;
            // Scans bottom-up; a full row shifts all rows above it down by one and clears row 0,
            // and y++ rechecks the same index, since a new row has moved into it.
            for (int y = GH - 1; y >= 0; y--) {
                boolean full = true;
                for (int x = 0; x < GW; x++) if (grid[y][x] == 0) { full = false; break; }
                if (full) { cleared++; for (int yy = y; yy > 0; yy--) grid[yy] = grid[yy - 1].clone(); grid[0] = new int[GW]; y++; }
            }
            // Clearing one to four lines scores 100, 300, 500 or 800; a double gives 300.
            score += new int[]{0, 100, 300, 500, 800}[cleared];
            next();
        }

        @Override
        void update(float dt) {
            if (over || !started) return;
            acc += dt;
            // Gravity starts at 0.6 s and shrinks by 1 ms per 4 points, reaching the 0.12 s floor
            // at 1920 points.
            float step = Math.max(0.12f, 0.6f - score / 4000f);
            if (acc >= step) {
                // acc is reset rather than reduced, so each update moves the piece at most one
                // row.
                acc = 0;
                if (fits(cur, px, py + 1)) py++; else lock();
            }
        }

        @Override
        void input(int dir) {
            started = true;
            if (over) return;
            switch (dir) {
                case 3 -> { if (fits(cur, px - 1, py)) px--; }
                case 1 -> { if (fits(cur, px + 1, py)) px++; }
                case 0 -> {
                    int[][] rot = new int[4][];
                    // Rotation maps (x, y) to (2 - y, x), so the bar {0,0}..{3,0} becomes column
                    // 2, rows 0 to 3; wall-kick offsets 0, -1, 1, -2 and 2 are tried in turn, and
                    // if none fits the piece stays unrotated.
                    for (int i = 0; i < 4; i++) rot[i] = new int[]{1 - (cur[i][1] - 1), cur[i][0]};
                    for (int kick : new int[]{0, -1, 1, -2, 2}) if (fits(rot, px + kick, py)) { cur = rot; px += kick; break; }
                }
                // A soft drop scores 1 per row, and a hard drop scores 2 per row and then locks at
                // once.
                case 2 -> { if (fits(cur, px, py + 1)) { py++; score++; } }
                case 4 -> { while (fits(cur, px, py + 1)) { py++; score += 2; } lock(); }
                default -> {}
            }
        }

        @Override
        void render(GuiGraphics g, Font f, int x, int y, int w, int h, int theme) {
            int cell = Math.min(w / GW, h / GH);
            int ox = x + (w - cell * GW) / 2, oy = y + (h - cell * GH) / 2;
            g.m_280509_(ox - 1, oy - 1, ox + cell * GW + 1, oy + cell * GH + 1, 0xFF3A4150);
            g.m_280509_(ox, oy, ox + cell * GW, oy + cell * GH, 0xFF12161E);
            for (int yy = 0; yy < GH; yy++) for (int xx = 0; xx < GW; xx++)
                if (grid[yy][xx] != 0) g.m_280509_(ox + xx * cell, oy + yy * cell, ox + xx * cell + cell - 1, oy + yy * cell + cell - 1, grid[yy][xx]);
            // The falling piece is drawn after the locked cells, skipping its cells above the top
            // row.
            for (int[] c : cur) if (py + c[1] >= 0)
                g.m_280509_(ox + (px + c[0]) * cell, oy + (py + c[1]) * cell, ox + (px + c[0]) * cell + cell - 1, oy + (py + c[1]) * cell + cell - 1, curColor);
        }
    }
}
