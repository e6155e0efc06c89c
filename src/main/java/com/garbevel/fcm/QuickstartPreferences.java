/*
 * Shared preference keys and id constants; the listener service stores its notification counter
 * under NOTIFICATION_ID_KEY, starting from MIN_PUSH_NOTIFICATION_ID.
 */
package com.garbevel.fcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final String NOTIFICATION_ID_KEY = "notificationId";

    public static final int MIN_PUSH_NOTIFICATION_ID = 15000;
}
