// Stand-in for the VK SDK: the access rights asked for at sign-in.
package com.vk.api.sdk.auth;

/**
 * Only four of the SDK's scopes.
 */
public enum VKScope {
    FRIENDS, WALL, NOTIFICATIONS, PHOTOS
}
