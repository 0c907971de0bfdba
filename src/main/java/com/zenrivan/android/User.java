/*
 * Gson model of one API user. Each exposed field is filled from the JSON key that it names, and a
 * key absent from the answer leaves its field null.
 */
package com.zenrivan.android;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A signed-in user, or a location in the users lists: the API serves both as users.
 */
public class User {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("uuid")
    public String uuid;

    @Expose
    @SerializedName("login")
    public String login;

    @Expose
    @SerializedName("realname")
    public String realname;

    @Expose
    @SerializedName("name")
    public String name;

    /**
     * The token for the Authorization header of the me calls; signIn in the tests copies it from
     * the verify answer.
     */
    @Expose
    @SerializedName("access_token")
    public String accessToken;

    @Expose
    @SerializedName("bg_img_url")
    public String bgImgUrl;

    @Expose
    @SerializedName("img_url")
    public String imgUrl;

    public User() {
        this.id = null;
        this.uuid = null;
        this.login = null;
        this.realname = null;
        this.name = null;
        this.accessToken = null;
        this.bgImgUrl = null;
        this.imgUrl = null;
    }
}
