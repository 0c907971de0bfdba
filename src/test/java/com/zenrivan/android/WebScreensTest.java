/*
 * Robolectric tests of the app's web screens: the main tab page, the chat page in
 * PMSWebViewActivity and the library page in AddActivity. Through Robolectric shadows the tests
 * call each screen's own WebViewClient and WebChromeClient directly with links, page loads,
 * errors, certificate and geolocation prompts. They then check which activity was started, what
 * was loaded or evaluated, and how the sign-in state changed. Several behaviours depend on the
 * last link followed: after a link to another site a screen sends empty state and ignores sign-in
 * links and song choices, so the tests set that up by following an outside link first.
 */
package com.zenrivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Map;

public class WebScreensTest extends AppTestBase {

    private static WebView page(Activity activity) {
        // The main tabs screen keeps its page under browsewebview and every other screen under
        // webview; a screen without that view gives null, and the shadow calls then fail.
        return activity.findViewById(activity instanceof MainTabsActivity ? R.id.browsewebview : R.id.webview);
    }

    /** The page follows a link: returns whether the screen kept it from loading as usual. */
    private static boolean follow(Activity activity, String url) {
        WebView page = page(activity);
        // This is the same call the WebView makes for a navigation; false lets the page load the
        // URL itself.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private static String startedClass(Activity activity) {
        // Takes the next started intent off the queue, so each call checks one new start, and it
        // throws NullPointerException if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static ActivityController<PMSWebViewActivity> openChat(MainTabsActivity main) {
        click(main, "Chat");
        // The chat screen is built from the intent that the Chat click started, so it gets exactly
        // the extras the main screen put there.
        return Robolectric.buildActivity(PMSWebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The library, as the app reaches it: a page's login prompt, then the login screen's terms. */
    private static AddActivity openLibrary(MainTabsActivity main) {
        PMSWebViewActivity web = openChat(main).get();
        // The login-prompt link starts LoginActivity, whose Terms item then starts the library
        // screen.
        follow(web, "https://www.songrequest.example/?prompt_login");
        LoginActivity login = next(web, LoginActivity.class);
        click(login, "Terms");
        return next(login, AddActivity.class);
    }

    private static void choose(AddActivity library, final String songJson) throws Exception {
        final ZenrivanWebInterface bridge = (ZenrivanWebInterface) shadowOf(page(library)).getJavascriptInterface("ZenrivanWebInterface");
        // WebView calls JavascriptInterface methods off the main thread, so the bridge runs on its
        // own thread; join waits for it, and idle then runs whatever it posted to the main looper.
        Thread javascript = new Thread(() -> bridge.didClickChooseSong(songJson));
        javascript.start();
        javascript.join();
        shadowOf(library.getMainLooper()).idle();
    }

    /** How the screen answers a certificate error once the user has confirmed its dialog. */
    private static String answerToCertificateError(Activity activity) {
        // A one-element array lets the anonymous handler record its answer, and none remains if
        // neither proceed nor cancel is called.
        final String[] answer = {"none"};
        WebView page = page(activity);
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, null);
        // The screen asks the user first, and it gives its final answer to the handler only once
        // the dialog is confirmed and the looper has run.
        confirmDialog();
        shadowOf(activity.getMainLooper()).idle();
        return answer[0];
    }

    private static boolean[] locationAllowed(Activity activity, String... origins) {
        final boolean[] allowed = new boolean[origins.length];
        for (int i = 0; i < origins.length; i++) {
            // The callback captures a per-iteration copy of the index, because the loop variable
            // itself is not effectively final.
            final int at = i;
            // Each origin gets its own prompt and its allow flag is stored at that origin's
            // position; an origin whose callback never runs stays false.
            shadowOf(page(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origins[i], (origin, allow, retain) -> allowed[at] = allow);
        }
        return allowed;
    }

    private static void assertSignedInHeaders(User user, Activity activity) {
        // Reads the headers passed with the screen's most recent loadUrl, so only the last load is
        // checked.
        Map<String, String> headers = shadowOf(page(activity)).getLastAdditionalHttpHeaders();
        assertEquals(user.accessToken, headers.get("X-PMS-Access-Token"));
        assertEquals(user.login, headers.get("X-PMS-Login"));
    }

    @Test
    public void webScreensSendTheSignedInUsersHeaders() {
        // The user is signed in before the main screen launches, so each screen's first load
        // already carries the headers.
        User user = signIn("hedy@example.com");
        MainTabsActivity main = launch();
        assertSignedInHeaders(user, main);
        assertSignedInHeaders(user, openChat(main).get());
        assertSignedInHeaders(user, openLibrary(main));
    }

    @Test
    public void pagesGetTheSignedInStateWhenTheyFinishAndOnResume() {
        // The main screen is built through its own controller rather than launch, so the test can
        // pause and resume it.
        ActivityController<MainTabsActivity> start = Robolectric.buildActivity(MainTabsActivity.class, launcherIntent()).setup();
        MainTabsActivity main = start.get();
        ActivityController<PMSWebViewActivity> web = openChat(main);
        WebView page = page(web.get());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.songrequest.example/");
        // Before sign-in the page gets an empty JSON object, passed as a JavaScript string.
        assertEquals("updateState(\"{}\");", shadowOf(page).getLastEvaluatedJavascript());

        User user = signIn("alan@example.com");
        // Resuming sends the state again, now with the token; the quotes are escaped because the
        // JSON is passed inside a JavaScript string literal.
        web.pause().resume();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\\\"user_access_token\\\":\\\"" + user.accessToken + "\\\""));
        // After a link to another site, both page-finished and resume send the empty state, so
        // that site's page gets no token.
        follow(web.get(), "https://www.facebook.com/songs");
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.facebook.com/songs");
        assertEquals("updateState(\"{}\");", shadowOf(page).getLastEvaluatedJavascript());

        WebView mainPage = page(main);
        shadowOf(mainPage).getWebViewClient().onPageFinished(mainPage, "https://www.songrequest.example/mobile/indextab_v10.html");
        start.pause().resume();
        assertTrue(shadowOf(mainPage).getLastEvaluatedJavascript().contains("\\\"user_login\\\":\\\"alan\\\""));
        // The main page behaves the same way: once its last link leads elsewhere, resume sends the
        // empty state.
        follow(main, "https://www.facebook.com/songs");
        start.pause().resume();
        assertEquals("updateState(\"{}\");", shadowOf(mainPage).getLastEvaluatedJavascript());
    }

