// Stand-in for the VK SDK: the answer to a command run by VK.execute, delivered on the main thread.
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception e);
}
