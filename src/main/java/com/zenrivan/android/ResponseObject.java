package com.zenrivan.android;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The answer to the account calls: whether it succeeded, the server's message and the user.
 */
public class ResponseObject {
    @Expose
    @SerializedName("success")
    public boolean success;

    @Expose
    @SerializedName("response")
    public String response;

    @Expose
    @SerializedName("user")
    private User user;

    public ResponseObject() {
        this.success = false;
        this.response = null;
        this.user = null;
    }

    public User getUser() {
        return user;
    }
}
