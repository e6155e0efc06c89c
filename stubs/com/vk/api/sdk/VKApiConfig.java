// Stand-in for the VK SDK: the API settings; the API version comes from the VK data file.
package com.vk.api.sdk;

/**
 * Holds only the API version, while the SDK's config also holds the app id.
 */
public class VKApiConfig {
    private final String version;

    VKApiConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
