package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. It drives a device's
 * backlight, which the emulator has none of, so it only lets the game's code run.
 */
public class DeviceControl {
    /**
     * Both arguments are ignored; in the Nokia API, level runs 0 to 100.
     */
    public static void setLights(int num, int level) {
    }
}
