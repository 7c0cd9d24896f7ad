package ru.ralrotia.musicplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a stand-in game in a child JVM, started as run.sh starts one (a second player joining,
 * or a game with other mods' stand-ins on its classpath), fed typed commands, its output kept.
 */
final class ChildGame implements AutoCloseable {
    private final Process process;
    private final Writer input;
    private final StringBuffer output = new StringBuffer();

    /** Starts standin.Game with the test classpath and the extra entries in front, and the given options. */
    ChildGame(List<Path> extraClasspath, List<String> jvmOptions, String... options) throws IOException {
        StringBuilder classpath = new StringBuilder();
        for (Path entry : extraClasspath) classpath.append(entry.toAbsolutePath()).append(java.io.File.pathSeparator);
        classpath.append(System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true"));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", classpath.toString(), "standin.Game"));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) output.append(line).append('\n');
            } catch (IOException ignored) {
            }
        }, "Child game output");
        reader.setDaemon(true);
        reader.start();
    }

    /** Types the commands into the game, one a line. */
    ChildGame type(String... commands) throws IOException {
        for (String command : commands) input.write(command + "\n");
        input.flush();
        return this;
    }

    /** Waits until the output holds the text; false when it did not within the time. */
    boolean await(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!output.toString().contains(text)) {
            if (System.currentTimeMillis() > end || !process.isAlive() && !output.toString().contains(text)) return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** Everything the game printed so far. */
    String output() {
        return output.toString();
    }

    /** Quits the game (it saves) and waits for it to end. */
    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            try {
                type("quit");
            } catch (IOException ignored) {
            }
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
