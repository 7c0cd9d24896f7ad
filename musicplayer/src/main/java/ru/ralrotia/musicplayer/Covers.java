package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Embedded album art: reads the ID3v2 APIC frame straight off the file
 * (no tag library) and decodes off-thread, uploading a center-cropped
 * 128px copy to a dynamic texture on the render thread together with its
 * average color.
 */
final class Covers {

  static final int SIZE = 128;

  record Cover(ResourceLocation texture, int color) {}

  private static final class Pending {}

  private static final Map<String, Cover> CACHE = new ConcurrentHashMap<>();
  private static final Cover NONE = new Cover(null, 0);
  private static int serial;

  /** Null until the cover is decoded, or when the track has none. */
  static Cover get(PlayerClient.Track track) {
    // Null for tracks with no file or no hash. Only MP3s carry the ID3v2 tag read here, and
    // apic() checks the file's bytes for it, because a track played from the cache is named
    // <hash>.ogg whatever it holds.
    if (track == null
        || track.file() == null
        || track.info().hash().isEmpty())
      return null;

    String key = track.info().hash();
    Cover cached = CACHE.get(key);
    if (cached == null) {
      // NONE is stored before decoding starts, so later calls while the decode runs do not start
      // another. A failed or art-less decode leaves NONE for good.
      CACHE.put(key, NONE);
      Path file = track.file();
      CompletableFuture.supplyAsync(() -> decode(file))
          .thenAccept(
              img -> {
                // The texture is built and registered on the render thread; the cache entry
                // changes only there.
                if (img != null) Minecraft.m_91087_().execute(() -> CACHE.put(key, upload(img)));
              });
      return null;
    }
    return cached == NONE ? null : cached;
  }

  private static Cover upload(BufferedImage img) {
    NativeImage ni = new NativeImage(SIZE, SIZE, false);
    long r = 0, g = 0, b = 0;
    for (int y = 0; y < SIZE; y++)
      for (int x = 0; x < SIZE; x++) {
        // getRGB returns ARGB; channels are swapped for the ABGR store below.
        int c = img.getRGB(x, y);
        int rr = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bb = c & 0xFF;
        r += rr;
        g += gg;
        b += bb;
        /* NativeImage pixels are ABGR */
        ni.m_84988_(x, y, 0xFF000000 | (bb << 16) | (gg << 8) | rr);
      }
    DynamicTexture tex = new DynamicTexture(ni);
    // serial only changes on the render thread, so each upload gets a distinct id.
    ResourceLocation id = new ResourceLocation("maksplayer", "cover_" + serial++);
    Minecraft.m_91087_().m_91097_().m_118495_(id, tex);
    int n = SIZE * SIZE;
    // Mean color as 0xRRGGBB. Example: every pixel (200, 100, 0) gives 0xC86400.
    return new Cover(id, ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n));
  }

  private static BufferedImage decode(Path file) {
    try {
      byte[] art = apic(file);
      if (art == null) return null;
      BufferedImage src = ImageIO.read(new ByteArrayInputStream(art));
      if (src == null) return null;

      /* center square crop */
      int side = Math.min(src.getWidth(), src.getHeight());
      BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = out.createGraphics();
      g.setRenderingHint(
          RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(
          src,
          0,
          0,
          SIZE,
          SIZE,
          (src.getWidth() - side) / 2,
          (src.getHeight() - side) / 2,
          (src.getWidth() + side) / 2,
          (src.getHeight() + side) / 2,
          null);
      g.dispose();
      return out;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  private static int syncsafe(byte[] b, int off) {
    // Syncsafe integer: 7 bits per byte. Example: bytes 00 00 02 01 give 257.
    return ((b[off] & 0x7F) << 21)
        | ((b[off + 1] & 0x7F) << 14)
        | ((b[off + 2] & 0x7F) << 7)
        | (b[off + 3] & 0x7F);
  }

  private static int be32(byte[] b, int off) {
    return ((b[off] & 0xFF) << 24)
        | ((b[off + 1] & 0xFF) << 16)
        | ((b[off + 2] & 0xFF) << 8)
        | (b[off + 3] & 0xFF);
  }

  /** The first APIC image bytes out of an ID3v2.3/.4 tag. */
  static byte[] apic(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      byte[] h = in.readNBytes(10);
      if (h.length < 10 || h[0] != 'I' || h[1] != 'D' || h[2] != '3') return null;
      byte ver = h[3];
      // Unsynchronised tags would need un-escaping before frames can be parsed.
      if (ver < 3 || ver > 4 || (h[5] & 0x80) != 0) return null; /* unsync ruled out */
      int tagSize = syncsafe(h, 6);
      // Caps the in-memory read at 16 MiB.
      if (tagSize <= 0 || tagSize > (1 << 24)) return null;

      // A truncated file yields fewer bytes; the frame loop checks against tag.length.
      byte[] tag = in.readNBytes(tagSize);
      int pos = 0;
      if ((h[5] & 0x40) != 0 && tag.length >= 4) /* extended header */
        pos += ver == 4 ? syncsafe(tag, 0) : be32(tag, 0) + 4;

      while (pos + 10 <= tag.length) {
        String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
        int flen = ver == 4 ? syncsafe(tag, pos + 4) : be32(tag, pos + 4);
        // A zero id byte marks padding. An oversized length means a damaged tag; stop rather than
        // read past it.
        if (id.charAt(0) == 0 || flen <= 0 || pos + 10 + flen > tag.length) return null;

        if (id.equals("APIC")) {
          int i = pos + 10, end = i + flen;
          byte enc = tag[i++];
          while (i < end && tag[i] != 0) i++; /* MIME type, latin1 */
          i++;
          i++; /* picture type */
          if (enc == 1 || enc == 2) { /* utf16 description */
            while (i + 1 < end && (tag[i] != 0 || tag[i + 1] != 0)) i += 2;
            i += 2;
          } else { /* latin1/utf8 description */
            while (i < end && tag[i] != 0) i++;
            i++;
          }
          // Nothing is left after the description for image data.
          if (i >= end) return null;
          return java.util.Arrays.copyOfRange(tag, i, end);
        }
        pos += 10 + flen;
      }
    }
    return null;
  }
}
