/*
 * Shows one WebView screen that loads the URL from the launching intent's "url" extra, with
 * JavaScript on and caching and DOM storage off. On the first load it sends the stored access
 * token, login, language, Wi-Fi identifiers and an optional one-time query as extra request
 * headers, and on API 17 and later it exposes a JavaScript interface to the page. Each time a page
 * finishes loading, and again on resume once a page has finished, updateState passes a JSON state
 * object to the page's global updateState function. That object includes the signed-in user only
 * when the current page has the same origin as the launch URL. Navigations go through a
 * WebViewClient that matches substrings in the URL; a match can open another activity, sign the
 * user in or out, reload the URL inside this view, or cancel the navigation.
 */
package com.zenrivan.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenrivan.android.config.constants;
import com.zenrivan.android.ui.mainactivity2.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PMSWebViewActivity extends AppCompatActivity {

    private static final String TAG = "PMSWebViewActivity";
    /**
     * Launch URL, read from the intent extra "url". Every same-origin check in this class compares
     * against it, so it decides which pages receive the user token, may sign a user in, or are
     * granted geolocation.
     */
    private String mUrl;
    private WebView mWebView;
    /**
     * When non-null, onCreate restores the WebView from this bundle instead of loading mUrl with
     * the extra headers.
     */
    private Bundle mWebViewBundle;
    /**
     * Set to true when the four-argument error callback swaps in the bundled error page. Set back
     * to false when shouldOverrideUrlLoading lets a navigation get past its special-case checks.
     */
    private boolean mWebViewError;

    /**
     * start_time is set from System.nanoTime in onPageStarted.
     */
    private long start_time, finished_time;
    /**
     * False from onPageStarted until onPageFinished. While it is false, onResume does not push
     * state, because the page's script may not have loaded yet.
     */
    private Boolean mPageFinished = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * The Up arrow (android.R.id.home) closes this screen. The item is still passed to the
     * superclass, and its return value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Sends the current sign-in state again whenever the screen comes back to the foreground,
        // for example after LoginActivity was opened by prompt_login. This happens only when a
        // page has finished loading.
        if (mPageFinished) {
            updateState();
        }

    }

    /**
     * Builds a JSON object and passes it to the page's global JavaScript updateState. The object
     * is empty unless a user is signed in and the page now shown has the same origin as mUrl. The
     * WebView is made visible once the script returns. WebView calls must run on the UI thread, so
     * every caller here is a lifecycle or WebViewClient callback.
     */
    public void updateState() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Only a page of this screen's own site gets the signed-in user and token.
            if (PMSUserManager.getInstance(PMSWebViewActivity.this).isLoggedIn() && Utility.isSameOrigin(mWebView.getUrl(), mUrl)) {
                User currentUser = PMSUserManager.getInstance(PMSWebViewActivity.this).getUser();
                jsonObject.put("user_login", currentUser.login);
                jsonObject.put("user_id", currentUser.id);
                jsonObject.put("user_name", currentUser.name);
                jsonObject.put("user_uuid", currentUser.uuid);
                jsonObject.put("user_access_token", currentUser.accessToken);
            }

            // Turns the object into its JSON text, for example "{}" when no user data was added.
            String stateString = jsonObject + "";
            // Pass the state as a properly quoted JS string literal.
            mWebView.evaluateJavascript("updateState(" + JSONObject.quote(stateString) + ");", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mWebView = (WebView) findViewById(R.id.webview);



        // Throws a NullPointerException if the intent has no extras. If the "url" key is missing,
        // mUrl becomes null.
        mUrl = getIntent().getExtras().getString("url");

        WebSettings contentSettings = mWebView.getSettings();
        // JavaScript is required for updateState and for the JavaScript interface added later.
        contentSettings.setJavaScriptEnabled(true);

        mWebView.setVisibility(View.VISIBLE);

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        // With DOM storage off, pages cannot use localStorage or sessionStorage.
        contentSettings.setDomStorageEnabled(false);
        contentSettings.setLoadWithOverviewMode(true);
        contentSettings.setUseWideViewPort(false);
        contentSettings.setSupportZoom(false);

        // Every load goes to the network instead of the HTTP cache, and the application cache is
        // off as well.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);

        // Gives the WebView focus, so key input goes to the page.
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setVisibility(View.VISIBLE);

        // Most overrides below only log and then defer to the superclass. Only the error, page
        // start, page finish, SSL and URL-loading overrides change behaviour.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("DOKO", "onReceivedError " + errorCode);
                Log.d("DOKO", "onReceivedError " + failingUrl);
                mWebViewError = true;
                view.stopLoading();
                view.loadUrl("file:///android_asset/error.html");
                // The toast is wrapped so that a failure to show it cannot break out of the
                // callback.
                try {
                    Toast.makeText(getBaseContext(), "Problem loading data. Please try again ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("DOKO", "onPageStarted " + url);
                start_time = System.nanoTime();
                // Resetting the flag keeps onResume from pushing state into a page that is only
                // partly loaded.
                mPageFinished = false;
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
                // Set before updateState, so a later onResume also re-sends the state to this
                // page.
                mPageFinished = true;
                Log.d("DOKO", "onPageFinished " + url);
                Log.d("DOKO", "onPageFinished view.getOriginalUrl() " + view.getOriginalUrl());

                // Runs for every finished navigation, so each page loaded in this WebView receives
                // the state once.
                updateState();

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
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.d("DOKO", "onReceivedHttpAuthRequest");
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                Log.d("DOKO", "onReceivedClientCertRequest");
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.d("DOKO", "onReceivedSslError");
                final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                String message = "SSL Certificate Invalid";

                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.d("DOKO", "doUpdateVisitedHistory " + url + " " + isReload);
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                Log.d("DOKO", "onFormResubmission");
                super.onFormResubmission(view, dontResend, resend);
            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.d("DOKO", "onReceivedHttpError");
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("DOKO", "onReceivedError");
                super.onReceivedError(view, request, error);
            }


            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                Log.d("DOKO", "onTooManyRedirects");
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d("DOKO", "shouldInterceptRequest " + request.getUrl() + " " + request.getMethod());
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.d("DOKO", "onPageCommitVisible");
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("DOKO", "onLoadResource " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("DOKO", "shouldOverrideUrlLoading 22");
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                Log.d("DOKO", "shouldOverrideUrlLoading " + url + " " + webView.getUrl());

                // URLs containing this text are cancelled, and nothing else happens.
                if (url.contains("http://192.0")) {
                    Log.d("DOKO", "facebook 193");
                    return true;
                }

                // Loaded by this WebView itself through loadUrl and then cancelled, so the flow
                // stays inside this view.
                if (url.contains("auth/facebook")) {
                    Log.d("DOKO", "facebook auth");
                    webView.loadUrl(url);
                    return true;
                }

                // Handled the same way as the branch above: reloaded inside this view, then
                // cancelled.
                if (url.contains("facebook.com")) {
                    Log.d("DOKO", "facebook com");
                    webView.loadUrl(url);
                    return true;
                }

                // Takes location_id from the query string and starts BigscreenActivity with it as
                // the "location_id" extra, leaving the current page as it is. For example,
                // ...open_broadcast?location_id=42 passes "42". If the parameter is missing, null
                // is passed.
                if (url.contains("open_broadcast")) {
                    Log.d("PMSWebViewActivity", "GOT OPEN BROADCAST");

                    String locationId = Uri.parse(url).getQueryParameter("location_id");
                    String bigscreenUrl = "https://www.zenrivan.com/mobilebigscreen_v6.html?location_id=" + locationId;

                    Intent bigscreenIntent = new Intent(getApplicationContext(), BigscreenActivity.class);
                    User stationUser = new User();
                    stationUser.id = locationId;
                    Log.d("MAIN", "ShowBigScreen:" + stationUser.id);
                    bigscreenIntent.putExtra("location_id", stationUser.id);
                    startActivity(bigscreenIntent);

                    return true;
                }

                // open_profile, open_browse and open_library are only logged and cancelled.
                if (url.contains("open_profile")) {
                    Log.d("DOKO", "open_profile");
                    return true;
                }

                if (url.contains("open_browse")) {
                    Log.d("DOKO", "open_browse");
                    return true;
                }

                if (url.contains("open_library")) {
                    Log.d("DOKO", "open_browse");
                    return true;
                }

                // Reads location_id only to log it, then cancels the navigation.
                if (url.contains("play_broadcast")) {
                    Log.d("DOKO", "play_broadcastplay_broadcast");
                    String location_id = Uri.parse(url).getQueryParameter("location_id");
                    Log.d("DOKO", "play_broadcast location_id:" + location_id);

                    return true;
                }

                // Asks the user to confirm. OK clears the stored user through PMSUserManager and
                // closes the screen; Cancel leaves the page as it is. The navigation is cancelled
                // in both cases, before the user answers.
                if (url.contains("logout")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                    builder.setMessage("Are you use you want to log out?")
                            .setTitle("Log out");

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PMSUserManager.getInstance(PMSWebViewActivity.this.getApplicationContext()).clearUser();
                            finish();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.create().show();

                    return true;
                }

                // Reads access_token, user_id and user_login from the query string. Nothing is
                // saved unless a token is present and the page now shown (not the target URL) has
                // the same origin as mUrl. For example,
                // ...login_with_access_token?access_token=abc&user_id=7&user_login=jo saves a user
                // with id 7 and login jo, then closes the screen. Otherwise the navigation is
                // cancelled and nothing is saved.
                if (url.contains("login_with_access_token")) {
                    Log.d("User", "login_with_access_tokenn");

                    String access_token = Uri.parse(url).getQueryParameter("access_token");
                    String user_id = Uri.parse(url).getQueryParameter("user_id");
                    String user_login = Uri.parse(url).getQueryParameter("user_login");


                    // Logs only whether a token arrived, never the token itself.
                    Log.d("User", "accessToken received:" + (access_token != null));
                    Log.d("User", "userId:" + user_id);
                    Log.d("User", "login:" + user_login);
                    // Only a page of this screen's own site may sign a user in.
                    if (access_token != null && Utility.isSameOrigin(webView.getUrl(), mUrl)) {
                        Log.d("User", "Logged in user login:" + user_login + ",id:" + user_id);
                        User user = new User();
                        user.id = user_id;
                        user.login = user_login;
                        user.accessToken = access_token;
                        PMSUserManager.getInstance(getApplicationContext()).saveCurrentUser(user);
                        finish();
                    }
                    return true;
                }

                if (url.contains("11111open_broadcast")) {
                    String sidParam = Uri.parse(url).getQueryParameter("open_broadcast");

                    new Thread(new Runnable() {
                        public void run() {
                            String location_id = null;

                            String urlString = "http://app.zenrivan.com/v1/locations/" + sidParam;

                            String locationInfo = Utility.getUrl(urlString);
                            try {
                                JSONObject locationJSON = new JSONObject(locationInfo);
                                JSONObject location = locationJSON.getJSONObject("location");
                                location_id = location.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.d("DOKO", "stationInfo " + locationInfo);
                            Log.d("DOKO", "stationInfo " + location_id);

                            String url = "http://app.zenrivan.com/locations/" + location_id + "/bigscreen";

                            Utility.appActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    }).start();


                    return true;
                }


                // Opens LoginActivity on top of this screen. When the user returns, onResume sends
                // the page the updated sign-in state.
                if (url.contains("prompt_login")) {
                    Log.d("PMSWebViewActivity", "GOT PROMPT LOGIN");
                    Intent loginIntent = new Intent(webView.getContext(), LoginActivity.class);
                    startActivity(loginIntent);
                    return true;
                }

                if (url.compareTo("1111111http://app.zenrivan.com/login") == 0) {
                    Log.d("DOKO", " login ");
                    mWebView.loadUrl(url);
                    return true;
                }


                Log.d("DOKO", "going further " + url);

                if (Uri.parse(url).getQueryParameter("target") != null &&Uri.parse(url).getQueryParameter("target").equals("new") ) {
                    Log.d("DOKO", "target " + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getContext().startActivity(intent);
                    return true;
                }


                mWebViewError = false;

                // Every URL with this custom scheme is cancelled here, whichever sub-action
                // follows it.
                if (Uri.parse(url).getScheme().equalsIgnoreCase("zenrivan") == true) {
                    Log.d("MainFragment", "Internal feature");

                    if (Uri.parse(url).toString().startsWith("zenrivan://signout") == true) {
                        // Sign-out is not handled here.

                    } else if (Uri.parse(url).toString().startsWith("zenrivan://popBack") == true) {

                        // Pops the framework fragment back stack of this activity.
                        getFragmentManager().popBackStack();

                    } else if (Uri.parse(url).toString().startsWith("zenrivan://share") == true) {

                        String shareUrl = "http://ws2.zenrivan.net:80/shares/?&type=android&url=" + url;

                        new Thread(new Runnable() {
                            public void run() {
                                Log.d("PMSWebViewActivity", "no json from local cache..." );
                            }
                        }).start();
                    }

                    return true;
                }

                // target=inapp reloads the URL in this view with a plain loadUrl, so the extra
                // headers from the first load are not sent again.
                if (Uri.parse(url).getQueryParameter("target") != null &&Uri.parse(url).getQueryParameter("target").equals("inapp") ) {
                    mWebView.loadUrl(url);

                    return true;
                }

                // Final rule: target=push cancels the navigation. Any other URL returns false and
                // loads normally in this WebView.
                return Uri.parse(url).getQueryParameter("target") != null && Uri.parse(url).getQueryParameter("target").equals("push");
            }
        });

        // JavaScript dialogs are logged and given the default handling. Console messages are
        // written to the log along with their source and line.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                Log.d("DOKO", "onJsAlert " + url);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
                Log.d("DOKO", "onJsPrompt " + url);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, android.webkit.JsResult result) {
                Log.d("DOKO", "onJsBeforeUnload " + url);
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d("DOKO", "onGeolocationPermissionsShowPrompt");
                // Grants location access only when the requesting origin matches the origin of
                // mUrl. Passing false for retain means the choice is not remembered, so the page
                // is asked again on its next request.
                callback.invoke(origin, Utility.isSameOrigin(origin, mUrl), false);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("DOKO", "console: " + consoleMessage.message());
                Log.d("DOKO", "console: " + consoleMessage.sourceId());
                Log.d("DOKO", "console: " + consoleMessage.lineNumber());

                return super.onConsoleMessage(consoleMessage);
            }
        });


        // When there is no network, shows the bundled offline page and skips the user agent
        // change, the headers, the JavaScript interface and the real load.
        if (!isOnline()) {
            mWebView.loadUrl("file:///android_asset/error_connection.html");
        } else {

            // Stays empty if the package lookup fails, so the user agent suffix then ends in "V."
            // with no number.
            String currentVersion = "";
            try {
                PackageInfo pinfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
                currentVersion = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String userAgentAppendix = " ZenrivanAndroid  V." + currentVersion;

            // Appends the suffix to the default user agent. For example, versionName 2.1 gives a
            // suffix ending in "V.2.1", so the server can identify app requests.
            mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + userAgentAppendix);
            // Token and login come from the private user_auth preferences, and either is null if
            // it was never stored.
            final SharedPreferences sharedPreferences = getSharedPreferences("user_auth", MODE_PRIVATE);
            String zenrivanAccessToken = sharedPreferences.getString("user_access_token", null);
            String zenrivanLogin = sharedPreferences.getString("user_login", null);
            // These headers go only with the single loadUrl call below. Later navigations inside
            // the WebView do not carry them.
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("X-PMS-Access-Token", zenrivanAccessToken);
            extraHeaders.put("X-PMS-Login", zenrivanLogin);
            extraHeaders.put("X-PMS-Language", constants.getLangISO3());
            extraHeaders.put("X-PMS-WIFISSID", Utility.getWIFISSID());
            extraHeaders.put("X-PMS-WIFIBSSID", Utility.getWIFIBSSID());

            String query = getIntent().getStringExtra("query");
            if (query != null) {
                Log.d("PMSWebViewActivity", "Query:" + query);
                extraHeaders.put("X-PMS-Query", query);
                // Removed after use so that recreating the activity from the same intent does not
                // send the query again.
                getIntent().removeExtra("query");
            }


            // The interface is added only on API 17 and later, where the page can call only
            // methods marked with @JavascriptInterface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebView.addJavascriptInterface(new ZenrivanWebInterface(this, mWebView, mUrl), "ZenrivanWebInterface");
            } else {
                Log.w("PMSWebViewActivity", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
            }

            // With no saved bundle, loads mUrl with the headers. Otherwise restoreState restores
            // the saved history and pages, and these headers are not sent.
            if (mWebViewBundle == null) {
                Log.d("MainFragment", "mWebViewBundle == null");
                mWebView.loadUrl(mUrl, extraHeaders);
            } else {
                Log.d("MainFragment", "mWebViewBundle != null");
                mWebView.restoreState(mWebViewBundle);
            }
        }

    }


    /**
     * Opens BigscreenActivity with the user's id, realname and image URLs as its location extras,
     * whereas the open_broadcast branch passes only location_id.
     */
    public void showBigscreen(User user) {
        Intent intent = new Intent(this, BigscreenActivity.class);
        Log.d("MAIN", "ShowBigScreen:" + user.id);
        intent.putExtra("location_id", user.id);
        intent.putExtra("location_name", user.realname);
        intent.putExtra("location_bg_image_url", user.bgImgUrl);
        intent.putExtra("location_image_url", user.imgUrl);
        startActivity(intent);
    }

    /**
     * Returns true only when there is an active network that is connected or connecting; no active
     * network gives false. Requires the ACCESS_NETWORK_STATE permission.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
