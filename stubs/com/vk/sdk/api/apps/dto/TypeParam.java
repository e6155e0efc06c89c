// Stand-in for the VK SDK: the type argument of apps.getFriendsList and apps.sendRequest.
package com.vk.sdk.api.apps.dto;

public enum TypeParam {
    INVITE("invite"), REQUEST("request");

    private final String value;

    TypeParam(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
