/*
 * Receives push messages, turns their data map into a notification and posts it; on creation it
 * also sets up the notification channel, the topic subscription and the component state.
 * onMessageReceived reads string keys, parses colors and the icon flag, takes the next persisted
 * id from getNotificationId and packs everything into NotificationParams. sendNotification then
 * picks one of two AsyncTask subclasses according to which image URLs are present. Their shared
 * base downloads images on a worker thread, then on the main thread applies the subclass rule,
 * builds the notification and posts it under the id, which also keys the PendingIntent that
 * reopens AppActivity with the payload.
 */
package com.garbevel.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garbevel.treasureslots.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

import static com.garbevel.fcm.QuickstartPreferences.MIN_PUSH_NOTIFICATION_ID;
import static com.garbevel.fcm.QuickstartPreferences.NOTIFICATION_ID_KEY;

public class NsFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "tslots NsFcmListenerSvc";

    /**
     * Must match the channel created in onCreate, because the API 26+ builders post to this id.
     */
    private final static String CHANNEL_ID = "treasure_slots_notifications";

    /**
     * Each entry is subscribed in onCreate.
     */
    private final static String[] TOPICS = {"global"};

    /**
     * Called when the messaging token changes; the token is logged and passed to
     * sendRegistrationToServer, which only logs it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, "New token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

        try {
            Log.d(TAG, "DEPRECATED CALL sendRegistrationToServer: " + token);
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The channel exists from API 26 on; topic subscription and component enabling run on
            // every API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Treasure Slots Notifications";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                // The null check before the cast means a missing manager skips channel creation
                // instead of throwing.
                if (getSystemService(Context.NOTIFICATION_SERVICE) != null) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            FirebaseMessaging fm = FirebaseMessaging.getInstance();

            // Runs every time the service is created; the task returned by subscribeToTopic is not
            // observed here.
            for (String topic : TOPICS)
                fm.subscribeToTopic(topic);

            // Enabling this service component
            try {
                // A failure here is logged and does not stop the rest of onCreate.
                ComponentName receiver = new ComponentName(this, NsFcmListenerService.class);
                PackageManager pm = getPackageManager();
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } catch(Exception ex) {
                Log.e(TAG, ex.getMessage() == null ? "" : ex.getMessage());
            }
        }
        catch(IllegalStateException e){
            Log.e(TAG, "onCreate: "+e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data map is read. Message and title become empty strings when absent, while the
        // URLs and payload stay null so later checks can tell an absent image from a present one.
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "from: "+from);

        String message = data.get("message");
        Log.d(TAG, "message: "+message);

        if(message == null)
            message = "";

        String title = data.get("title");
        Log.d(TAG, "title: "+title);

        if(title == null)
            title = "";

        String payload = data.get("payload");
        Log.d(TAG, "payload: "+payload);

        String imageUrl = data.get("im");
        Log.d(TAG, "im: "+imageUrl);

        String smallImageUrl = data.get("sim");
        Log.d(TAG, "sim: "+smallImageUrl);

        String smallImageRightUrl = data.get("simr");
        Log.d(TAG, "simr: "+smallImageRightUrl);

        String smallImageLeftUrl = data.get("siml");
        Log.d(TAG, "siml: "+smallImageLeftUrl);

        String textColorString = data.get("text_color");
        Log.d(TAG, "textColorString: "+textColorString);

        // Missing or malformed colors default to black. parseColor takes forms like "#RRGGBB" or
        // "#AARRGGBB".
        int textColor = Color.BLACK;
        if (textColorString != null) {
            try {
                textColor = Color.parseColor(textColorString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "bad color: " + textColorString);
            }
        }

        String bgColorString = data.get("bg_color");
        Log.d(TAG, "bgColorString: "+bgColorString);

        int bgColor = Color.BLACK;
        if (bgColorString != null) {
            try {
                bgColor = Color.parseColor(bgColorString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "bad color: " + bgColorString);
            }
        }

        String bgColorSmallString = data.get("bg_color_small");
        Log.d(TAG, "bgColorSmallString: "+bgColorSmallString);

        int bgColorSmall = Color.BLACK;
        if (bgColorSmallString != null) {
            try {
                bgColorSmall = Color.parseColor(bgColorSmallString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "bad color: " + bgColorSmallString);
            }
        }

        String showIconString = data.get("show_icon");
        Log.d(TAG, "showIconString: "+showIconString);

        // Only the text "false", in any letter case, hides the icon; an absent value, "0" or "no"
        // all leave it shown.
        boolean showIcon = true;
        if (showIconString != null) {
            if (showIconString.equalsIgnoreCase("false"))
                showIcon = false;
        }
        Log.d(TAG, "showIcon: "+showIcon);

        int notificationId = getNotificationId();

        Log.d(TAG, "notificationId: "+notificationId);

        NotificationParams notificationParams = new NotificationParams();
        notificationParams.setMessage(message);
        notificationParams.setTitle(title);
        notificationParams.setImageUrl(imageUrl);
        notificationParams.setSmallImageUrl(smallImageUrl);
        notificationParams.setSmallImageRightUrl(smallImageRightUrl);
        notificationParams.setSmallImageLeftUrl(smallImageLeftUrl);
        notificationParams.setPayload(payload);
        notificationParams.setTextColor(textColor);
        notificationParams.setBackgroundColor(bgColor);
        notificationParams.setBackgroundColorSmall(bgColorSmall);
        notificationParams.setShowIcon(showIcon);
        notificationParams.setNotificationId(notificationId);
        // The expanded view for pushed messages therefore always uses the uncropped layout.
        notificationParams.setCropBigImage(false);

        sendNotification(notificationParams);
    }

    /**
     * Returns the next id from a counter kept in the default shared preferences, saving it before
     * returning. With nothing stored, the default 15000 becomes 15001. A stored 2147483646
     * increments to Integer.MAX_VALUE and wraps to 15000, and any stored value that lands below
     * 15000 also resets to it. If preferences throw, 15000 is returned and nothing is saved.
     */
    private int getNotificationId() {
        int notificationId = MIN_PUSH_NOTIFICATION_ID;

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int nextId = sp.getInt(NOTIFICATION_ID_KEY, MIN_PUSH_NOTIFICATION_ID);
            nextId++;
            if (nextId == Integer.MAX_VALUE || nextId < MIN_PUSH_NOTIFICATION_ID)
                nextId = MIN_PUSH_NOTIFICATION_ID;

            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a message arriving straight after reads the new value.
            sp.edit().putInt(NOTIFICATION_ID_KEY, nextId).apply();
            notificationId = nextId;
        } catch(Exception e) {
            Log.e(TAG, e.getMessage() == null ? "" : e.getMessage());
        }

        return notificationId;
    }

    private void sendNotification(NotificationParams params) {

        try {
            // The picture task is chosen when both im and sim, or both simr and siml, are present.
            // For example, only im gives the text task with im as its large icon, and im plus simr
            // alone also gives the text task.
            if ((params.getImageUrl() != null && params.getSmallImageUrl() != null)
                    || ((params.getSmallImageRightUrl() != null) && (params.getSmallImageLeftUrl() != null)))
                new generatePictureStyleNotificationWithSmallImage(this, params).execute();
            else
                new generateTextStyleNotificationWithImage(this, params).execute();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage() == null ? "" : e.getMessage());
        }
    }





    /**
     * Builds a custom-layout notification from up to four images: left, right and back images in
     * the collapsed view, and the im image in an expanded view. It is only created when at least
     * two URLs are non-null, so shouldDownload always holds for it.
     */
    private class generatePictureStyleNotificationWithSmallImage extends generateNotificationWithImage {
        private Bitmap mSmallImage;
        private Bitmap mSmallImageRight;
        private Bitmap mSmallImageLeft;

        generatePictureStyleNotificationWithSmallImage(Context context, NotificationParams params) {
            super(context, params);
        }

        protected boolean shouldDownload() {
            return (mParams.getSmallImageUrl() != null) || (mParams.getSmallImageRightUrl() != null) || (mParams.getSmallImageLeftUrl() != null) || (mParams.getImageUrl() != null);
        }

        /**
         * Downloads every non-null URL in turn. A URL that still yields null after its retries
         * marks the set invalid, but the remaining downloads still run.
         */
        protected boolean downloadAllImages() {
            DisplayImageOptions options = getDefaultImageOptions();
            boolean valid = true;

            mSmallImage = downloadImage(mParams.getSmallImageUrl(), options);
            if ((mSmallImage == null) && (mParams.getSmallImageUrl() != null))
                valid = false;

            mSmallImageRight = downloadImage(mParams.getSmallImageRightUrl(), options);
            if ((mSmallImageRight == null) && (mParams.getSmallImageRightUrl() != null))
                valid = false;

            mSmallImageLeft = downloadImage(mParams.getSmallImageLeftUrl(), options);
            if ((mSmallImageLeft == null) && (mParams.getSmallImageLeftUrl() != null))
                valid = false;

            mImage = downloadImage(mParams.getImageUrl(), options);
            if ((mImage == null) && (mParams.getImageUrl() != null))
                valid = false;

            return valid;
        }

        /**
         * Any requested image that failed to load suppresses the whole notification; there is no
         * text fallback.
         */
        protected boolean validateNotificationParams() {
            return !mFailedToRetrieveImage;
        }

        protected Notification buildNotification() {
            Notification notification;
            // In the collapsed view, an image slot whose bitmap is null is left untouched, and the
            // back container gets the small background color.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_custom_layout_small_crop_multipart);

            if (mSmallImageLeft != null)
                remoteViews.setImageViewBitmap(R.id.im_left, mSmallImageLeft);

            if (mSmallImageRight != null)
                remoteViews.setImageViewBitmap(R.id.im_right, mSmallImageRight);

            if (mSmallImage != null)
                remoteViews.setImageViewBitmap(R.id.im_back, mSmallImage);

            if (mParams.isShowIcon())
                remoteViews.setImageViewResource(R.id.image_icon, R.mipmap.ic_launcher);

            remoteViews.setInt(R.id.back, "setBackgroundColor",  mParams.getBackgroundColorSmall());

            // The API 26+ builder needs the channel id; the compat builder on older levels is
            // created without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification_slots)
                        .setContent(remoteViews)
                        .setContentIntent(getPendingIntent())
                        .setSound(getDefaultSoundUri())
                        .setAutoCancel(true).build();
            } else {
                notification = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_notification_slots)
                        .setContent(remoteViews)
                        .setContentIntent(getPendingIntent())
                        .setSound(getDefaultSoundUri())
                        .setAutoCancel(true).build();
            }

            // Title and message appear only in this expanded view, which is attached only when the
            // im bitmap exists. A simr+siml message without im therefore shows images alone.
            if (mImage != null) {
                int layout;

                if (mParams.isCropBigImage())
                    layout = R.layout.notification_custom_layout_crop;
                else
                    layout = R.layout.notification_custom_layout;

                RemoteViews bigView = new RemoteViews(getPackageName(), layout);
                bigView.setTextViewText(R.id.title, mParams.getTitle());
                bigView.setTextViewText(R.id.message, mParams.getMessage());
                bigView.setTextColor(R.id.title, mParams.getTextColor());
                bigView.setTextColor(R.id.message, mParams.getTextColor());
                bigView.setImageViewBitmap(R.id.bg_image, mImage);
                bigView.setInt(R.id.back, "setBackgroundColor",  mParams.getBackgroundColor());

                if (mParams.isShowIcon())
                    bigView.setImageViewResource(R.id.image_icon, R.mipmap.ic_launcher);

                // bigContentView is assigned on the built Notification, not through the builder.
                notification.bigContentView = bigView;
            }

            return notification;
        }
    }





    /**
     * Builds a standard title-and-text notification with an expandable body and a large icon.
     */
    private class generateTextStyleNotificationWithImage extends generateNotificationWithImage {

        generateTextStyleNotificationWithImage(Context context, NotificationParams params) {
            super(context, params);
        }

        /**
         * Falls back to the launcher icon when no im URL was sent or its download failed.
         */
        private Bitmap getImage() {
            if (mImage != null)
                return mImage;
            else
                return BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        }

        protected boolean shouldDownload() {
            return mParams.getImageUrl() != null;
        }

        protected boolean downloadAllImages() {
            DisplayImageOptions options = getDefaultImageOptions();
            mImage = downloadImage(mParams.getImageUrl(), options);
            // True when the image loaded or none was requested; this subclass's validation does
            // not read the failure flag derived from it.
            return ((mImage != null) || (mParams.getImageUrl() == null));
        }

        protected boolean validateNotificationParams() {
            // Requires a non-empty title and message. Because onMessageReceived maps missing keys
            // to "", a message lacking either is dropped, while a failed image download does not
            // block it.
            return !(mParams.getTitle().isEmpty() || mParams.getMessage().isEmpty());
        }

        protected Notification buildNotification() {
            Notification notification;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification_slots)
                        .setLargeIcon(getImage())
                        .setContentTitle(mParams.getTitle())
                        .setContentText(mParams.getMessage())
                        .setStyle(new Notification.BigTextStyle().bigText(mParams.getMessage()))
                        .setAutoCancel(true)
                        .setSound(getDefaultSoundUri())
                        .setContentIntent(getPendingIntent()).build();
            } else {
                notification = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_notification_slots)
                        .setLargeIcon(getImage())
                        .setContentTitle(mParams.getTitle())
                        .setContentText(mParams.getMessage())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mParams.getMessage()))
                        .setAutoCancel(true)
                        .setSound(getDefaultSoundUri())
                        .setContentIntent(getPendingIntent()).build();
            }

            return notification;
        }
    }

    /**
     * Template shared by both notification tasks: doInBackground initializes the image loader and
     * downloads through the subclass hooks, and onPostExecute validates, builds and posts.
     * Subclasses supply the four abstract steps. mImage and mFailedToRetrieveImage carry results
     * from the worker thread to the main thread.
     */
    private abstract class generateNotificationWithImage extends AsyncTask<String, Void, Bitmap> {

        protected Context mContext;
        protected NotificationParams mParams;
        protected Bitmap mImage;
        protected boolean mFailedToRetrieveImage;

        generateNotificationWithImage(Context context, NotificationParams params) {
            mContext = context;
            mParams = params;
        }

        protected abstract boolean shouldDownload();

        protected abstract boolean downloadAllImages();

        protected abstract boolean validateNotificationParams();

        protected abstract Notification buildNotification();

        /**
         * Returns null at once for a null URL. Otherwise it calls the synchronous loader until a
         * bitmap comes back or the attempts run out, with no delay between calls.
         */
        Bitmap downloadImage(String imageUrl, DisplayImageOptions options) {
            Bitmap result = null;

            if (imageUrl != null) {
                int i = 0;

                // Up to 5 attempts
                do {
                    result = ImageLoader.getInstance().loadImageSync(imageUrl, options);
                    i++;
                } while ((result == null) && (i < 5));
            }

            return result;
        }

        void initImageLoader() {
            // The loader is a process-wide singleton, so only the first task configures it; later
            // tasks reuse that configuration with MD5-named cache files.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                        .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                        .build();

                ImageLoader.getInstance().init(config);
            }
        }

        DisplayImageOptions getDefaultImageOptions() {
            // Builds new options on each call, with disk caching so a URL fetched before can load
            // from the cache.
            return new DisplayImageOptions.Builder().cacheOnDisk(true).build();
        }

        protected PendingIntent getPendingIntent() {
            Intent intent = new Intent(mContext, AppActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing AppActivity at the top of its
            // task instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("payload", mParams.getPayload());

            // The notification id is the request code, so each notification has its own
            // PendingIntent and payload. FLAG_ONE_SHOT lets it fire once.
            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(mContext, mParams.getNotificationId(), intent, flags);
        }

        protected Uri getDefaultSoundUri() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The flag starts true and is replaced by the download result only when shouldDownload
            // holds; when nothing is to be downloaded it stays true.
            mFailedToRetrieveImage = true;
            initImageLoader();

            if (shouldDownload())
                mFailedToRetrieveImage = !downloadAllImages();
            else
                mFailedToRetrieveImage = true;

            // The returned bitmap reaches onPostExecute, but building reads the fields directly.
            return mImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            try {
                // Validation runs only after the downloads, so a message rejected here still
                // downloads its images yet posts nothing.
                if (!validateNotificationParams())
                    return;

                Notification notification = buildNotification();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Because each message gets a fresh id, every push creates its own entry rather
                // than replacing the previous one.
                notificationManager.notify(mParams.getNotificationId(), notification);
            } catch(Exception e) {
                // Any build or posting error is logged, and that notification is dropped.
                Log.e(TAG, e.getMessage() == null ? "Error onPostExecute" : e.getMessage());
            }
        }
    }
}
