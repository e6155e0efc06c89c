// Stand-in for the VK SDK: the signed-in user's token, made from a sign-in answer.
package com.vk.api.sdk.auth;

/**
 * No token string here, only user id and expiry.
 */
public class VKAccessToken {
    private final int userId;
    private final long expires;

    /** expires: the time in ms after which the token is expired, 0 for never. */
    public VKAccessToken(int userId, long expires) {
        this.userId = userId;
        this.expires = expires;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != 0 && System.currentTimeMillis() >= expires;
    }

    @Override
    public String toString() {
        return "VKAccessToken user " + userId;
    }
}
