// Part of the stand-in game: the program that plays the game's part. It starts the client and its
// integrated server with the mods on the classpath, runs 20 ticks a second and takes the player's
// actions as typed commands, from --script FILE and then standard input, one each tick.
// Usage: Game [--game DIR] [--name NAME] [--script FILE] [--open PORT | --join HOST:PORT]
// (--stations FILE, --discord DIR, --refuse APPID start the outside services' stand-ins, see README)
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Game {
    private static final String END = "\u0000end";
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    public final Server server;
    private int waiting;
    private boolean running = true;

    public Game(Path gameDir, String name) throws IOException {
        this(gameDir, name, null);
    }

    /** A game joining the server at join ("HOST:PORT") has no server of its own. */
    public Game(Path gameDir, String name, String join) throws IOException {
        System.setProperty("standin.gamedir", gameDir.toAbsolutePath().toString());
        Files.createDirectories(gameDir);
        Client.start(gameDir.toAbsolutePath());
        ModLoader.load();
        if (join != null) {
            server = null;
            Client.join(join, name);
            return;
        }
        server = new Server(gameDir.toAbsolutePath());
        Connection connection = new Connection();
        Client.connect(connection);
        server.join(connection, name);
    }

    /** Queues a typed command; it runs at a coming tick. */
    public void type(String command) {
        commands.add(command);
    }

    /** One tick: the server, the client, the next command (unless waiting) and a frame. */
    public void tick() throws IOException {
        // Taken before the tick starts, so a command typed while a tick runs waits for the next one.
        String line = waiting > 0 ? null : commands.poll();
        if (server != null) server.tick();
        Client.tick();
        if (waiting > 0) {
            waiting--;
        } else if (line != null && !line.isBlank() && !line.trim().startsWith("#")) {
            run(line.trim());
        }
        Client.frame();
    }

    private void run(String line) throws IOException {
        if (line.equals(END) || line.equals("quit")) {
            running = false;
            return;
        }
        Log.line("command", line);
        try {
            waiting = Client.command(line);
        } catch (RuntimeException error) {
            Log.line("command", "failed: " + error);
        }
    }

    /** No command waits to run. */
    public boolean idle() {
        return commands.isEmpty() && waiting == 0;
    }

    public boolean running() {
        return running;
    }

    public void quit() throws IOException {
        Client.minecraft().m_91106_().stopAll();
        if (server != null) server.stop();
        Client.disconnect("quit");
        Client.tick();
        Log.line("game", "stopped");
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        String name = "Steve";
        Path script = null;
        String join = null;
        int open = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--game" -> gameDir = Path.of(args[i + 1]);
                case "--name" -> name = args[i + 1];
                case "--script" -> script = Path.of(args[i + 1]);
                case "--stations" -> Directory.start(Path.of(args[i + 1]));
                case "--discord" -> Discord.start(Path.of(args[i + 1]));
                case "--refuse" -> Discord.refused = args[i + 1];
                case "--open" -> open = Integer.parseInt(args[i + 1]);
                case "--join" -> join = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Game game = new Game(gameDir, name, join);
        if (open >= 0 && game.server != null) game.server.open(open);
        if (script != null) Files.readAllLines(script, StandardCharsets.UTF_8).forEach(game::type);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) game.type(line);
            } catch (IOException ignored) {
            }
            game.type(END);
        }, "Input");
        input.setDaemon(true);
        input.start();
        long next = System.nanoTime();
        while (game.running()) {
            game.tick();
            next += 50_000_000L;
            long sleep = (next - System.nanoTime()) / 1_000_000L;
            if (sleep > 0) Thread.sleep(sleep);
            else next = System.nanoTime();
        }
        game.quit();
        System.exit(0);
    }
}
