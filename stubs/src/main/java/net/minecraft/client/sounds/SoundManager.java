// Stand-in for Minecraft's SoundManager: plays sound instances. A sound with audio (a streamed or
// ticked instance) is pulled by its own thread at real-time pace, scaled by the instance's current
// volume and written to a WAV file under <game>/sounds/; plain sounds are only printed.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound("minecraft:empty", ConstantFloat.m_146458_(1), ConstantFloat.m_146458_(1),
            1, Sound.Type.FILE, false, false, 16);
    private final SoundBufferLibrary library = new SoundBufferLibrary();
    private final Map<SoundInstance, Channel> playing = new ConcurrentHashMap<>();
    private Map<ResourceLocation, WeighedSoundEvents> events;
    private int serial;

    /** The sound events declared in assets/<mod>/sounds.json of the loaded mods. */
    public synchronized WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        if (events == null) {
            events = new HashMap<>();
            for (String namespace : standin.ModLoader.namespaces()) {
                try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
                    if (in == null) continue;
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (var entry : root.entrySet()) {
                        List<Sound> sounds = new ArrayList<>();
                        for (JsonElement sound : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                            String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
                            boolean stream = sound.isJsonObject() && sound.getAsJsonObject().has("stream")
                                    && sound.getAsJsonObject().get("stream").getAsBoolean();
                            // Volume, pitch and weight in sounds.json are not read, so every file
                            // gets 1; the game uses the declared values.
                            sounds.add(new Sound(name.contains(":") ? name : namespace + ":" + name, ConstantFloat.m_146458_(1),
                                    ConstantFloat.m_146458_(1), 1, Sound.Type.FILE, stream, false, 16));
                        }
                        events.put(new ResourceLocation(namespace, entry.getKey()), new WeighedSoundEvents(sounds));
                    }
                } catch (IOException | RuntimeException error) {
                    standin.Log.error("reading sounds.json of " + namespace, error);
                }
            }
        }
        return events.get(location);
    }

    public void m_120367_(SoundInstance instance) {
        WeighedSoundEvents found = instance.m_6775_(this);
        if (found == null) {
            // Logged on every call, where the game warns only once per unknown event.
            standin.Log.line("sound", "unknown sound event " + instance.getLocation());
            return;
        }
        if (instance.m_7769_() <= 0 && !instance.m_7784_()) return;
        if (instance instanceof SimpleSoundInstance) {
            standin.Log.line("sound", "play " + instance.getLocation() + " volume " + instance.m_7769_());
            return;
        }
        Path file = wavFile(instance.getLocation().toString().replace(':', '-').replace('/', '-'));
        Channel channel = new Channel(instance, file);
        playing.put(instance, channel);
        standin.Log.line("sound", "play " + instance.getLocation() + " -> " + Minecraft.m_91087_().f_91069_.toPath().relativize(file));
        // Every such sound is streamed, whatever shouldStream says; the game streams only sounds
        // marked stream and loads the others whole into a buffer.
        instance.getStream(library, instance.getSound(), instance.isLooping()).whenComplete((stream, error) -> {
            if (error != null) {
                standin.Log.line("sound", "failed " + instance.getLocation() + ": " + (error.getCause() != null ? error.getCause() : error));
                playing.remove(instance);
            } else {
                channel.start(stream);
            }
        });
    }

    /** A new WAV file under <game>/sounds/, numbered in the order sounds start: 0001-NAME.wav. */
    public synchronized Path wavFile(String name) {
        return Path.of(Minecraft.m_91087_().f_91069_.getPath(), "sounds", String.format("%04d-%s.wav", ++serial, name));
    }

    public void m_120399_(SoundInstance instance) {
        Channel channel = playing.remove(instance);
        if (channel != null) channel.stop();
    }

    /** Each client tick: tickable sounds are ticked, and stopped ones end. */
    public void tick() {
        for (SoundInstance instance : new ArrayList<>(playing.keySet())) {
            Channel channel = playing.get(instance);
            if (channel != null && channel.finished) {
                playing.remove(instance);
                continue;
            }
            if (instance instanceof AbstractTickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) m_120399_(instance);
            }
        }
    }

    public void stopAll() {
        new ArrayList<>(playing.keySet()).forEach(this::m_120399_);
    }

    /** One playing sound: a thread that pulls PCM in real time and writes it, scaled, to a WAV file. */
    private static final class Channel {
        private final SoundInstance instance;
        private final Path file;
        private volatile boolean stopped;
        volatile boolean finished;

        Channel(SoundInstance instance, Path file) {
            this.instance = instance;
            this.file = file;
        }

        void stop() {
            stopped = true;
        }

        void start(AudioStream stream) {
            Thread thread = new Thread(() -> run(stream), "Sound " + file.getFileName());
            thread.setDaemon(true);
            thread.start();
        }

        private void run(AudioStream stream) {
            long frames = 0;
            try (stream; standin.WavWriter wav = new standin.WavWriter(file, stream.m_6206_())) {
                AudioFormat format = stream.m_6206_();
                int frameSize = format.getFrameSize();
                long started = System.nanoTime();
                while (!stopped) {
                    ByteBuffer pcm = stream.m_7118_((int) (format.getSampleRate() / 10) * frameSize);
                    if (!pcm.hasRemaining()) break;
                    pcm.order(ByteOrder.LITTLE_ENDIAN);
                    // No master or sound source volume from the options is applied here, unlike
                    // the game, which scales by them.
                    float volume = Math.max(0, Math.min(1, instance.m_7769_() * attenuation()));
                    byte[] out = new byte[pcm.remaining() - pcm.remaining() % 2];
                    for (int i = 0; i < out.length; i += 2) {
                        int sample = Math.round(pcm.getShort() * volume);
                        out[i] = (byte) sample;
                        out[i + 1] = (byte) (sample >> 8);
                    }
                    wav.write(out);
                    frames += out.length / frameSize;
                    // Real-time pace: never more than 0.2 s ahead of the wall clock.
                    long aheadMs = frames * 1000L / (long) format.getSampleRate() - (System.nanoTime() - started) / 1_000_000L - 200;
                    if (aheadMs > 0) Thread.sleep(aheadMs);
                }
            } catch (IOException | RuntimeException | InterruptedException error) {
                standin.Log.line("sound", "error in " + file.getFileName() + ": " + error);
            } finally {
                finished = true;
                standin.Log.line("sound", "end " + file.getFileName());
            }
        }

        /** Linear fall-off to 16 blocks from the listener, unless the instance turns it off. */
        private float attenuation() {
            if (instance.getAttenuation() != SoundInstance.Attenuation.LINEAR) return 1;
            var player = Minecraft.m_91087_().f_91074_;
            if (player == null) return 1;
            double distance = Math.sqrt(player.m_20275_(instance.getX(), instance.getY(), instance.getZ()));
            // The fall-off distance is fixed at 16 blocks; the game takes it from each sound's
            // attenuation distance.
            return (float) Math.max(0, 1 - distance / 16);
        }
    }
}
