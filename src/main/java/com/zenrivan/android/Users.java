/*
 * Gson wrapper of the users answer. getUsers gives the list under "users", or null when that key
 * is absent.
 */
package com.zenrivan.android;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The users-list response.
 */
public class Users {

    @SerializedName("users")
    @Expose
    private java.util.ArrayList<User> users = null;

    public java.util.ArrayList<User> getUsers() {
        return users;
    }
}
