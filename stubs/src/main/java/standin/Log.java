// Part of the stand-in game: one tagged line per thing that happens, on standard output.
package standin;

public final class Log {
    private Log() {
    }

    public static synchronized void line(String tag, String text) {
        System.out.println("[" + tag + "] " + text);
        System.out.flush();
    }

    public static void error(String where, Throwable error) {
        line("error", where + ": " + error);
        if (Boolean.getBoolean("standin.trace")) error.printStackTrace(System.out);
    }
}
