/*
 * Shows one location's big screen. It reads the location's id, name and two image addresses from
 * the starting intent's extras, and puts the name in the toolbar title. It loads both images
 * through Picasso and opens the big-screen page for that id in a JavaScript-enabled web view.
 */
package com.zenrivan.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * A location's big screen: its name, its images and its big-screen page.
 */
public class BigscreenActivity extends AppCompatActivity {

    /**
     * The id is appended as it is, so id 101 gives ...mobilebigscreen_v6.html?location_id=101, as
     * MainScreenTest expects.
     */
    private static final String BIGSCREEN_URL = "https://www.vendor.example/mobilebigscreen_v6.html?location_id=";

    private ImageView mImageView;

    private ImageView mBgImageView;

    private String mLocationName;

    private String mImageUrl;

    private String mBgImageUrl;

    private String mLocationId;

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bigscreen);

        Bundle extras = getIntent().getExtras();
        // These four keys must match the extras that the starting screen puts; getString gives
        // null for a key that is absent.
        mLocationId = extras.getString("location_id");
        mLocationName = extras.getString("location_name");
        mBgImageUrl = extras.getString("location_bg_image_url");
        mImageUrl = extras.getString("location_image_url");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(mLocationName);

        mBgImageView = (ImageView) findViewById(R.id.bgImgView);
        mImageView = (ImageView) findViewById(R.id.imgView);
        // A null or empty address leaves that image view as the layout made it.
        loadImage(mBgImageUrl, mBgImageView);
        loadImage(mImageUrl, mImageView);

        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript is switched on before loadUrl so the page's scripts run from its first load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(BIGSCREEN_URL + mLocationId);
    }

    private void loadImage(String url, ImageView imageView) {
        // Picasso throws on an empty path, so null and empty URLs skip loading.
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(url).into(imageView);
        }
    }
}
