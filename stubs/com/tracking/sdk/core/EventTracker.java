// Stand-in for the game-event tracking SDK (an analytics service that cannot be had here):
// it keeps the user it was told about.
package com.tracking.sdk.core;

public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    private String uid;
    private String userName;

    public static EventTracker getInstance() {
        return instance;
    }

    public void setUserInfo(String uid, String userName) {
        this.uid = uid;
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }
}
