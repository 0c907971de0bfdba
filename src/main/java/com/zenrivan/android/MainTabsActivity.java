/*
 * Hosts one web page fragment under two tabs, opens a location's big screen from deep links and
 * list taps, and shows the track named by music metadata broadcasts in a playbar. onCreate and
 * onNewIntent hand incoming URIs to handleDeep, which fills a User with just an id and passes it
 * to showBigscreen. Both tabs call updateTab on the same fragmentOne, so switching tabs changes
 * that page instead of swapping fragments. The receiver is registered in onResume and unregistered
 * in onPause, so playbar updates arrive only between those calls. Following, account, login and
 * the playlist entry send users who are not logged in to LoginActivity.
 */
package com.zenrivan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivan.android.ui.mainactivity2.BrowseFragment;
import com.zenrivan.android.ui.mainactivity2.Utility;

/**
 * Implements the list listener so taps in the LocationFragment's list arrive at
 * onListFragmentInteraction.
 */
public class MainTabsActivity  extends AppCompatActivity implements LocationFragment.OnListFragmentInteractionListener {

    private static final String TAG = "MainFragment";
    private long startTime;
    private long finishedTime;

    private SearchView searchView;
    private TabAdapter adapter;
    private ViewPager viewPager;
    private Bundle mWebViewBundle;
    /**
     * Replaced in onCreate by the instance the fragment manager restored under tag "ONE", so after
     * recreation this field points at the fragment actually on screen; the tab listener and
     * onNewIntent call through it.
     */
    private BrowseFragment fragmentOne = new BrowseFragment();
    /**
     * Only used by home, which puts it into the container in place of whatever is there; this
     * class never sets a URL on it.
     */
    private BrowseFragment fragmentTwo = new BrowseFragment();
    private String mUrl;
    /**
     * Raw data string of the last link received; it stays null until an intent carries a URI, and
     * onNewIntent sets it only for hierarchical URIs.
     */
    private String mDeepLinkUrl;
    private boolean mWebViewError;
    private String mLocationId;
    private Boolean mPageFinished = false;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ImageView mBgImageView;
    private TabLayout tabLayout;




    public String getDeepLink(){
        return mDeepLinkUrl;
    }

    @Override
     protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        Uri data=intent.getData();

        // Only hierarchical URIs count as links here, so an opaque URI with no slash after its
        // scheme is ignored, while onCreate passes any non-null URI on.
        if( data != null ) {
            if (data.isHierarchical()) {
                mDeepLinkUrl = intent.getDataString();

                Log.i("MyApp", "Deep link clicked " + mDeepLinkUrl);
                handleDeep(data);
            }
        }

        if( action != null) {

            // The action is only logged; nothing branches on it.
            Log.d("MainTabsActivity", "GOT RESUME DEEPLINK:"+action);
        }

