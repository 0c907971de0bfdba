/*
 * Authentication reply mapped by Gson from the JSON keys id, email, code, error and user; the
 * constructor starts every field at null.
 */
package com.zenrivan.android;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class  AuthObject {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("email")
    public String email;

    /**
     * The JSON key code, not a key named accessToken, fills this field.
     */
    @Expose
    @SerializedName("code")
    public String accessToken;

    @Expose
    @SerializedName("error")
    public String error;

    @Expose
    @SerializedName("user")
    public User user;



    public AuthObject() {
        this.id = null;
        this.email = null;
        this.accessToken = null;
        this.error = null;
        this.user = null;
    }
}
