/*
 * Shows the app's main web page in a WebView and links that page to native screens. onCreateView
 * sets up the WebView and installs two clients. The WebViewClient routes each link to the WebView,
 * to a native activity, or nowhere, and the WebChromeClient logs page events and answers
 * geolocation prompts. loadWebView then either loads mUrl with login, language and Wi-Fi headers
 * or restores the state saved in onPause. After a page has finished without error, onResume pushes
 * the signed-in user into the page's updateState function; updateTab and didOpenSearch call other
 * page functions the same way.
 */
package com.zenrivan.android.ui.mainactivity2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zenrivan.android.AccountActivity;
import com.zenrivan.android.LoginActivity;
import com.zenrivan.android.MainTabsActivity;
import com.zenrivan.android.PMSUserManager;
import com.zenrivan.android.PMSWebViewActivity;
import com.zenrivan.android.ZenrivanWebInterface;
import com.zenrivan.android.R;
import com.zenrivan.android.User;
import com.zenrivan.android.config.constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the main webpage in a WebView
 */
public class BrowseFragment extends Fragment
{

    /**
     * Used for the feature logs in this class; most other logs here use the literal tag "DOKO".
     */
    private static final String TAG = "MainFragment";

    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * Null until the first onPause. From then on loadWebView restores from this bundle instead of
     * loading mUrl, so the saved history and page come back instead of a fresh load with headers.
     */
    private Bundle mWebViewBundle;
    private Button mRetryButton;
    /**
     * Set to true in onPageFinished only when no error was flagged, and never set back to false in
     * this class. Once any page has loaded cleanly, every later onResume calls updateState.
     */
    private Boolean mPageFinished = false;
    /**
     * Start page for loadWebView, and also the origin that decides whether user data and
     * geolocation are handed to the current page.
     */
    private String mUrl = "https://www.vendor.example/mobile/index_v10.html";
    private long startTime;
    private long finishedTime;

    /**
     * Set by the legacy onReceivedError. It is cleared at the start of loadWebView and again
     * whenever shouldOverrideUrlLoading gets past its early returns. onPageFinished reads it to
     * choose between showing the page and showing the retry button.
     */
    private boolean mWebViewError;

    public BrowseFragment() {
    }

