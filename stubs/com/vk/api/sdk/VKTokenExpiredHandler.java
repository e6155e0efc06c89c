// Stand-in for the VK SDK: told on the main thread when the API answers a call with an expired token.
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
