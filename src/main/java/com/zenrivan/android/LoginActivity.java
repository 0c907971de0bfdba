/*
 * Shows the login screen, moves the user on to the email login screen, and answers incoming
 * intents whose scheme is terms or privacy by opening the matching web page. onCreate makes the
 * terms text respond to link taps and sets up the toolbar. onNewIntent checks the scheme case by
 * case: terms and privacy each start an ACTION_VIEW intent for their page, any other scheme goes
 * to the default handling, and an intent with no scheme is not handled further.
 */
package com.zenrivan.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LoginActivity extends AppCompatActivity  {

    private ImageView mImageView;

    private ImageView mBgImageView;

    private String mLocationName;

    private String mImageUrl;

    private String mBgImageUrl;

    private String mLocationId;

    private Location mLocation;

    /**
     * Finishes this screen before starting the email login screen, so Back from that screen does
     * not return here.
     */
    public void openLoginEmail(View v) {

        Intent i = new Intent(this, LoginEmailActivity.class);
        finish();
        this.startActivity(i);
    }

    /**
     * Unlike openLoginEmail, this keeps the current screen on the back stack and passes
     * mLocationId as the location_id extra.
     */
    public void openTerms(View v) {

        Intent i = new Intent(this, AddActivity.class);
        i.putExtra("location_id", mLocationId);
        this.startActivity(i);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Log.d("Zenrivan", "onCreate");

        TextView t = (TextView)findViewById(R.id.termstext);
        // LinkMovementMethod makes link spans in the terms text act on taps; without it they are
        // drawn but do nothing.
        t.setMovementMethod(LinkMovementMethod.getInstance());

        getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        setTitle("Login to Zenrivan");

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // The scheme is compared ignoring case, so TERMS and terms both open the terms page.
        if (newIntent.getScheme() !=null) {
            if (newIntent.getScheme().equalsIgnoreCase("terms")) {
                Log.d("Login","Terms clicked");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://musicapp-blog.example/terms/"));
                startActivity(i);
            }
            else  if (newIntent.getScheme().equalsIgnoreCase("privacy")) {
                Log.d("Login","Privacy clicked");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://musicapp-blog.example/privacy/"));
                startActivity(i);
            }
            else {
                super.onNewIntent(newIntent);
            }
        }
    }



}
