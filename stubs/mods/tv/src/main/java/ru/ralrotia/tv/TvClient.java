// Stand-in for the MaksTV mod's client (ru.ralrotia.tv.TvClient): the remote that the phone's TV app
// presses by reflection. As the phone's comment says, false opens the TV's menu and true toggles
// pause; each press is printed.
package ru.ralrotia.tv;

public final class TvClient {
    private static boolean paused;

    private TvClient() {
    }

    static void remote(boolean pause) {
        if (pause) paused = !paused;
        System.out.println("[tv] remote " + pause + ": " + (!pause ? "menu opened" : paused ? "paused" : "playing"));
    }
}
