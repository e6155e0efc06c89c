/*
 * Records PluginFB's native callbacks in NativeCalls as "PluginFB." plus the method name, with the
 * arguments in declaration order. PluginFBTest awaits these callbacks to read login outcomes and
 * Graph replies, which arrive as JSON strings.
 */
package example;

import com.garbevel.fb.PluginFB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's Facebook callbacks: each native call is recorded. */
@Implements(PluginFB.class)
public class ShadowPluginFB {
    /**
     * Recorded as {isLogin, userIdOrError}: PluginFBTest expects {true, userId} on success,
     * {false, ""} on cancel and {false, message} on error.
     */
    @Implementation
    protected static void onLoginNative(boolean isLogin, String userIdOrError) {
        NativeCalls.record("PluginFB.onLoginNative", isLogin, userIdOrError);
    }

    @Implementation
    protected static void onFetchFriendsNative(String data) {
        NativeCalls.record("PluginFB.onFetchFriendsNative", data);
    }

    @Implementation
    protected static void onFetchGroupsNative(String data) {
        NativeCalls.record("PluginFB.onFetchGroupsNative", data);
    }

    @Implementation
    protected static void onFetchInviteableFriendsNative(String data) {
        NativeCalls.record("PluginFB.onFetchInviteableFriendsNative", data);
    }

    @Implementation
    protected static void onGetUserInfoNative(String data) {
        NativeCalls.record("PluginFB.onGetUserInfoNative", data);
    }

    /**
     * The tag is recorded second, so a test can match a reply to the api call that sent it.
     */
    @Implementation
    protected static void onApiNative(String data, String tag) {
        NativeCalls.record("PluginFB.onApiNative", data, tag);
    }

    @Implementation
    protected static void onInviteFriendNative(String data) {
        NativeCalls.record("PluginFB.onInviteFriendNative", data);
    }

    @Implementation
    protected static void onFetchUserInfoNative(String data) {
        NativeCalls.record("PluginFB.onFetchUserInfoNative", data);
    }
}
