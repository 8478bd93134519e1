// Stand-in for the Facebook SDK's app-event logger (an ad/analytics service that cannot be had here):
// it keeps the events it was given instead of sending them.
package com.facebook.appevents;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> loggedEvents = new ArrayList<>();

    public static AppEventsLogger newLogger(Activity activity) {
        return new AppEventsLogger();
    }

    /**
     * Only stored; Facebook's logger sends them.
     */
    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }
}
