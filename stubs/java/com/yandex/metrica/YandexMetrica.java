/*
 * Stand-in for AppMetrica's YandexMetrica: the served library reports nothing until it is
 * activated with the app's API key, which the project does not hold, and it sends to servers that
 * can't be reached here. This one logs each event and keeps it, in order, for a run or a test to
 * read.
 */
package com.yandex.metrica;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class YandexMetrica {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void reportEvent(String eventName) {
        reportEvent(eventName, null);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        String event = attributes == null ? eventName : eventName + " " + attributes;
        Log.i("AppMetrica", event);
        events.add(event);
    }

    /** Forgets the events reported so far, so that a run or a test reads only its own. */
    public static void clearReportedEvents() {
        events.clear();
    }

    /** The events reported so far, each as its name followed by its attributes. */
    public static List<String> reportedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
