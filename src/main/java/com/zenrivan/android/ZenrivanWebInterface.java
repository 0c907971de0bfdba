package com.zenrivan.android;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.zenrivan.android.ui.mainactivity2.Utility;

/**
 * The page's way back into the app, added to the web views as "ZenrivanWebInterface". The page
 * calls these on a background thread; each hands on to its screen on the UI thread, and only
 * while the web view shows a page of the screen's own site.
 */
public class ZenrivanWebInterface {

    private final Activity activity;

    private final WebView webView;

    private final String pageUrl;

    public ZenrivanWebInterface(Activity activity, WebView webView, String pageUrl) {
        this.activity = activity;
        this.webView = webView;
        this.pageUrl = pageUrl;
    }

    private boolean isOwnPage() {
        return Utility.isSameOrigin(webView.getUrl(), pageUrl);
    }

    /** The library page chose a song, given as JSON with its "title". */
    @JavascriptInterface
    public void didClickChooseSong(String songJson) {
        final Song song = new Gson().fromJson(songJson, Song.class);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof AddActivity && isOwnPage()) {
                    ((AddActivity) activity).didClickChooseSong(song);
                }
            }
        });
    }

    /** The main page searched for a word: the location list shows the matches. */
    @JavascriptInterface
    public void searchFromWebView(final String word) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocationFragment list = (LocationFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.location_list);
                if (list != null && isOwnPage()) {
                    list.searchFromWebView(word);
                }
            }
        });
    }
}
