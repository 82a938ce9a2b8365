// A stand-in for Nokia's com.nokia.mid.ui.DeviceControl, written for this project, with only the
// calls the game makes. There is no backlight or vibrator here: the calls are recorded in the
// fields below, for tests to read.
package com.nokia.mid.ui;

public class DeviceControl {

    /** Level of the last setLights call; -1 before any. */
    public static int lightLevel = -1;
    /** True from startVibra until stopVibra. */
    public static boolean vibrating;
    /** Duration in ms of the last startVibra. */
    public static long vibraMillis;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibrating = true;
        vibraMillis = duration;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
