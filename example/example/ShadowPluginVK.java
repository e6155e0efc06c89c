/*
 * Records PluginVK's native callbacks in NativeCalls as "PluginVK." plus the method name, so VK
 * flows can be checked under Robolectric without the native library. Arguments keep declaration
 * order, and responses arrive as strings.
 */
package example;

import com.garbevel.vk.PluginVK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's VK callbacks: each native call is recorded. */
@Implements(PluginVK.class)
public class ShadowPluginVK {
    /**
     * Stored as {loggedIn, userId}, with the flag boxed as a Boolean.
     */
    @Implementation
    protected static void onLoginNative(boolean loggedIn, String userId) {
        NativeCalls.record("PluginVK.onLoginNative", loggedIn, userId);
    }

    @Implementation
    protected static void onFetchFriendsNative(String response) {
        NativeCalls.record("PluginVK.onFetchFriendsNative", response);
    }

    @Implementation
    protected static void onFetchInviteableFriendsNative(String response) {
        NativeCalls.record("PluginVK.onFetchInviteableFriendsNative", response);
    }

    @Implementation
    protected static void onInviteFriendNative(String response) {
        NativeCalls.record("PluginVK.onInviteFriendNative", response);
    }

    @Implementation
    protected static void onGetUserInfoNative(String response) {
        NativeCalls.record("PluginVK.onGetUserInfoNative", response);
    }

    @Implementation
    protected static void onApiNative(String response, String tag) {
        // The tag is recorded second, matching the reply to its api request.
        NativeCalls.record("PluginVK.onApiNative", response, tag);
    }

    /**
     * result is recorded boxed as an Integer, so an expected array must hold an int, not a Long or
     * a String.
     */
    @Implementation
    protected static void onShareToUserCompleteNative(int result) {
        NativeCalls.record("PluginVK.onShareToUserCompleteNative", result);
    }

    @Implementation
    protected static void onShareToUserErrorNative(String message) {
        NativeCalls.record("PluginVK.onShareToUserErrorNative", message);
    }

    /**
     * The recorded name keeps the doubled "fetch" of the method, so await must use it exactly as
     * written.
     */
    @Implementation
    protected static void onFetchfetchUsersPhotoUrlsNative(String response) {
        NativeCalls.record("PluginVK.onFetchfetchUsersPhotoUrlsNative", response);
    }

    @Implementation
    protected static void onFetchfetchUsersInfosNative(String response) {
        NativeCalls.record("PluginVK.onFetchfetchUsersInfosNative", response);
    }
}
