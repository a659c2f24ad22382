/*
 * Keeps an in-memory, ever-growing list of screen names in the order they were tracked.
 */
package com.appyet.context;

import app.core.common.AppTypes.AnalyticsScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service: it sends nothing and only records the screens shown.
 */
public class Analytics {
    public final List<String> screens = new ArrayList<>();

    public void trackScreen(AnalyticsScreen screen) {
        // The enum's name goes into the same list as plain strings.
        trackScreen(screen.name());
    }

    public void trackScreen(String screen) {
        screens.add(screen);
    }
}
