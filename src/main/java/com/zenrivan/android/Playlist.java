/*
 * Gson model of a playlist response. The JSON keys requests, songs, artists and
 * now_playing_location map onto fields that stay null when a key is missing; only requests has a
 * setter.
 */
package com.zenrivan.android;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Playlist {

    @SerializedName("requests")
    @Expose
    private java.util.ArrayList<Request> requests = null;
    @SerializedName("songs")
    @Expose
    private java.util.ArrayList<Song> songs = null;
    @SerializedName("artists")
    @Expose
    private java.util.ArrayList<Artist> artists = null;
    /**
     * A single Request, not a list.
     */
    @SerializedName("now_playing_location")
    @Expose
    private Request nowPlayingLocation = null;

    public Request getNowPlayingLocation() {
        return nowPlayingLocation;
    }


    public java.util.ArrayList<Request> getRequests() {
        return requests;
    }

    public java.util.ArrayList<Song> getSongs() {
        return songs;
    }

    public java.util.ArrayList<Artist> getArtists() {
        return artists;
    }

    public void setRequests(java.util.ArrayList<Request> requests) {
        this.requests = requests;
    }


}
