package com.xd.sdklib.helper;

/**
 * Watches the screen going on and off; the platform keeps one, and nothing reads it yet.
 */
public class ScreenObserver {
}
