/*
 * Gson form of a song that the library page sends, holding its title.
 */
package com.zenrivan.android;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Song {

    @Expose
    @SerializedName("title")
    public String title;

    public Song() {
        this.title = null;
    }
}
