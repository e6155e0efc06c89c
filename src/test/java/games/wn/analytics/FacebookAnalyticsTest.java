/*
 * Sets up AppActivity to reach its static _facebookAnalytics, makes each kind of call and
 * compares, in order, the messages AppEventsLogger logs under its TAG. tutorialComplete maps a
 * positive count (3) to fb_success=1 and -1 to 0, keeping the number as fb_content_id. The
 * purchase amount shows 0.99f widened to double, 0.9900000095367432. "DOLLARS" is no ISO 4217
 * code, so logPurchase throws IllegalArgumentException and leaves no log line.
 */
package games.wn.analytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAnalyticsTest {
    @Test
    public void eventsReachAppEventsLogger() {
        Robolectric.buildActivity(AppActivity.class).setup();
        FacebookAnalytics analytics = AppActivity._facebookAnalytics;
        Bundle params = new Bundle();
        params.putString("machine", "gold");
        analytics.logEvent("spin", params);
        analytics.tutorialComplete(3);
        analytics.tutorialComplete(-1);
        analytics.levelUp(7);
        analytics.logPurchase(0.99f, "USD");
        try {
            analytics.logPurchase(0.99f, "DOLLARS");
            fail("a bad currency code is accepted");
        } catch (IllegalArgumentException expected) {
        }

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppEventsLogger.TAG)) {
            logged.add(item.msg);
        }
        assertEquals(asList("event spin {machine=gold}",
                "event fb_mobile_tutorial_completion {fb_content=tutorial, fb_content_id=3, fb_success=1}",
                "event fb_mobile_tutorial_completion {fb_content=tutorial, fb_content_id=-1, fb_success=0}",
                "event fb_mobile_level_achieved {fb_level=7}",
                "purchase 0.9900000095367432 USD"), logged);
    }
}
