// Stand-in for Minecraft's SoundBufferLibrary: opens sound files from the classpath as Ogg streams.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    /**
     * looping is ignored, so the stream ends at the file's end; the game loops it.
     */
    public CompletableFuture<AudioStream> getStream(ResourceLocation path, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            InputStream in = SoundBufferLibrary.class.getClassLoader()
                    .getResourceAsStream("assets/" + path.m_135827_() + "/" + path.m_135815_());
            if (in == null) throw new CompletionException(new IOException("No sound file " + path));
            try {
                return new OggAudioStream(in);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        });
    }
}