    /**
     * Only used by later loadWebView calls that find no saved bundle; changing it does not reload
     * a page already shown.
     */
    public void setUrl(final String url) {
        this.mUrl = url;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waiting for a clean page finish means the page's script, which defines updateState, has
        // loaded before it is called.
        if (mPageFinished) {
            updateState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new Bundle on each pause replaces the earlier snapshot, so a later loadWebView
        // restores the most recent history and position.
        mWebViewBundle = new Bundle();
        mWebView.saveState(mWebViewBundle);
    }

    public void saveWebViewState() {
        // Writes into the bundle created by the last onPause without replacing it.
        mWebView.saveState(mWebViewBundle);
    }

    /**
     * Sends the page a JSON text with login, id, name, uuid and access token when the user is
     * logged in and the shown page matches mUrl's origin; otherwise it sends an empty object. The
     * callback runs after the script returns and makes the WebView visible, which also reveals a
     * WebView hidden after an error.
     */
    public void updateState() {
        try {
            JSONObject info = new JSONObject();
            // Only a page of this fragment's own site gets the signed-in user and token.
            if (PMSUserManager.getInstance(getContext()).isLoggedIn() && Utility.isSameOrigin(mWebView.getUrl(), mUrl)) {
                User user = PMSUserManager.getInstance(getContext()).getUser();
                info.put("user_login", user.login);
                info.put("user_id", user.id);
                info.put("user_name", user.name);
                info.put("user_uuid", user.uuid);
                info.put("user_access_token", user.accessToken);
            }
            // String.valueOf turns the object into JSON text, so the page gets a string it must
            // parse itself. For example, an empty object becomes the call updateState("{}").
            String infoString = String.valueOf(info);

            // pass the JSON as a properly escaped JS string literal
            mWebView.evaluateJavascript("updateState(" + JSONObject.quote(infoString) + ");", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String data) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            });
        } catch (JSONException e) {
            // If a put fails, the page is not updated at all and the exception is only printed.
            e.printStackTrace();
        }
    }

    /**
     * The index is put inside single quotes, so index 2 becomes updateTab('2') and the page
     * receives text, not a number.
     */
    public void updateTab(final int index) {
        mWebView.evaluateJavascript("updateTab('"+index+"');",new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                mWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * With a back stack, it looks up the fragment whose tag equals the newest entry's name, so it
     * only finds fragments that were added with the same string as tag and back stack name.
     * Without a back stack, it returns the first non-null, non-hidden fragment in the manager's
     * list order. It returns null when nothing matches.
     */
    public static Fragment getCurrentTopFragment(final FragmentManager fragmentManager) {
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) { // if we have a backstack, then our top fragment will be dependant on it
            // The newest entry is at count minus one; for example, 3 entries give index 2.
            FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(backStackCount - 1);
            return (fragmentManager.findFragmentByTag(bse.getName()));
        } else { // traverse through the fragments and find the first one that is not hidden, return null if none are found
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment != null && !fragment.isHidden()) {
                        return fragment;
                    }
                }
            }
        }
        // default in case no fragments could be found
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new listener is registered each time the view is created. It runs on every back stack
        // change and shows the action bar only when the top fragment is a BrowseFragment.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                // show the action bar again when this fragment is back on top

                if (getFragmentManager() != null) {
                    // getFragmentManager returns null once the fragment is detached, so the outer
                    // check skips the lookup after the fragment has left its activity. The cast
                    // below requires an AppCompatActivity host.
                    Fragment currentFragment = getCurrentTopFragment(getFragmentManager());
                    if (currentFragment != null && currentFragment instanceof BrowseFragment) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    }
                }
            }


        });
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.browse_fragment, container, false);

        this.mWebView = (WebView) view.findViewById(R.id.browsewebview);
        mRetryButton = (Button) view.findViewById(R.id.retryButton);
        mRetryButton.setVisibility(View.GONE);
        WebSettings webSettings = this.mWebView.getSettings();
        // JavaScript is needed for the evaluateJavascript calls and for the bridge object added in
        // loadWebView.
        webSettings.setJavaScriptEnabled(true);
        this.mWebView.setBackgroundColor(Color.TRANSPARENT);
        this.mWebView.setVerticalScrollBarEnabled(true);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        // Clearing the cache, LOAD_NO_CACHE and the disabled app cache below together make each
        // load fetch from the network, not from stored copies.
        mWebView.clearCache(true);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Starts hidden. onPageFinished, or the evaluateJavascript callbacks, make it visible, so
        // a failed load shows the retry button instead of a broken page.
        mWebView.setVisibility(View.GONE);
        this.mWebView.setWebViewClient(new WebViewClient()
        {
            // On API 23 and up, the newer onReceivedError override below calls super, and the
            // framework's default forwards main-frame errors to this method. Subresource errors
            // therefore do not set the flag there.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.d("DOKO", "onReceivedError errorCode" + errorCode);
                Log.d("DOKO", "onReceivedError failingUrl " + failingUrl);
                Log.d("DOKO", "onReceivedError description " + description);
                mWebViewError = true;
                // Stopping the load still lets onPageFinished run, and that is where the retry
                // button takes the WebView's place.
                view.stopLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Log.d("DOKO", "onPageStarted " + url);
                // Records a nanosecond timestamp for the page that just started loading.
                startTime = System.nanoTime();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {
                super.onScaleChanged(view, oldScale, newScale);
            }


            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.d("DOKO", "onPageFinished " + url);
                Log.d("DOKO", "onPageFinished view.getOriginalUrl() "+view.getOriginalUrl());
                // The flag is still set from an error during this load, so the page stays hidden
                // and mPageFinished stays as it was.
                if (mWebViewError == true)
                {
                    mWebView.setVisibility(View.GONE);
                    mRetryButton.setVisibility(View.VISIBLE);
                } else
                {
                    mRetryButton.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    // Allows onResume to call updateState from now on.
                    mPageFinished = true;
                }

                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
            {
                Log.d("DOKO", "shouldOverrideKeyEvent");
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event)
            {
                Log.d("DOKO", "onUnhandledKeyEvent");
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
            {
                Log.d("DOKO", "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                Log.d("DOKO", "onReceivedHttpAuthRequest");
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
            {
                Log.d("DOKO", "onReceivedClientCertRequest");
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                Log.d("DOKO", "onReceivedSslError");

                // Both buttons cancel the handler, so a load that hits a certificate error never
                // continues; the dialog only tells the user why.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                String message = "SSL Certificate Invalid";

                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {
                Log.d("DOKO", "doUpdateVisitedHistory " + url + " " + isReload);
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend)
            {
                Log.d("DOKO", "onFormResubmission");
                super.onFormResubmission(view, dontResend, resend);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                Log.d("DOKO", "onReceivedHttpError");
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                Log.d("DOKO", "onReceivedError");
                // The framework default called here passes main-frame errors on to the legacy
                // onReceivedError above.
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
            {
                Log.d("DOKO", "onTooManyRedirects");
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                Log.d("DOKO", "shouldInterceptRequest " + request.getUrl() + " " + request.getMethod());
                return super.shouldInterceptRequest(view, request);
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onPageCommitVisible(WebView view, String url)
            {
                Log.d("DOKO", "onPageCommitVisible");
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                Log.d("DOKO", "onLoadResource "+url);
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Log.d("DOKO", "shouldOverrideUrlLoading 22");
                // The framework default for this request-based variant calls the string variant
                // below with the URL, so the same routing applies on every API level.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The checks below test substrings, and the first match wins. For example, a link
                // whose query merely contains "prompt_login" still opens LoginActivity. Returning
                // true stops the WebView from loading the link itself.
                Log.d("DOKO", "shouldOverrideUrlLoading "+url+" "+view.getUrl());

                // Any URL containing this literal prefix is consumed without being loaded.
                if (url.contains("http://192.0")) {
                    Log.d("DOKO","facebook 193");
                    return true;
                } else if (url.contains("auth/facebook")) {
                    // In here open the fb url in mWebView
                    Log.d("DOKO","facebook auth");
                    // Loading by hand and returning true means the WebView does not load the same
                    // URL twice. These loads carry no X-PMS headers, which are only sent by
                    // loadWebView.
                    view.loadUrl(url);
                    return true;
                } else if (url.contains("facebook.com")) {
                    // In here open the fb url in mWebView
                    Log.d("DOKO","facebook com");
                    view.loadUrl(url);
                    return true;
                } else if (url.contains("prompt_edit_account")) {
                    Log.d(TAG, "GOT PROMPT EDIT ACCOUNT");
                    Intent i = new Intent(view.getContext(), AccountActivity.class);
                    // Starts the activity through the fragment, so the fragment has to be attached
                    // to an activity when the link is clicked.
                    startActivity(i);
                    return true;
                } else if (url.contains("prompt_login")) {
                    Log.d(TAG, "GOT PROMPT LOGIN");
                    Intent i = new Intent(view.getContext(), LoginActivity.class);
                    startActivity(i);
                    return true;
                } else if (url.contains("open_broadcast")) {
                    Log.d(TAG, "GOT OPEN BROADCAST");
                    Uri uri = Uri.parse(url);
                    // For example, a link with location_id=42 gives a User whose id is "42". If
                    // the parameter is missing, the id is null.
                    String stationId = uri.getQueryParameter("location_id");
                    String bigscreenUrl = "https://www.vendor.example/mobilebigscreen_v6.html?location_id=" + stationId;

                    // The cast requires the host activity to be MainTabsActivity; showBigscreen
                    // receives a User whose only set field is id.
                    final MainTabsActivity activity = (MainTabsActivity) getActivity();
                    User user = new User();
                    user.id = stationId;
                    activity.showBigscreen(user);
                    return true;
                } else if (url.contains("play_broadcast")) {
                    Log.d("DOKO","play_broadcastplay_broadcast");
                    Uri uri = Uri.parse(url);
                    String stationId = uri.getQueryParameter("location_id");
                    Log.d("DOKO", "play_broadcast location_id:" + stationId);
                    // Consumed after logging only; the location id is read but not used for
                    // anything else.
                    return true;
                } else if (url.contains("11111open_broadcast")) {
                    Uri uri = Uri.parse(url);
                    final String sid = uri.getQueryParameter("open_broadcast");
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            String stationInfo = Utility.getUrl("http://app.vendor.example/v1/locations/" + sid);
                            String stationId = null;
                            try {
                                stationId = new JSONObject(stationInfo).getJSONObject("location").getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d("DOKO", "stationInfo " + stationInfo);
                            Log.d("DOKO", "stationInfo " + stationId);

                            String bigscreenUrl = "http://app.vendor.example/locations/" + stationId + "/bigscreen";

                            Utility.appActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    });
                    thread.start();
                    return true;
                } else if (url.compareTo("1111111http://app.vendor.example/login") == 0) {
                    Log.d("DOKO", " login ");
                    mWebView.loadUrl(url);
                    return true;
                }

                Log.d("DOKO","going further "+url);

                // A target of search is swallowed, and a target of new hands the URL to whatever
                // app handles ACTION_VIEW, outside this WebView.
                if (Uri.parse(url).getQueryParameter("target") != null && Uri.parse(url).getQueryParameter("target").equals("search")) {
                    Log.d("DOKO","target "+url);
                    return true;
                } else if (Uri.parse(url).getQueryParameter("target") != null && Uri.parse(url).getQueryParameter("target").equals("new")) {
                    Log.d("DOKO","target "+url);
                    Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }

                // Clearing the error flag here gives a new navigation a fresh start. The branches
                // above that return early leave the flag unchanged.
                mWebViewError = false;

                // Every URL with this custom scheme is consumed, so the WebView never tries to
                // load it. Uri.parse(url).toString() gives back the original string, so the prefix
                // tests below compare against the raw link.
                if (Uri.parse(url).getScheme().equalsIgnoreCase("zenrivan")) {
                    // is an internal feature
                    Log.d(TAG, "Internal feature");
                    if (Uri.parse(url).toString().startsWith("zenrivan://signout")) {

                        return true;
                    } else if (Uri.parse(url).toString().startsWith("zenrivan://popBack")) {
                        // Pops this activity's fragment back stack. The back stack listener then
                        // shows the action bar again if a BrowseFragment ends up on top.
                        getFragmentManager().popBackStack();
                    } else if (Uri.parse(url).toString().startsWith("zenrivan://share")) {

                        final String shareUrl = "http://ws2.vendor-net.example:80/shares/?&type=android&url=" + url;

                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                Log.d(TAG, "no json from local cache...");
                            }
                        });
                        thread.start();
                    }
                    return true;
                }

                if (Uri.parse(url).getQueryParameter("target") != null && Uri.parse(url).getQueryParameter("target").equals("inapp")) {
                    // Loaded in this WebView without the X-PMS headers, and the true return stops
                    // a second, default load.
                    mWebView.loadUrl(url);
                    return true;
                }

                if (Uri.parse(url).getQueryParameter("target") != null && Uri.parse(url).getQueryParameter("target").equals("push")) {
                    return true;
                }

                if (Uri.parse(url).getQueryParameter("target") != null && Uri.parse(url).getQueryParameter("target").equals("pushprofilemodal")) {
                    // The whole link, target parameter included, goes to PMSWebViewActivity under
                    // the "url" extra.
                    Intent i = new Intent(view.getContext(), PMSWebViewActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                    return true;
                }


                // All other links are loaded normally by the WebView.
                return false;
            }
        });

        // Only the geolocation prompt behaves differently from the defaults; the other overrides
        // log and then call super.
        this.mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
            {
                Log.d("DOKO", "onJsAlert "+url);
                return super.onJsAlert(view,url,message,result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view,url,message,result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                Log.d("DOKO", "onJsPrompt "+url);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
            {
                Log.d("DOKO", "onJsBeforeUnload "+url);
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                Log.d("DOKO", "onGeolocationPermissionsShowPrompt");
                // Location access is granted only when the requesting origin matches mUrl's origin
                // through Utility.isSameOrigin. Passing false for retain means the decision is not
                // stored, so the question comes up again next time.
                callback.invoke(origin, Utility.isSameOrigin(origin, mUrl), false);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("DOKO", "console: "+consoleMessage.message());
                Log.d("DOKO", "console: "+consoleMessage.sourceId());
                Log.d("DOKO", "console: "+consoleMessage.lineNumber());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        loadWebView();

        return view;
    }

    public void loadWebView() {
        // The flag is cleared before the null check, so even an early return resets the previous
        // error state.
        mWebViewError = false;
        if (mWebView == null) return;
        if(!isOnline()){
            // Without a connection, a bundled asset page is loaded instead. It normally finishes
            // without error, so the WebView is shown.
            mWebView.loadUrl("file:///android_asset/error_connection.html");
        }else {

            String version ="";
            PackageInfo pInfo = null;
            try {
                // The version name comes from the app's own package entry. If the lookup fails,
                // version stays empty and the suffix ends in "V.".
                pInfo = getActivity().getBaseContext().getPackageManager().getPackageInfo(getActivity().getBaseContext().getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final String VERSION = " ZenrivanAndroid  V." + version;

            // Appends the suffix to the user agent as it is right now.
            mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + VERSION);

            // Pass the stored access token and login, the language and the Wi-Fi info as request headers
            String accessToken = getActivity().getSharedPreferences("user_auth", Context.MODE_PRIVATE).getString("user_access_token", null);
            String login = getActivity().getSharedPreferences("user_auth", Context.MODE_PRIVATE).getString("user_login", null);
            Map<String, String> headers = new HashMap<String, String>();
            // When nobody is logged in, the preferences return null and the token and login
            // headers are put with null values.
            headers.put("X-PMS-Access-Token", accessToken);
            headers.put("X-PMS-Login", login);
            headers.put("X-PMS-Language", constants.getLangISO3());
            headers.put("X-PMS-WIFISSID", Utility.getWIFISSID());
            headers.put("X-PMS-WIFIBSSID", Utility.getWIFIBSSID());

            String query = getActivity().getIntent().getStringExtra("query");
            if (query != null) {
                Log.d(TAG, "Query:" + query);
                headers.put("X-PMS-Query", query);
                // Removing the extra means the query header is sent on one load only, and not
                // again on a later loadWebView.
                getActivity().getIntent().removeExtra("query");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Only from API 17 onward does the page reach just the methods marked with
                // JavascriptInterface, and that is the level this check requires. The object
                // receives mUrl as well as the activity and the WebView.
                mWebView.addJavascriptInterface(new ZenrivanWebInterface(getActivity(), mWebView, mUrl), "ZenrivanWebInterface");
            } else {
                Log.w(TAG, "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
            }

            if (mWebViewBundle == null)
            {
                Log.d("BrowseFragment","mWebViewBundle == null");
                // The headers are sent only with this first load. Links that are loaded later, and
                // any restore from a bundle, carry none of them.
                mWebView.loadUrl(mUrl, headers);
            } else
            {
                Log.d("BrowseFragment","mWebViewBundle != null");
                // Restores the saved history in place of a new request; the restored pages are
                // loaded without the headers built above.
                mWebView.restoreState(mWebViewBundle);
            }
        }
    }

    public void searchFromWebView(String query){
        // Only logs the query; the page is not told about it.
        Log.d("SEARCH:", query);
    }

    public void didOpenSearch() {
        // Calls the page's didOpenSearch function and ignores what it returns; unlike updateTab,
        // it does not change visibility.
        mWebView.evaluateJavascript("didOpenSearch();",new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    public void didCloseSearch() {
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. With no
     * active network the result is null and the method returns false. The host activity must be
     * attached, since getActivity is used to get the service.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

    }
}