        // Runs for every new intent, whether or not it carried a link.
        fragmentOne.updateState();
    }

    /**
     * Two routes into the big screen; a link opens one screen. A URI whose text contains "locations"
     * uses its last path segment as the id, so ".../locations/42" opens id "42". Any other URI with an
     * "id" query parameter opens that id. Only the id is set on the User, so the name and image
     * extras arrive null.
     */
    public void handleDeep(Uri data){
        Log.d("MainTabsActivity", "handleDeep url:"+data.toString());
        if( data != null && data.toString() != null && data.toString().contains("locations") == true ) {
            String lastPathSegment = data.getLastPathSegment();
            Log.d("MainTabsActivity", "handleDeep url lastPath:"+lastPathSegment);

            User user = new User();
            user.id = lastPathSegment;
            showBigscreen(user);
            return;
        }
        String locationId = data.getQueryParameter("id");
        // A URI with neither "locations" in its text nor an "id" parameter opens nothing.
        if( locationId != null ) {
            User user = new User();
            user.id = locationId;
            showBigscreen(user);
            return;
        }
    }


    @Override
    protected  void onResume(){
        super.onResume();
        // Paired with unregisterReceiver in onPause, so the receiver is registered once per
        // resume; unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(QueueActivity.BROADCAST_ACTION);
        // Playback state changes and the QueueActivity action are received, but onReceive acts
        // only on metadata changes.
        intentFilter.addAction("com.spotify.music.playbackstatechanged");
        intentFilter.addAction("com.spotify.music.metadatachanged");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(br, intentFilter);

    }

    @Override
    public void onListFragmentInteraction(User item){
        // The playlist entry is matched by its exact, case-sensitive name; for a user who is not
        // logged in it opens login instead of the big screen.
        if( "YOUR PLAYLIST".equals(item.name) && PMSUserManager.getInstance(getApplicationContext()).isLoggedIn() == false ) {
            showLogin();
            return;
        }
        showBigscreen(item);
    }

    /**
     * The tapped retry view is hidden, and the page fragment shown in the container reloads, for
     * position 0 and position 1 alike: fragmentOne serves both tabs, and home or add may have put
     * another page on top. Other positions reload nothing.
     */
    public void retryWebView(View view) {
        view.setVisibility(View.GONE);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        BrowseFragment shown = (BrowseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if( shown != null && tabLayout.getSelectedTabPosition() == 0) {
            shown.loadWebView();
        }
        if( shown != null && tabLayout.getSelectedTabPosition() == 1) {
            shown.loadWebView();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }


    /**
     * Kept in a field so the same instance registered in onResume is the one onPause unregisters.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if(act.equals("com.spotify.music.metadatachanged") ) {

                String trackId = intent.getStringExtra("id");
                String artist = intent.getStringExtra("artist");
                String album = intent.getStringExtra("album");
                String track = intent.getStringExtra("track");
                int songlength = intent.getIntExtra("length",0);

                Log.d("ZenrivanOnReceive", "Playing:"+artist+", "+track+", "+trackId);
                // Only artist and track reach the screen; the id is passed along but not shown.
                updatePlaybar(artist, track, trackId);
            }


        }
    };


/**
 * Sets the text as "artist - track", so artist "A" and track "B" show "A - B"; a missing extra
 * appears as the word "null".
 */
public void updatePlaybar(String artist, String track, String id) {
    ((TextView) findViewById(R.id.playbar)).setText(artist + " - " + track);
}


    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume.
        unregisterReceiver(br);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        // Publishes this activity through Utility's static appActivity field.
        Utility.appActivity = this;

        Intent intent = getIntent();
        String action = intent.getAction();
        // A search intent's query is only logged.
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra("query");
            Log.d(TAG, "Got search query:" + query);
        }


        Uri data=intent.getData();
        Log.d("MainTabsActivity", "GOT DEEPLINK:"+data);


        // Unlike onNewIntent, any non-null URI goes to handleDeep here, and the big screen is
        // started before this activity's own views are set up.
        if( data != null ) {
            mDeepLinkUrl = intent.getDataString();
            Log.i("MyApp", "Deep link clicked " + mDeepLinkUrl);
            handleDeep(data);
        }

        mWebViewBundle = new Bundle();

        // A recreated activity gets its page fragment back from the saved state, and adds no other.
        BrowseFragment restored = (BrowseFragment) getSupportFragmentManager().findFragmentByTag("ONE");
        if (restored != null) {
            fragmentOne = restored;
        }
        // Runs for new and restored fragments alike, so the page address is set on every creation.
        fragmentOne.setUrl("https://www.songrequest.example/mobile/indextab_v10.html");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adding again after recreation would put a second copy of the page in the container.
        if (restored == null) {
            ft.add(R.id.fragment_container,fragmentOne,"ONE");
        }
        ft.commit();

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        ft.show(fragmentOne);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Both tab positions go to the one fragment with their index; other positions do
                // nothing.
                if( tab.getPosition() == 0){
                    fragmentOne.updateTab(0);
                }else if( tab.getPosition() == 1){
                    fragmentOne.updateTab(1);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if( tab.getPosition() == 0){
                }else if( tab.getPosition() == 1){
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /* Callbacks */
    public void showFeatured(View view) {
        Log.d(TAG, "showFeatured");
        // Expects a LocationFragment with id location_list in the current layout; locationList
        // looks it up there on each call.
        locationList().showFeatured("");
    }

    public void showNearest(View view) {
        Log.d(TAG, "showNearest");

        GPSTracker gps = new GPSTracker(this);
        // A latitude of exactly 0 is treated as no fix, so a reading on the equator also shows the
        // settings alert instead of the nearest list.
        if(gps.getIsGPSTrackingEnabled() && gps.latitude != 0 ) {
            // This text is built only for the log line below.
            String text = "lat(" + String.valueOf(gps.latitude) + "), lon(" + String.valueOf(gps.longitude) + "), country(" + gps.getCountryName(this) + "), city(" + gps.getLocality(this) + "), postal(" + gps.getPostalCode(this) + "), address(" + gps.getAddressLine(this) + ")";
            Log.d(TAG, text);
            locationList().showNearest("", String.valueOf(gps.latitude), String.valueOf(gps.longitude));
        }else {
            // display warning for missing GPS
            gps.showSettingsAlert();

        }
    }

    public void showFollowing(View view) {
        Log.d(TAG, "showFollowing");
        // Users who are not logged in are sent to login instead of the following list.
        if( PMSUserManager.getInstance(getApplicationContext()).isLoggedIn() == false ) {
            showLogin();
            return;
        }
        locationList().showFollowing("");
    }

    private LocationFragment locationList() {
        // Looks the fragment up on each call instead of caching it, so the result reflects
        // whatever the fragment manager holds now.
        return (LocationFragment) getSupportFragmentManager().findFragmentById(R.id.location_list);
    }

    public void showLogin() {
        Log.d(TAG, "showFollowing");
        startActivity(new Intent(this, com.zenrivan.android.LoginActivity.class));
    }

    public void showBigscreen(User user) {

        Intent myIntent = new Intent(this, BigscreenActivity.class);
        Log.d("MAIN", "ShowBigScreen:"+user.id);
        myIntent.putExtra("location_id", user.id);
        // The name extra takes user.realname, not user.name, which onListFragmentInteraction
        // checks.
        myIntent.putExtra("location_name", user.realname);
        myIntent.putExtra("location_bg_image_url", user.bgImgUrl);
        myIntent.putExtra("location_image_url", user.imgUrl);
        startActivity(myIntent);
    }

    public void openAccount(View view) {
        Log.d("Tab", "openAccount");
        // Logged-in users go to their account, everyone else to login.
        if( PMSUserManager.getInstance(getApplicationContext()).isLoggedIn() ) {
            startActivity(new Intent(this, com.zenrivan.android.AccountActivity.class));
        }else {
            startActivity(new Intent(this, com.zenrivan.android.LoginActivity.class));
        }
    }

    public void openLogin(View view) {
        Log.d("Tab", "openLogin");
        // A logged-in user only gets a log line; nothing opens.
        if( PMSUserManager.getInstance(getApplicationContext()).isLoggedIn() ) {
            Log.d("Tab", "USER IS LOGGED IN");
        }
        else
        {
            startActivity(new Intent(this, com.zenrivan.android.LoginActivity.class));
        }
    }

    public void openGettingStarted(View view) {
        Log.d("Tab", "openGettingStarted");
        // Each of these handlers opens PMSWebViewActivity on a fixed page, passed in the "url"
        // extra.
        Intent i = new Intent(this, com.zenrivan.android.PMSWebViewActivity.class);
        i.putExtra("url", "https://blog.songrequest.example/faq/");
        startActivity(i);
    }

    public void openMembership(View view) {
        Log.d("Tab", "openMembership");
        Intent i = new Intent(this, com.zenrivan.android.PMSWebViewActivity.class);
        i.putExtra("url", "https://blog.songrequest.example/membership/");
        startActivity(i);
    }

    public void openTerms(View view) {
        Log.d("Tab", "openTerms");
        Intent i = new Intent(this, com.zenrivan.android.PMSWebViewActivity.class);
        i.putExtra("url", "https://blog.songrequest.example/terms/");
        startActivity(i);
    }

    public void openPrivacy(View view) {
        Log.d("Tab", "openPrivacy");
        Intent i = new Intent(this, com.zenrivan.android.PMSWebViewActivity.class);
        i.putExtra("url", "https://blog.songrequest.example/privacy/");
        startActivity(i);
    }

    public void openChat(View view) {
        Log.d("Tab", "openChat");
        Intent i = new Intent(this, com.zenrivan.android.PMSWebViewActivity.class);
        i.putExtra("url", "https://www.songrequest.example/");
        startActivity(i);
    }


    public void home(View view) {
        Log.d("Tab", "home");
        // replace removes every fragment in the container, fragmentOne and any added pages
        // included, and this change is not put on the back stack.
        replaceFragment(fragmentTwo);
    }

    public void add(View view) {
        Log.d("Tab", "add");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each tap adds a new page on top of the current one under tag "ADD"; no URL is set on it
        // here.
        transaction.add(R.id.fragment_container, new BrowseFragment(), "ADD");
        // The back stack entry lets Back remove the added page and show the one below.
        transaction.addToBackStack("ADD");
        transaction.commit();
    }

    public void browse(View view) {
        Log.d("Tab", "browse");
    }

    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // Plays the standard fragment-open transition.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }


    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; a network that is still
        // connecting already counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void startPlaying(View view) {
    }

    public void stopPlaying(View view) {
    }
}
