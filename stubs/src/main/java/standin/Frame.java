// Part of the stand-in game: records what a frame drew in the world (block entity renderers, player
// render layers: models, vertices by render type and their colours) and counts the particles spawned.
package standin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Collects drawing statistics for each frame: begin starts a fresh list, section opens a labelled
 * entry that model calls and vertices from BUFFERS fill, and end publishes the list that report
 * prints. Anything drawn before the first section of a frame is dropped.
 */
public final class Frame {
    private static final class Section {
        final String label;
        final List<String> models = new ArrayList<>();
        final Map<String, Integer> vertices = new LinkedHashMap<>();
        final Set<Integer> colours = new LinkedHashSet<>();

        Section(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder(label).append(':');
            if (models.isEmpty() && vertices.isEmpty()) out.append(" nothing");
            if (!models.isEmpty()) out.append(" models ").append(String.join(", ", models)).append(';');
            vertices.forEach((type, count) -> out.append(' ').append(count).append(" vertices in ").append(type).append(';'));
            if (!colours.isEmpty()) out.append(" colours").append(colours.stream().limit(8).map(rgb -> String.format(" #%06x", rgb)).reduce("", String::concat))
                    .append(colours.size() > 8 ? " and " + (colours.size() - 8) + " more;" : ";");
            return out.toString();
        }
    }

    private static List<Section> drawing = new ArrayList<>();
    private static List<Section> last = new ArrayList<>();
    private static final Map<String, Integer> PARTICLES = new TreeMap<>();
    private static int frames;

    private Frame() {
    }

    public static synchronized void begin() {
        drawing = new ArrayList<>();
    }

    public static synchronized void section(String label) {
        drawing.add(new Section(label));
    }

    public static synchronized void end() {
        last = drawing;
        frames++;
    }

    public static synchronized void model(String name) {
        if (!drawing.isEmpty()) drawing.get(drawing.size() - 1).models.add(name);
    }

    private static synchronized void vertex(String type, int rgb) {
        if (drawing.isEmpty()) return;
        drawing.get(drawing.size() - 1).vertices.merge(type, 1, Integer::sum);
        if (rgb >= 0) drawing.get(drawing.size() - 1).colours.add(rgb);
    }

    private static final Map<String, double[]> LAST_PARTICLE = new TreeMap<>();

    /** A particle spawned; its last three arguments (speed, or colour for coloured kinds) are kept. */
    public static synchronized void particle(String type, double a, double b, double c) {
        PARTICLES.merge(type, 1, Integer::sum);
        LAST_PARTICLE.put(type, new double[]{a, b, c});
    }

    /** The arguments of the last particle of that kind, or null. */
    public static synchronized double[] lastParticle(String type) {
        return LAST_PARTICLE.get(type);
    }

    public static synchronized int particles(String type) {
        return PARTICLES.getOrDefault(type, 0);
    }

    /** The lines `frame` prints: what the last frame drew and the particles so far. */
    public static synchronized List<String> report() {
        List<String> out = new ArrayList<>();
        out.add("frame " + frames + ": " + last.size() + " thing(s) drawn in the world");
        last.forEach(section -> out.add(section.toString()));
        out.add("particles so far: " + (PARTICLES.isEmpty() ? "none" : PARTICLES.toString()));
        return out;
    }

    /** Buffers that count each vertex finished, by render type, and keep its colour (RGB). */
    public static final MultiBufferSource BUFFERS = type -> new VertexConsumer() {
        private int rgb = -1;

        @Override
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
            return m_6122_(Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255), Math.round(alpha * 255));
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            rgb = (red & 255) << 16 | (green & 255) << 8 | blue & 255;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_86008_(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int light) {
            return this;
        }

        @Override
        public VertexConsumer m_252939_(org.joml.Matrix3f normal, float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
            vertex(type.toString(), rgb);
        }
    };
}
