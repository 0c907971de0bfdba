package com.zenrivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenrivan.android.ui.mainactivity2.BrowseFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTestBase {

    /**
     * The main page's address with no query; the recreate test compares the loaded address against
     * it exactly.
     */
    private static final String MAIN_PAGE = "https://www.songrequest.example/mobile/indextab_v10.html";

    private static MainTabsActivity launchWithList() throws Exception {
        final MainTabsActivity main = launch();
        waitFor(() -> rowNames(main).size() > 1);
        return main;
    }

    private static void waitForRows(final MainTabsActivity main, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        // The whole list is compared in order, so the wait ends only on exactly these names.
        waitFor(() -> rowNames(main).equals(expected));
    }

    private static Intent resolved(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the component that the manifest resolves the intent to, as the system does before
        // launching; launch then asserts that this component is the main screen.
        return intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void choosingATabTellsThePage() {
        MainTabsActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        WebView page = main.findViewById(R.id.browsewebview);
        // Selecting a tab evaluates updateTab in the page with the tab index as a quoted string.
        tabs.getTabAt(1).select();
        assertEquals("updateTab('1');", shadowOf(page).getLastEvaluatedJavascript());
        tabs.getTabAt(0).select();
        assertEquals("updateTab('0');", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void aTappedLocationOpensItsBigScreenAndYourPlaylistAsksAGuestToLogIn() throws Exception {
        MainTabsActivity main = launchWithList();
        // Row 1 is a location; tapping it starts the big screen for id 101, with that location's
        // name as its title.
        rows(main).get(1).mView.performClick();
        BigscreenActivity bigscreen = next(main, BigscreenActivity.class);
        assertEquals("Harbour Cafe", ((Toolbar) bigscreen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("https://www.vendor.example/mobilebigscreen_v6.html?location_id=101",
                shadowOf((WebView) bigscreen.findViewById(R.id.webview)).getLastLoadedUrl());

        // For a guest, row 0 starts login. After signIn stores the user, the same tap starts a
        // screen carrying location id 12.
        rows(main).get(0).mView.performClick();
        next(main, LoginActivity.class);
        signIn("yourplaylist@example.com");
        rows(main).get(0).mView.performClick();
        assertEquals("12", shadowOf(main).getNextStartedActivity().getStringExtra("location_id"));
    }

    @Test
    public void featuredFollowingAndNearestRefillTheList() throws Exception {
        MainTabsActivity main = launchWithList();
        // Following without a signed-in user starts login; after signIn the same click fills the
        // list.
        click(main, "Following");
        next(main, LoginActivity.class);

        signIn("follower@example.com");
        click(main, "Following");
        waitForRows(main, "YOUR PLAYLIST", "North Star Bar", "Riverside Gym");

        // Permission is granted and GPS is enabled, but no fix is set yet, so Nearest brings up
        // the dialog that offers the location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(main, "Nearest");
        confirmDialog();
        // The settings screen is started from the dialog's click, so the test waits until a start
        // is queued before reading it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // With a fix at 60.39, 5.32, Nearest lists the five locations after the first row in this
        // order.
        android.location.Location bergen = new android.location.Location(LocationManager.GPS_PROVIDER);
        bergen.setLatitude(60.39);
        bergen.setLongitude(5.32);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, bergen);
        click(main, "Nearest");
        waitForRows(main, "YOUR PLAYLIST", "Riverside Gym", "Seaside Diner", "North Star Bar", "Harbour Cafe", "Old Town Pub");

        // The answer to an earlier choice that comes back after a newer one is dropped.
        final List<List<String>> shown = new ArrayList<>();
        ((RecyclerView) main.findViewById(R.id.location_list)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Records every list that the adapter announces, so an outdated answer is caught
                // even if a newer one replaces it at once.
                shown.add(rowNames(main));
            }
        });
        // Following is chosen, and 500 ms later Featured. The wait ends on Featured's rows, and
        // the Following rows must never have been announced in between.
        click(main, "Following");
        Thread.sleep(500);
        click(main, "Featured");
        waitForRows(main, "YOUR PLAYLIST", "Harbour Cafe", "North Star Bar", "Seaside Diner");
        assertFalse(shown.contains(Arrays.asList("YOUR PLAYLIST", "North Star Bar", "Riverside Gym")));
    }

    @Test
    public void aRowWithoutAnImageShowsNoneOfTheRowBoundBefore() throws Exception {
        MainTabsActivity main = launchWithList();
        RecyclerView list = main.findViewById(R.id.location_list);
        MyLocationRecyclerViewAdapter adapter = (MyLocationRecyclerViewAdapter) list.getAdapter();
        MyLocationRecyclerViewAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
        // One holder is reused: it is bound to row 0, its background is painted red, and then it
        // is bound to row 1, which has no background image. The binding must clear the drawable
        // instead of keeping row 0's.
        adapter.bindViewHolder(row, 0);
        row.mBgImageView.setImageDrawable(new ColorDrawable(Color.RED));
        adapter.bindViewHolder(row, 1);
        assertNull(row.mBgImageView.getDrawable());
    }

    @Test
    public void theMainPageSearchShowsTheMatchesInTheList() throws Exception {
        MainTabsActivity main = launchWithList();
        WebView page = main.findViewById(R.id.browsewebview);
        // Once the page has moved to another site, the bridge's search must leave the list alone,
        // so it keeps its 4 rows.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.facebook.com/songs");
        search(page, "bar");
        // Idling, then sleeping 500 ms, then idling again gives a late answer time to arrive
        // before the rows are counted.
        shadowOf(main.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(4, rowNames(main).size());

        // Back on the main page's own site, the same search narrows the list to the first row and
        // the one match.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, MAIN_PAGE + "?target=inapp");
        search(page, "bar");
        waitForRows(main, "YOUR PLAYLIST", "North Star Bar");
    }

    private static void search(WebView page, final String word) throws Exception {
        final ZenrivanWebInterface bridge = (ZenrivanWebInterface) shadowOf(page).getJavascriptInterface("ZenrivanWebInterface");
        // The bridge is called on a new thread, as page JavaScript calls it, and joined. The
        // bridge posts its work to the UI thread, so callers must still idle or wait.
        Thread javascript = new Thread(() -> bridge.searchFromWebView(word));
        javascript.start();
        javascript.join();
    }

    @Test
    public void deepLinksOpenTheBigScreenAtStartAndWhileRunning() {
        // A /locations/104 link at launch starts the big screen for 104. An /app?id=105 link
        // reaching the running screen through onNewIntent starts it for 105 and is kept as the
        // deep link.
        MainTabsActivity main = launch(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.zenrivan.com/locations/104"))));
        assertEquals("104", shadowOf(main).getNextStartedActivity().getStringExtra("location_id"));

        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.zenrivan.com/app?id=105"))));
        Intent bigscreen = shadowOf(main).getNextStartedActivity();
        assertEquals(BigscreenActivity.class.getName(), bigscreen.getComponent().getClassName());
        assertEquals("105", bigscreen.getStringExtra("location_id"));
        assertEquals("https://www.zenrivan.com/app?id=105", main.getDeepLink());
    }

    @Test
    public void buttonsOpenTheirPagesAndSwitchTheContainer() {
        MainTabsActivity main = launch();
        String[][] pages = {
                {"Getting started", "https://blog.songrequest.example/faq/"},
                {"Membership", "https://blog.songrequest.example/membership/"},
                {"Terms", "https://blog.songrequest.example/terms/"},
                {"Privacy", "https://blog.songrequest.example/privacy/"},
                {"Chat", "https://www.songrequest.example/"}};
        // Each button starts the web view screen with its address in the "url" extra.
        // getNextStartedActivity removes each start from the queue, so every check reads that
        // button's own start.
        for (String[] page : pages) {
            click(main, page[0]);
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(PMSWebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(page[1], web.getStringExtra("url"));
        }

        click(main, "Add");
        // Idling runs the pending fragment transaction: Add pushes an entry named "ADD", and back
        // pops it, leaving the back stack empty.
        shadowOf(main.getMainLooper()).idle();
        assertEquals("ADD", main.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        main.onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // Home puts a page in the container that loads a different index address from the main
        // page.
        click(main, "Home");
        shadowOf(main.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("https://www.vendor.example/mobile/index_v10.html",
                shadowOf((WebView) shown.getView().findViewById(R.id.browsewebview)).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageShowsRetryWhichLoadsItAgain() {
        MainTabsActivity main = launch();
        // The retry cycle is checked on the main page, on the page shown for tab 1, and on the
        // page that Home shows.
        failAndRetry(main);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        failAndRetry(main);
        tabs.getTabAt(0).select();
        click(main, "Home");
        shadowOf(main.getMainLooper()).idle();
        failAndRetry(main);
    }

    /** The page shown in the container fails; its retry button loads it again. */
    private static void failAndRetry(MainTabsActivity main) {
        View shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        WebView page = shown.findViewById(R.id.browsewebview);
        View retry = shown.findViewById(R.id.retryButton);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // An error followed by the finish callback must show retry and hide the page.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(page).getLastLoadedUrl());
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, page.getVisibility());

        // Makes the next load report success, so the reload started by retry hides the button and
        // shows the page again.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        retry.performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void aRecreatedMainScreenKeepsOneMainPage() {
        // Recreation restores the fragments. Exactly one BrowseFragment must remain, and it still
        // loads MAIN_PAGE and receives tab updates.
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class, launcherIntent()).setup().recreate().get();
        int pages = 0;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            pages += fragment instanceof BrowseFragment ? 1 : 0;
        }
        assertEquals(1, pages);
        WebView page = main.findViewById(R.id.browsewebview);
        assertEquals(MAIN_PAGE, shadowOf(page).getLastLoadedUrl());
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertEquals("updateTab('1');", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void offlineTheMainPageIsTheConnectionError() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the main page loads the bundled connection-error asset instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebView page = launch().findViewById(R.id.browsewebview);
        assertEquals("file:///android_asset/error_connection.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aSearchQueryReachesTheMainPage() {
        MainTabsActivity main = launch(resolved(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jazz")));
        WebView page = main.findViewById(R.id.browsewebview);
        // The search intent's query travels as the X-PMS-Query header of the main page's load.
        assertEquals("jazz", shadowOf(page).getLastAdditionalHttpHeaders().get("X-PMS-Query"));
    }

    @Test
    public void aMetadataBroadcastShowsArtistAndTrack() {
        MainTabsActivity main = launch();
        // The broadcast's artist and track appear in the playbar joined by " - ".
        main.sendBroadcast(new Intent("com.spotify.music.metadatachanged").putExtra("artist", "Nina Simone").putExtra("track", "Feeling Good"));
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Nina Simone - Feeling Good", ((TextView) main.findViewById(R.id.playbar)).getText().toString());
    }
}
