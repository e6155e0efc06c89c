// Stand-in for the VK SDK: sign-in through the activity, the current token, and API commands run on a worker thread.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VK {
    /** The sign-in request: its answer carries the extras user_id, expires_in (seconds, 0 never) or error_code. */
    private static final String AUTH_ACTION = "com.vk.api.sdk.AUTH";
    static final int AUTH_REQUEST_CODE = 0x564B;
    private static final int AUTH_CANCELED = 1;

    /**
     * The token lives only in this process, while the VK SDK stores it across restarts.
     */
    private static VKAccessToken token;
    private static VKApiManager manager;
    private static final List<VKTokenExpiredHandler> expiredHandlers = new ArrayList<>();

    public static void login(final Activity activity, Collection<VKScope> scopes) {
        StringBuilder scope = new StringBuilder();
        for (VKScope s : scopes) {
            scope.append(scope.length() == 0 ? "" : ",").append(s.name().toLowerCase());
        }
        final Intent intent = new Intent(AUTH_ACTION).putExtra("scope", scope.toString());
        post(() -> activity.startActivityForResult(intent, AUTH_REQUEST_CODE));
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        int userId = data == null ? 0 : data.getIntExtra("user_id", 0);
        if (resultCode == Activity.RESULT_OK && userId != 0) {
            int expiresIn = data.getIntExtra("expires_in", 0);
            VKAccessToken newToken = new VKAccessToken(userId,
                    expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000L);
            synchronized (VK.class) {
                token = newToken;
            }
            callback.onLogin(newToken);
        } else {
            callback.onLoginFailed(data == null ? AUTH_CANCELED : data.getIntExtra("error_code", AUTH_CANCELED));
        }
        return true;
    }

    public static synchronized void logout() {
        token = null;
    }

    public static synchronized boolean isLoggedIn() {
        return token != null;
    }

    public static synchronized int getUserId() {
        return token == null ? 0 : token.getUserId();
    }

    public static String getApiVersion() {
        return manager().getConfig().getVersion();
    }

    public static synchronized void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        expiredHandlers.add(handler);
    }

    public static <T> void execute(final ApiCommand<T> command, final VKApiCallback<T> callback) {
        final VKApiManager apiManager = manager();
        new Thread(() -> {
            try {
                final T result = command.execute(apiManager);
                post(() -> callback.success(result));
            } catch (final Exception e) {
                post(() -> callback.fail(e));
            }
        }).start();
    }

    static synchronized VKAccessToken currentToken() {
        return token;
    }

    static synchronized void tokenExpired() {
        for (final VKTokenExpiredHandler handler : expiredHandlers) {
            post(handler::onTokenExpired);
        }
    }

    private static synchronized VKApiManager manager() {
        if (manager == null) {
            manager = new VKApiManager();
        }
        return manager;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