    @Test
    public void webScreenLinksOpenScreensPagesAndOutsideApps() {
        PMSWebViewActivity web = openChat(launch()).get();
        // Each of these links is handled by the screen: query flags start app screens, target=new
        // opens an outside app with ACTION_VIEW, target=inapp loads in the same page, and the
        // app's own scheme starts nothing.
        assertTrue(follow(web, "https://www.songrequest.example/?open_broadcast&location_id=7"));
        assertEquals("7", shadowOf(web).getNextStartedActivity().getStringExtra("location_id"));
        assertTrue(follow(web, "https://www.songrequest.example/?prompt_login"));
        assertEquals(LoginActivity.class.getName(), startedClass(web));
        assertTrue(follow(web, "https://shop.example/?target=new"));
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.example/?target=new", outside.getDataString());
        assertTrue(follow(web, "https://www.songrequest.example/page?target=inapp"));
        assertEquals("https://www.songrequest.example/page?target=inapp", shadowOf(page(web)).getLastLoadedUrl());
        assertTrue(follow(web, "zenrivan://share"));
        assertNull(shadowOf(web).getNextStartedActivity());

        WebView page = page(web);
        // A connection error replaces the page with the error page bundled in the app's assets.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "down", "https://www.songrequest.example/");
        assertEquals("file:///android_asset/error.html", shadowOf(page).getLastLoadedUrl());

        web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(web.isFinishing());
    }

