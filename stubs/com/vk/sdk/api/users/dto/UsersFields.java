// Stand-in for the VK SDK: names of user fields an API call can ask for.
package com.vk.sdk.api.users.dto;

/**
 * Only three of the SDK's user fields.
 */
public enum UsersFields {
    PHOTO_100("photo_100"), SEX("sex"), BDATE("bdate");

    private final String value;

    UsersFields(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
