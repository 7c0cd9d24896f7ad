package ru.ralrotia.musicplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.Game;

/** Test helper: the stand-in game in this JVM, given typed commands and run tick by tick, with its output kept. */
final class GameHarness {
    final Path dir;
    Game game;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    GameHarness(Path dir) throws IOException {
        this.dir = dir;
        System.setOut(new PrintStream(new TeeStream(System.out, output), true, StandardCharsets.UTF_8));
        game = new Game(dir, "Steve");
        ticks(2);
    }

    /** Types the commands and runs until each has run, then the given ticks more, at real-time pace. */
    GameHarness run(int ticksAfter, String... commands) throws IOException {
        for (String command : commands) game.type(command);
        for (int i = 0; i < commands.length * 2 + 40 && !idle(); i++) ticks(1);
        ticks(ticksAfter);
        return this;
    }

    private boolean idle() {
        return game.idle();
    }

    void ticks(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            game.tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                throw new IOException(error);
            }
        }
    }

    /** Joins a second player to the server; nobody reads what its client is sent. */
    net.minecraft.server.level.ServerPlayer join(String name) {
        return game.server.join(new standin.Connection(), name);
    }

    /** Opens this game's server and starts a game in a child JVM that joins it as name, with its own folder. */
    ChildGame joinChild(String name, Path folder) throws IOException {
        int port = game.server.open(0);
        return new ChildGame(java.util.List.of(), java.util.List.of(), "--game", folder.toString(), "--name", name,
                "--join", "127.0.0.1:" + port);
    }

    /** Runs this game until done holds, at most 1200 ticks; returns whether it holds. */
    boolean until(java.util.function.BooleanSupplier done) throws IOException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) ticks(1);
        return done.getAsBoolean();
    }

    /** Everything printed since the game started. */
    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Saves and stops the game, then starts it again from the same folder. */
    void restart() throws IOException {
        game.quit();
        game = new Game(dir, "Steve");
        ticks(2);
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int value) throws IOException {
            a.write(value);
            b.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            a.write(bytes, offset, length);
            b.write(bytes, offset, length);
        }
    }
}
