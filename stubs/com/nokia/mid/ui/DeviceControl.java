package com.nokia.mid.ui;

/**
 * Stand-in for the phone's lights and vibrator (Nokia UI API): accepts the calls and does nothing.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
