/*
 * Shows a song library page in a WebView so the user can pick a song, and returns the chosen title
 * to the activity that started it. onCreate configures the WebView and installs two handlers. A
 * WebViewClient routes link clicks by URL pattern. A WebChromeClient logs page events and allows
 * geolocation only for the library's own origin. onCreate then loads the library page with auth
 * and device headers. When the device is offline, a bundled error page loads instead and setup
 * stops early. The page reaches native code through the ZenrivanWebInterface bridge, and
 * didClickChooseSong ends the activity with the picked title.
 */
package com.zenrivan.android;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenrivan.android.config.constants;
import com.zenrivan.android.ui.mainactivity2.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddActivity extends AppCompatActivity {

    private static final String TAG = "MainFragment";
    /**
     * Base URL of the library page; it is also handed to the bridge, and isLibraryOrigin uses it
     * to define the only origin allowed geolocation.
     */
    private static final String LIBRARY_URL = "https://www.songservice.example/mobile/library_v6.html";
    private WebView mWebView;
    /**
     * Set to true when a page load fails, and reset to false once a link gets past the target=new
     * check in shouldOverrideUrlLoading.
     */
    private boolean mWebViewError;
    private String mUrl;
    private Bundle mWebViewBundle;
    private Boolean mPageFinished = false;
    private ProgressBar mProgressBar;
    private SearchView searchView;
    private long startTime;
    private long finishedTime;
    private String mLocationId;
    private ImageView mBgImageView;


    /**
     * Returns the picked song's title under the song_title extra with result code
     * RESULT_FIRST_USER, then finishes, so the launching activity receives it in its result
     * callback.
     */
    public  void didClickChooseSong(Song song) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("song_title",song.title);
        setResult(RESULT_FIRST_USER,returnIntent);
        finish();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use in the action bar
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        getSupportActionBar().setTitle("");

        Bundle extras = getIntent().getExtras();
        // Reads location_id from the launch extras; it is later sent to the library page as the
        // user_id query parameter.
        this.mLocationId = extras.getString("location_id");
        Intent intent = getIntent();
        // The query of a search intent is only logged here; the query that goes into a header
        // comes from the separate query extra further down.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d("MainFragment", "Got search query:"+ query);
        }

        this.mWebView = (WebView) findViewById(R.id.webview);
        this.mWebView.setVisibility(View.VISIBLE);
        WebSettings webSettings = this.mWebView.getSettings();
        // JavaScript is required for the page and its native bridge, while DOM storage, zoom and
        // the wide viewport stay off.
        webSettings.setJavaScriptEnabled(true);
        this.mWebView.setBackgroundColor(Color.TRANSPARENT);
        this.mWebView.setVerticalScrollBarEnabled(true);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        // No HTTP or app cache is used, so every load of the library page goes to the network.
        this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.mWebView.getSettings().setAppCacheEnabled(false);
        this.mWebView.requestFocus(View.FOCUS_DOWN);
        this.mWebView.setVisibility(View.VISIBLE);
        this.mWebView.setWebViewClient(new WebViewClient() {
            // A load error stops the page, swaps in the bundled error page and shows a short
            // toast; a failure while showing the toast is ignored, so the error page still stands.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("DOKO", "onReceivedError "+ errorCode);
                Log.d("DOKO", "onReceivedError "+ failingUrl);

                mWebViewError = true;
                view.stopLoading();
                String err = "file:///android_asset/error.html";
                view.loadUrl(err);
                try {
                    Context context = getBaseContext();
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, "Problem loading data. Please try again ", duration);
                    toast.show();
                } catch (Exception e) {

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("DOKO", "onPageStarted "+ url);
                // Marks when the page began loading, taken from the monotonic nanoTime clock.
                startTime = System.nanoTime();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("DOKO", "onPageFinished "+ url );

                Log.d("DOKO", "onPageFinished view.getOriginalUrl() "+ view.getOriginalUrl() );

                // The WebView is made visible again whenever a page finishes, including the
                // bundled error page.
                mWebView.setVisibility(View.VISIBLE);

                super.onPageFinished(view, url);
            }


            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                Log.d("DOKO", "shouldOverrideKeyEvent");
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                Log.d("DOKO", "onUnhandledKeyEvent");
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                Log.d("DOKO", "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                Log.d("DOKO", "onReceivedHttpAuthRequest");
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                Log.d("DOKO", "onReceivedClientCertRequest");
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d("DOKO", "onReceivedSslError");
                // Any certificate error cancels the load rather than proceeding, so pages that
                // fail the TLS check are never shown.
                handler.cancel();
            }

            @Override
            public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
                Log.d("DOKO", "doUpdateVisitedHistory "+url+ " "+isReload);
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission (WebView view, Message dontResend, Message resend) {
                Log.d("DOKO", "onFormResubmission");
                super.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.d("DOKO", "onReceivedHttpError");
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("DOKO", "onReceivedError");
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onTooManyRedirects (WebView view, Message cancelMsg, Message continueMsg) {
                Log.d("DOKO", "onTooManyRedirects");
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request){
                Log.d("DOKO", "shouldInterceptRequest "+ request.getUrl()+" "+request.getMethod());
                return super.shouldInterceptRequest(view, request);
            }


            @Override
            public void onPageCommitVisible (WebView view, String url) {
                Log.d("DOKO", "onPageCommitVisible");
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("DOKO", "onLoadResource "+url);
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("DOKO", "shouldOverrideUrlLoading 22");
                // The superclass passes the request's URL to the string overload below, which is
                // where the routing happens.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            @SuppressLint("NewApi")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means this code has handled the URL and the WebView must not load
                // it; false lets the WebView load it itself. The checks are substring matches
                // taken in order and the first match wins. For example, a URL holding both
                // play_broadcast and target=new is swallowed by the play_broadcast check and never
                // opens the browser.
                Log.d("DOKO", "shouldOverrideUrlLoading "+url+ " "+view.getUrl());

                // Library-opening links are swallowed, and nothing loads.
                if (url.contains("open_library")) {
                    Log.d("DOKO", "open_browse");
                    return true;
                }


                if (url.contains("http://192.0")) {
                    Log.d("DOKO", "facebook 193");
                    return true;
                }

                // Social-login URLs are loaded into this WebView by hand, which keeps the sign-in
                // flow inside this screen before any later check can send it elsewhere.
                if (url.contains("auth/facebook")) {
                    Log.d("DOKO", "facebook auth");
                    view.loadUrl(url);
                    return true;
                }

                if (url.contains("facebook.com")) {
                    Log.d("DOKO", "facebook com");
                    view.loadUrl(url);
                    return true;
                }

                // Broadcast play links are consumed; the location_id query value is only parsed
                // and logged.
                if (url.contains("play_broadcast")) {
                    Log.d("DOKO", "play_broadcastplay_broadcast");
                    Uri myUri = Uri.parse(url);
                    String locationId = myUri.getQueryParameter("location_id");
                    Log.d("DOKO", "play_broadcast location_id:" + locationId);
                    return true;
                }

                if (url.contains("11111open_broadcast")) {
                    Uri myUri = Uri.parse(url);
                    final String sid = myUri.getQueryParameter("open_broadcast");

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = "http://app.songservice.example/v1/locations/"+sid;
                            String stationInfo = Utility.getUrl(url);


                            String stationId = null;
                            try {
                                stationId = new JSONObject(stationInfo).getJSONObject("location").getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d("DOKO", "stationInfo " + stationInfo);
                            Log.d("DOKO", "stationInfo " + stationId);


                            url = "http://app.songservice.example/locations/"+stationId+"/bigscreen";

                            Utility.appActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });

                        }
                    });
                    thread.start();

                    return true;
                }

                if (url.compareTo("1111111http://app.songservice.example/login") == 0) {
                    Log.d("DOKO", " login ");

                    mWebView.loadUrl(url);

                    return true;
                }
                Log.d("DOKO", "going further "+url);
                // A target=new query value opens the URL in an external app through ACTION_VIEW,
                // started from the WebView's context, while the WebView itself stays on its page.
                if (Uri.parse(url).getQueryParameter("target")!=null && Uri.parse(url).getQueryParameter("target").equals("new")) {
                    Log.d("DOKO", "target "+url);
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(browse);
                    return true;
                }

                mWebViewError = false;
                // Links with the zenrivan scheme are app commands and are always consumed: popBack
                // pops the fragment back stack, share starts a background thread, and signout or
                // any other command does nothing here.
                if (Uri.parse(url).getScheme().equalsIgnoreCase("zenrivan")) {
                    Log.d("MainFragment", "Internal feature");
                    if (!Uri.parse(url).toString().startsWith("zenrivan://signout")) {
                        if (Uri.parse(url).toString().startsWith("zenrivan://popBack")) {
                            getFragmentManager().popBackStack();
                        } else if (Uri.parse(url).toString().startsWith("zenrivan://share")) {

                            String shareUrl = "http://ws2.songservice.example:80/shares/?&type=android&url=" + url;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("MainFragment", "no json from local cache...");
                                }
                            });
                            thread.start();

                        }
                    }
                    return true;
                } else if (Uri.parse(url).getQueryParameter("target")!=null && Uri.parse(url).getQueryParameter("target").equals("inapp")) {
                    // target=inapp loads the URL in this WebView by hand, which is why true is
                    // returned; target=push is consumed without loading anything.
                    mWebView.loadUrl(url);
                    return true;
                } else if (Uri.parse(url).getQueryParameter("target")!=null && Uri.parse(url).getQueryParameter("target").equals("push")) {

                    return true;
                }


                // Any other URL is left to the WebView to load normally.
                return false;
            }
        });


        this.mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("DOKO", "onJsAlert "+url);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.d("DOKO", "onJsPrompt "+url);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                Log.d("DOKO", "onJsBeforeUnload "+url);
                return super.onJsBeforeUnload(view, url, message, result);
            }


            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                Log.d("DOKO", "onGeolocationPermissionsShowPrompt");
                // Geolocation is granted only to the library's own scheme and host. The false flag
                // means the grant is not remembered, so the prompt returns on later requests.
                callback.invoke(origin, isLibraryOrigin(origin), false);
            }


            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("DOKO", "console: "+consoleMessage.message());
                Log.d("DOKO", "console: "+consoleMessage.sourceId());
                Log.d("DOKO", "console: "+consoleMessage.lineNumber());
                return super.onConsoleMessage(consoleMessage);

            }
        });

        // When the device is offline at start-up, the bundled connection error page loads and
        // setup stops here, so no headers, bridge or library load follow.
        if (!isOnline()) {
            this.mWebView.loadUrl("file:///android_asset/error_connection.html");
            return;
        }

        String versionName = "";
        try {
            // If the package lookup fails, versionName stays empty and the suffix ends in V. with
            // no number after it.
            versionName = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String newUA= " ZenrivanAndroid  V."+versionName;
        String defaultUA = this.mWebView.getSettings().getUserAgentString();
        // The app tag and versionName are appended to the WebView's default user agent rather than
        // replacing it.
        this.mWebView.getSettings().setUserAgentString(defaultUA + newUA);


        SharedPreferences prefs = this.getSharedPreferences("user_auth", Context.MODE_PRIVATE);
        // The token and login come from the user_auth preferences and are null when nothing was
        // saved there; they travel as headers on the first library load only, not on later
        // navigations.
        String accessToken = prefs.getString("user_access_token", null);
        String login = prefs.getString("user_login", null);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-PMS-Access-Token", accessToken);
        extraHeaders.put("X-PMS-Login", login);
        extraHeaders.put("X-PMS-Language", constants.getLangISO3());
        extraHeaders.put("X-PMS-WIFISSID", Utility.getWIFISSID());
        extraHeaders.put("X-PMS-WIFIBSSID", Utility.getWIFIBSSID());

        String actionBarQuery = getIntent().getStringExtra("query");
        if (actionBarQuery != null) {
            Log.d("MainFragment", "Query:" + actionBarQuery);
            extraHeaders.put("X-PMS-Query", actionBarQuery);
            // The query extra is removed after use, so later reads of this intent no longer carry
            // it.
            getIntent().removeExtra("query");
        }


        // Expose the native bridge to the page's JavaScript.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The bridge is exposed to page scripts under the name ZenrivanWebInterface only on
            // API 17 and later; older versions only log a warning.
            this.mWebView.addJavascriptInterface(new ZenrivanWebInterface(this, this.mWebView, LIBRARY_URL), "ZenrivanWebInterface");
        } else {
            Log.w(TAG, "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        // With no saved WebView state the library page loads fresh; otherwise that state is
        // restored instead of reloading.
        if (this.mWebViewBundle == null) {
            Log.d(TAG, "mWebViewBundle == null");

            String searchType = intent.getStringExtra("type");

            Log.d("MainFragment", "Got  searchType:" + searchType);
            if (searchType == null) {
                // A missing type extra defaults to artists, so the request becomes
                // LIBRARY_URL?&type=artists&user_id= followed by the location id.
                searchType = "artists";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                this.mWebView.addJavascriptInterface(new ZenrivanWebInterface(this, this.mWebView, LIBRARY_URL), "ZenrivanWebInterface");
            } else {
                Log.w(TAG, "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
            }

            this.mWebView.loadUrl(LIBRARY_URL + "?&type=" + searchType+ "&user_id="+ this.mLocationId, extraHeaders);


        } else {
            Log.d(TAG, "mWebViewBundle != null");
            this.mWebView.restoreState(this.mWebViewBundle);
        }
    }

    /**
     * Compares only scheme and host, both case-insensitively, and ignores port and path. A null
     * origin returns false, and so does an origin whose scheme differs, such as http against the
     * library's https.
     */
    private static boolean isLibraryOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri originUri = Uri.parse(origin);
        Uri libraryUri = Uri.parse(LIBRARY_URL);
        return libraryUri.getScheme().equalsIgnoreCase(originUri.getScheme())
                && libraryUri.getHost().equalsIgnoreCase(originUri.getHost());
    }

    /**
     * Returns true while a network is connected or connecting; with no active network the lookup
     * yields null and this returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
