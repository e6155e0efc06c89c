/*
 * Carries one push message's parsed fields from onMessageReceived to the notification tasks: text,
 * image URLs, colors, flags and an id. The service fills it once, and the tasks only read it
 * afterwards. It is a plain mutable holder with no validation. Title and message have public
 * accessors, while the rest are package-private.
 */
package com.garbevel.fcm;

public class NotificationParams {

    private String title;
    private String message;

    /**
     * Null means no image of that kind was sent. Which of these four are non-null decides whether
     * the custom picture layout or the plain text layout is used.
     */
    private String imageUrl;
    private String smallImageUrl;
    private String smallImageRightUrl;
    private String smallImageLeftUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    String getImageUrl() {
        return imageUrl;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    String getSmallImageUrl() {
        return smallImageUrl;
    }

    void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    String getSmallImageRightUrl() {
        return smallImageRightUrl;
    }

    void setSmallImageRightUrl(String smallImageRightUrl) {
        this.smallImageRightUrl = smallImageRightUrl;
    }

    String getSmallImageLeftUrl() {
        return smallImageLeftUrl;
    }

    void setSmallImageLeftUrl(String smallImageLeftUrl) {
        this.smallImageLeftUrl = smallImageLeftUrl;
    }

    /**
     * Taken from the message's payload key and handed unchanged to the launched activity as the
     * "payload" extra. It may be null.
     */
    private String payload;

    String getPayload() {
        return payload;
    }

    void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * Packed ARGB ints as returned by Color.parseColor; the service defaults each one to opaque
     * black.
     */
    private int textColor;
    private int backgroundColor;
    private int backgroundColorSmall;

    int getTextColor() {
        return textColor;
    }

    void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    int getBackgroundColorSmall() {
        return backgroundColorSmall;
    }

    void setBackgroundColorSmall(int backgroundColorSmall) {
        this.backgroundColorSmall = backgroundColorSmall;
    }

    private boolean showIcon;

    boolean isShowIcon() {
        return showIcon;
    }

    void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    /**
     * Selects the cropped expanded layout; the service always sets it to false for pushed
     * messages.
     */
    private boolean cropBigImage;

    boolean isCropBigImage() {
        return cropBigImage;
    }

    void setCropBigImage(boolean cropBigImage) {
        this.cropBigImage = cropBigImage;
    }

    /**
     * Used both as the NotificationManager id and as the PendingIntent request code, so it should
     * differ between notifications that are shown at the same time.
     */
    private int notificationId;

    int getNotificationId() {
        return notificationId;
    }

    void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
