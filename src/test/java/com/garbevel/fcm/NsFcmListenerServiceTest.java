/*
 * Tests NsFcmListenerService under Robolectric by building a created service, feeding it FCM-style
 * Bundles through push and inspecting what lands in the shadow NotificationManager. Pushes are
 * handled asynchronously, so every assertion on a notification goes through await, which pumps
 * NativeCalls.settle until the expected id appears. Ids come from a counter kept in the default
 * SharedPreferences under "notificationId": in a fresh test the first push gets 15001, and each
 * further push gets the next id. The notification's extras, large icon, content PendingIntent and
 * custom RemoteViews are then checked, using image widths to tell which picture was chosen.
 */
package com.garbevel.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garbevel.treasureslots.R;
import com.google.firebase.messaging.RemoteMessage;

import example.NativeCalls;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NsFcmListenerServiceTest {
    private NsFcmListenerService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // create() runs onCreate, which makes the channel, subscribes to the topic and enables the
        // component, as the first test checks.
        service = Robolectric.buildService(NsFcmListenerService.class).create().get();
        // The shadow answers null from getNotification(id) until that id is posted, which await
        // relies on.
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
    }

    private String image(String name, int width, int height) throws Exception {
        File file = new File(service.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * keyValues alternates key and value, so an odd count throws ArrayIndexOutOfBoundsException at
     * keyValues[i + 1]; "from" is set on every message.
     */
    private void push(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/global");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /** Runs the main Looper until notification id is posted; the pushes' tasks run in order. */
    private Notification await(int id) {
        // Gives up after 1000 rounds of settle(10), and the assertion below then fails naming the
        // id.
        for (int i = 0; i < 1000 && notifications.getNotification(id) == null; i++) NativeCalls.settle(10);
        assertNotNull("notification " + id, notifications.getNotification(id));
        return notifications.getNotification(id);
    }

    /**
     * Checking the layout id first makes a wrong layout fail here rather than as a null view
     * lookup; apply inflates into a throwaway FrameLayout parent.
     */
    private View inflate(RemoteViews views, int layout) {
        assertEquals(layout, views.getLayoutId());
        return views.apply(service, new FrameLayout(service));
    }

    /**
     * Throws ClassCastException if the ImageView holds no BitmapDrawable, for example when no
     * image was set.
     */
    private static int width(View view, int id) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.findViewById(R.id.back).getBackground()).getColor();
    }

    @Test
    public void onCreateMakesChannelSubscribesAndEnables() {
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("treasure_slots_notifications"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.startsWith("subscribeToTopic global"));
        // The service component must be explicitly enabled, not left in its manifest default
        // state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, service.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(service, NsFcmListenerService.class)));

        // Clearing the log makes get(0) below refer only to the second service's onCreate.
        ShadowLog.clear();
        // N_MR1 is API 25, below the API 26 that introduced notification channels, so this checks
        // that the topic subscription still happens on that path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Robolectric.buildService(NsFcmListenerService.class).create();
        } finally {
            // Restored in finally so a failing create cannot leave SDK_INT at 25 for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.startsWith("subscribeToTopic global"));
    }

    @Test
    public void newTokenIsOnlyLogged() {
        service.onNewToken("tok1");
        assertTrue(ShadowLog.getLogsForTag("tslots NsFcmListenerSvc").stream().anyMatch(l -> l.msg.equals("New token: tok1")));
        assertEquals(0, notifications.size());
    }

    @Test
    public void textPushPostsWithNextIdImageAndPayload() throws Exception {
        // First push of a fresh test, so id 15001; the 9 px width checked below proves the "im"
        // picture became the large icon.
        push("title", "Hi", "message", "Spin now", "payload", "p1", "im", image("big.png", 9, 6));
        Notification first = await(15001);
        assertEquals("Hi", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Spin now", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(9, first.getLargeIcon().getBitmap().getWidth());
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p1", tap.getStringExtra("payload"));

        // Without "im" the large icon falls back to the launcher mipmap, compared by its intrinsic
        // width.
        push("title", "Hi", "message", "No image", "payload", "p2");
        int launcher = service.getResources().getDrawable(R.mipmap.ic_launcher, null).getIntrinsicWidth();
        Notification second = await(15002);
        assertEquals(launcher, second.getLargeIcon().getBitmap().getWidth());
        assertEquals("p2", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("payload"));
        // The first intent still holds p1 after the second push, so each notification has its own
        // PendingIntent whose extras the second push did not overwrite.
        assertEquals("p1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("payload"));
    }

    @Test
    public void emptyMessageAndFailedImagePostNothing() throws Exception {
        // An empty message and an unreadable "im" URL post nothing, yet the third push gets 15003,
        // so each dropped push still advanced the counter.
        push("title", "Hi", "message", "");
        push("im", "file:///no/such/big.png", "sim", image("small.png", 5, 4));
        push("title", "Hi", "message", "After");
        await(15003);
        assertEquals(1, notifications.size());
    }

    @Test
    public void counterRestartsBelowFloorAndAtTop() {
        // A stored 7 is below the floor and MAX_VALUE - 1 is near the top; in both cases the next
        // push is expected to get 15000 instead of 8 or an overflowed value.
        for (int stored : new int[] {7, Integer.MAX_VALUE - 1}) {
            PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("notificationId", stored).commit();
            push("title", "Hi", "message", "Again");
            await(15000);
            // Cancelling all notifications stops the second round's await(15000) from being
            // satisfied by the first round's notification.
            service.getSystemService(NotificationManager.class).cancelAll();
        }
    }

    @Test
    public void picturePushUsesCustomLayouts() throws Exception {
        push("title", "Pic", "message", "Look", "im", image("big.png", 9, 6), "sim", image("small.png", 5, 4),
                "text_color", "#112233", "bg_color", "#445566", "bg_color_small", "#778899");
        Notification n = await(15001);
        // The collapsed view uses the small crop layout with small.png (5 px) and bg_color_small.
        View small = inflate(n.contentView, R.layout.notification_custom_layout_small_crop_multipart);
        assertEquals(5, width(small, R.id.im_back));
        assertEquals(Color.parseColor("#778899"), background(small));
        View big = inflate(n.bigContentView, R.layout.notification_custom_layout);
        assertEquals(9, width(big, R.id.bg_image));
        assertEquals(Color.parseColor("#445566"), background(big));
        TextView title = big.findViewById(R.id.title);
        assertEquals("Pic", title.getText().toString());
        assertEquals(Color.parseColor("#112233"), title.getCurrentTextColor());

        // "010203" lacks a leading '#', and the small background is expected to come out
        // Color.BLACK; with no "im" there is no expanded view.
        push("simr", image("right.png", 2, 3), "siml", image("left.png", 3, 2), "bg_color_small", "010203");
        Notification pair = await(15002);
        View sides = inflate(pair.contentView, R.layout.notification_custom_layout_small_crop_multipart);
        assertEquals(2, width(sides, R.id.im_right));
        assertEquals(3, width(sides, R.id.im_left));
        assertEquals(Color.BLACK, background(sides));
        assertNull(pair.bigContentView);
    }

    @Test
    public void tapDeliversPayloadToSingleTopActivity() {
        // The activity is running before the tap, so the intent is delivered to it through
        // newIntent.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        push("title", "Hi", "message", "Tap me", "payload", "bonus=5");
        Intent tap = shadowOf(await(15001).contentIntent).getSavedIntent();
        // SINGLE_TOP lets the running AppActivity receive the tap through onNewIntent instead of a
        // new instance being created on top of it.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(tap);
        assertEquals("bonus=5", controller.get().getIntent().getStringExtra("payload"));
    }
}
