package com.zenrivan.android.ui.mainactivity2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utility {

    /** The main screen, set when the app starts; the Wi-Fi headers and page callbacks use it. */
    public static Activity appActivity;

    /**
     * Returns the body of a GET of the url, or null when it fails. Blocks, so call it off the main
     * thread.
     */
    public static String getUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.d("Utility", "getUrl failed: " + e);
            return null;
        }
    }

    /** Whether both addresses are of one site: the same scheme, host and port. */
    public static boolean isSameOrigin(String url, String otherUrl) {
        if (url == null || otherUrl == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri other = Uri.parse(otherUrl);
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(other.getScheme())
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(other.getHost())
                && uri.getPort() == other.getPort();
    }

    public static String getWIFISSID() {
        return getWifiInfo().getSSID();
    }

    public static String getWIFIBSSID() {
        return getWifiInfo().getBSSID();
    }

    private static WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) appActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }
}
