// Stand-in for the VK SDK: a unit of API work that VK.execute runs on a worker thread.
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;

public abstract class ApiCommand<T> {
    protected abstract T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException;

    public T execute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        return onExecute(manager);
    }
}
