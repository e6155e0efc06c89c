/*
 * Sets up AppActivity to reach its static _firebase and checks that each call appears, in order,
 * in the "FirebaseAnalytics" log. getVersion answers a 32-character id that stays the same between
 * calls until resetAnalytics replaces it. Once collection is disabled, logEvent is only logged as
 * dropped, shown by the last log line.
 */
package games.wn.analytics;

import static org.junit.Assert.*;

import android.os.Bundle;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void callsReachFirebaseAnalytics() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Firebase firebase = AppActivity._firebase;
        firebase.setAnalyticsCollectionEnabled(true);
        firebase.setUserProperty("tier", "gold");
        firebase.setUserID("u1");
        firebase.setScreenName("lobby", "Lobby");
        Bundle params = new Bundle();
        params.putInt("bet", 5);
        firebase.logEvent("spin", params);
        assertEquals(List.of("setAnalyticsCollectionEnabled true", "setUserProperty tier=gold", "setUserId u1",
                "setCurrentScreen lobby class=Lobby", "logEvent spin bet=5"), logged());

        String id = firebase.getVersion();
        assertEquals(32, id.length());
        assertEquals(id, firebase.getVersion());
        firebase.resetAnalytics();
        assertNotEquals(id, firebase.getVersion());

        firebase.setAnalyticsCollectionEnabled(false);
        firebase.logEvent("dropped", null);
        assertEquals("collection disabled, dropped: logEvent dropped", logged().get(logged().size() - 1));
    }
}
