/*
 * Defines nine player colour themes, each a body colour and an accent colour in 0xRRGGBB form.
 * Theme numbers from any source wrap by floor modulo, so every int maps to a theme; the item
 * stores the number as a string under "color" in its block state tag. Screen colours are derived
 * by blending the body or accent with dark, black or white through one mixing helper.
 */
package ru.ralrotia.musicplayer;

/**
 * Цветовые темы плеера: цвет корпуса и цвет акцента.
 *
 * <p>{@code key} — и ключ перевода, и имя модели диска.</p>
 */
public enum RadioTheme {
    CLASSIC("classic", 0x6a422c, 0x45cfb3),
    MIDNIGHT("midnight", 0x2c3862, 0x5aafff),
    CHERRY("cherry", 0x962634, 0xff78a5),
    FOREST("forest", 0x366232, 0xa5eb55),
    SNOW("snow", 0xdee2e8, 0x6ec3ff),
    SUNSET("sunset", 0xcd622a, 0xffd448),
    LAVENDER("lavender", 0x7a54ac, 0xdaacff),
    GRAPHITE("graphite", 0x28282e, 0xff4040),
    GOLD("gold", 0xb0862a, 0xffe88e);

    public static final int COUNT = values().length;

    public final String key;
    public final int body, accent;

    RadioTheme(String key, int body, int accent) {
        this.key = key;
        this.body = body;
        this.accent = accent;
    }

    /** Любой номер, в том числе отрицательный, сводится по модулю числа тем. */
    public static RadioTheme get(int n) {
        // Wraps by nine themes: -1 gives GOLD, 9 gives CLASSIC.
        return values()[Math.floorMod(n, values().length)];
    }

    public static int of(net.minecraft.world.item.ItemStack stack) {
        var tag = stack.m_41737_("BlockStateTag");
        // A missing tag or key means theme 0.
        if (tag == null || !tag.m_128441_("color")) return 0;
        try {
            // Stored numbers are wrapped too, so "10" reads as 1; non-numeric text falls back to
            // 0.
            return Math.floorMod(Integer.parseInt(tag.m_128461_("color")), COUNT);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void set(net.minecraft.world.item.ItemStack stack, int n) {
        // Stores the wrapped number as a decimal string, the same form read back above.
        stack.m_41698_("BlockStateTag").m_128359_("color", String.valueOf(Math.floorMod(n, COUNT)));
    }

    public String langKey() {
        return "theme.maksplayer." + key;
    }

    public net.minecraft.resources.ResourceLocation discModel() {
        // CLASSIC uses the plain model name; every other theme appends its key.
        return new net.minecraft.resources.ResourceLocation("maksplayer",
                this == CLASSIC ? "block/player_disc" : "block/player_disc_" + key);
    }

    public float accentR() {
        // Channels become floats from 0 to 1: an accent red byte of 0x45 gives 69 / 255, about
        // 0.27.
        return (accent >> 16 & 0xff) / 255f;
    }

    public float accentG() {
        return (accent >> 8 & 0xff) / 255f;
    }

    public float accentB() {
        return (accent & 0xff) / 255f;
    }

    /** Смешивает два цвета, {@code t} — доля второго; результат непрозрачный. */
    static int mix(int a, int b, float t) {
        // Each channel is blended linearly and truncated: red 0x45 mixed with black at 0.25 gives
        // 69 × 0.75 = 51.75, kept as 51.
        return 0xff000000
                | ((int) ((a >> 16 & 0xff) * (1 - t) + (b >> 16 & 0xff) * t)) << 16
                | ((int) ((a >> 8 & 0xff) * (1 - t) + (b >> 8 & 0xff) * t)) << 8
                | (int) ((a & 0xff) * (1 - t) + (b & 0xff) * t);
    }

    /** Рамка экрана плеера. */
    public int guiBorder() {
        return mix(accent, 0x000000, 0.25f);
    }

    /** Фон панели. */
    public int guiPanel() {
        return mix(body, 0x0b0e14, 0.82f);
    }

    /** Полоса под шапкой. */
    public int guiHeader() {
        return mix(body, 0x0b0e14, 0.55f);
    }

    /** Цвет заголовка: акцент, чуть осветлённый. */
    public int guiTitle() {
        return mix(accent, 0xffffff, 0.25f);
    }

    /** Акцент с полной альфой. */
    public int guiAccent() {
        // Accent values have no alpha byte, so full opacity is added here.
        return 0xff000000 | accent;
    }
}
