// Stand-in for the Facebook SDK's app-event names (an ad/analytics service that cannot be had here).
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";
}
