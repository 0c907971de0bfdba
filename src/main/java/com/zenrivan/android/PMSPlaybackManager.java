/*
 * Lazily created singleton: getInstance builds one instance on its first call and returns it
 * afterwards; it holds no state.
 */
package com.zenrivan.android;

public class PMSPlaybackManager {

    private static PMSPlaybackManager instance = null;

    public static PMSPlaybackManager getInstance() {
        if( instance == null) {
            instance = new PMSPlaybackManager();
        }
        return instance;
    }

    private PMSPlaybackManager() {}
}