    @Test
    public void webScreenLinksSignInAndOut() {
        MainTabsActivity main = launch();
        PMSWebViewActivity web = openChat(main).get();
        PMSUserManager users = PMSUserManager.getInstance(RuntimeEnvironment.getApplication());
        follow(web, "https://www.facebook.com/songs");
        // A sign-in link that arrives while the last link led to another site is handled but
        // ignored: nobody is signed in and the screen stays open.
        assertTrue(follow(web, "https://www.songrequest.example/?login_with_access_token&access_token=f0e&user_id=6&user_login=eve"));
        assertFalse(web.isFinishing());
        assertFalse(users.isLoggedIn());

        follow(web, "https://www.songrequest.example/?target=inapp");
        // Once the last link is back on the app's own site, the same kind of link signs in with
        // the token from its query and closes the screen.
        assertTrue(follow(web, "https://www.songrequest.example/?login_with_access_token&access_token=t0k&user_id=9&user_login=lin"));
        assertTrue(web.isFinishing());
        assertTrue(users.isLoggedIn());
        assertEquals("t0k", users.getUser().accessToken);

        web = openChat(main).get();
        // A log-out link asks for confirmation first, and only after confirming and idling does
        // the screen sign out and finish.
        assertTrue(follow(web, "https://www.songrequest.example/?logout"));
        confirmDialog();
        shadowOf(web.getMainLooper()).idle();
        assertTrue(web.isFinishing());
        assertFalse(users.isLoggedIn());
    }

    @Test
    public void mainPageLinksOpenScreensAndGoBack() {
        MainTabsActivity main = launch();
        // On the main page the query flags start the account, login, broadcast and profile
        // screens, and a profile link opens PMSWebViewActivity with the whole link as its url
        // extra.
        assertTrue(follow(main, "https://www.songrequest.example/?prompt_edit_account"));
        assertEquals(AccountActivity.class.getName(), startedClass(main));
        assertTrue(follow(main, "https://www.songrequest.example/?prompt_login"));
        assertEquals(LoginActivity.class.getName(), startedClass(main));
        assertTrue(follow(main, "https://www.songrequest.example/?open_broadcast&location_id=3"));
        assertEquals("3", shadowOf(main).getNextStartedActivity().getStringExtra("location_id"));
        assertTrue(follow(main, "https://www.songrequest.example/profile/5?target=pushprofilemodal"));
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(PMSWebViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("https://www.songrequest.example/profile/5?target=pushprofilemodal", profile.getStringExtra("url"));
        assertTrue(follow(main, "https://shop.example/?target=new"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        click(main, "Add");
        shadowOf(main.getMainLooper()).idle();
        // The popBack link, followed after the Add click's work has run, leaves the fragment back
        // stack empty.
        assertTrue(follow(main, "zenrivan://popBack"));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void libraryLoadsItsPageAndReturnsTheChosenSong() throws Exception {
        AddActivity library = openLibrary(launch());
        // No one is signed in in this test, and the library URL carries user_id=null.
        assertEquals("https://www.songservice.example/mobile/library_v6.html?&type=artists&user_id=null", shadowOf(page(library)).getLastLoadedUrl());

        assertTrue(Arrays.equals(new boolean[]{true, false}, locationAllowed(library, "https://www.songservice.example", "https://tracker.example")));

        // A song chosen while the last link led to another site is ignored, and the screen stays
        // open.
        follow(library, "https://www.facebook.com/songs");
        choose(library, "{\"title\":\"Not chosen\"}");
        assertFalse(library.isFinishing());

        follow(library, "https://www.songservice.example/mobile/library_v6.html?target=inapp");
        // From the library's own page, a choice closes the screen with result code 1 and the title
        // taken from the song JSON.
        choose(library, "{\"title\":\"Blue in Green\"}");
        assertTrue(library.isFinishing());
        assertEquals(1, shadowOf(library).getResultCode());
        assertEquals("Blue in Green", shadowOf(library).getResultIntent().getStringExtra("song_title"));
    }

    @Test
    public void anInvalidCertificateIsRefusedEvenWhenTheUserConfirms() {
        MainTabsActivity main = launch();
        // The helper confirms the dialog before reading the answer, so cancel means confirming
        // does not make the screen proceed.
        assertEquals("cancel", answerToCertificateError(main));
        assertEquals("cancel", answerToCertificateError(openChat(main).get()));
    }

    @Test
    public void onlyTheScreensOwnSiteGetsTheLocation() {
        MainTabsActivity main = launch();
        // The app's own site is allowed even with a trailing slash, and the outside tracker is
        // refused on both screens.
        assertTrue(Arrays.equals(new boolean[]{true, false}, locationAllowed(main, "https://www.songrequest.example/", "https://tracker.example/")));
        assertTrue(Arrays.equals(new boolean[]{true, false}, locationAllowed(openChat(main).get(), "https://www.songrequest.example/", "https://tracker.example/")));
    }
}
