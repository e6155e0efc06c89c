// Stand-in for Facebook Audience Network: the user id and reward sent for server-side validation.
package com.facebook.ads;

public class RewardData {
    final String userID;
    final String currency;

    public RewardData(String userID, String currency) {
        this.userID = userID;
        this.currency = currency;
    }
}
