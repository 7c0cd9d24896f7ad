/*
 * Static layout tables for the four radio forms. The form number 0 to 3 selects the matching entry
 * in NAMES, CONTROLS and DISPLAY, and RadioRendering reduces any stored form value modulo COUNT
 * before using it.
 */
package ru.ralrotia.musicplayer;

final class RadioForms {
    /**
     * The order here fixes the form numbers. BACK_Z in RadioRendering and the outer rows of
     * CONTROLS and DISPLAY follow the same order.
     */
    static final String[] NAMES = {"classic", "boombox", "transistor", "smart"};
    /**
     * Kept equal by hand to NAMES.length and to the outer lengths of CONTROLS and DISPLAY. formOf
     * wraps stored values with it, so "6" becomes form 2 and "-1" becomes form 3.
     */
    static final int COUNT = 4;
    // per form: one row per control, starting with the control kind
    static final int VOL = 0, PREV = 1, PLAY = 2, NEXT = 3, VOL_DOWN = 4, VOL_UP = 5;
    /**
     * Indexed as [form][row][field], with the control kind stored as a float in field 0. Forms do
     * not share a row count: the smart form has five rows and the others four, and only the smart
     * form uses VOL_DOWN and VOL_UP in place of VOL.
     */
    static final float[][][] CONTROLS = {
        { // classic
            {VOL, 12.9f, 2.4f, 0.4f, 14.1f, 3.6f, 1.1f, 2},
            {PREV, 2, 6, 12.6f, 3, 6.35f, 13.6f, 1},
            {PLAY, 3.5f, 6, 12.6f, 4.5f, 6.35f, 13.6f, 1},
            {NEXT, 5, 6, 12.6f, 6, 6.35f, 13.6f, 1},
        },
        { // boombox
            {PREV, 5.6f, 8.5f, 9.4f, 6.8f, 9, 11, 1},
            {PLAY, 7.4f, 8.5f, 9.4f, 8.6f, 9, 11, 1},
            {NEXT, 9.2f, 8.5f, 9.4f, 10.4f, 9, 11, 1},
            {VOL, 11.4f, 8.5f, 9.4f, 12.8f, 9.3f, 10.8f, 1},
        },
        { // transistor
            {PREV, 6, 10.3f, 7, 7, 10.7f, 8.6f, 1},
            {PLAY, 7.5f, 10.3f, 7, 8.5f, 10.7f, 8.6f, 1},
            {NEXT, 9, 10.3f, 7, 10, 10.7f, 8.6f, 1},
            {VOL, 12, 6.5f, 6.5f, 12.7f, 8.5f, 8.5f, 0},
        },
        { // smart
            {VOL_DOWN, 5.4f, 9.3f, 7.5f, 6.4f, 9.6f, 8.5f, 1},
            {PLAY, 7.4f, 9.3f, 7.4f, 8.6f, 9.6f, 8.6f, 1},
            {VOL_UP, 9.6f, 9.3f, 7.5f, 10.6f, 9.6f, 8.5f, 1},
            {PREV, 7.5f, 9.3f, 5.4f, 8.5f, 9.6f, 6.4f, 1},
            {NEXT, 7.5f, 9.3f, 9.6f, 8.5f, 9.6f, 10.6f, 1},
        },
    };
    // display area per form
    static final float[][] DISPLAY = {
        {9.15f, 2.45f, 11.85f, 4.05f, 0.78f},
        {7.0f, 5.1f, 9.0f, 7.4f, 3.84f},
        {9.3f, 1.2f, 11.3f, 3.6f, 4.88f},
        {6.2f, 3.2f, 9.8f, 5.4f, 3.88f},
    };
    /**
     * One row of the same five-value shape as a DISPLAY row, but not indexed by form.
     */
    static final float[] DIAL = {9.3f, 4.6f, 11.3f, 8.6f, 4.88f};
}
