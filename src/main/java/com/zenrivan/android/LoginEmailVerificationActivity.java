/*
 * Takes the email passed on by the email login screen and a code typed by the user, posts both to
 * the verify endpoint, and on success stores the user and opens the account screen. onCreate reads
 * the email extra into mEmail, which didClickVerify sends together with the code through sendPost.
 * sendPost disables the verify button and shows a modal progress dialog, runs the request on an IO
 * thread and delivers callbacks on the main thread. onNext hands the reply to showResponse,
 * onError shows an alert, and both end callbacks restore the button and dialog; onDestroy
 * unsubscribes a pending request.
 */
package com.zenrivan.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginEmailVerificationActivity extends AppCompatActivity  {

    private ImageView mImageView;

    private ImageView mBgImageView;

    private String mLocationName;

    private String mImageUrl;

    private String mBgImageUrl;

    private String mLocationId;

    private Location mLocation;

    private EditText codeEditText;

    /**
     * Set once in onCreate from the email extra; every verify request sends this same address.
     */
    private String mEmail;

    private Button mVerifyButton;

    /**
     * An empty code field sends nothing, and the button stays enabled.
     */
    public void didClickVerify(View v) {

        String code =  codeEditText.getText().toString();
        if (code != null && code.length()>0) {
            sendPost(mEmail, code);
        }
    }

    /**
     * The latest verify request, replaced on each sendPost and cancelled in onDestroy.
     */
    private Subscription subscription;

    // Sends the email address and verification code to the verify endpoint
    public void sendPost(String email, String code) {

        // Disabled until the request ends, so repeated taps cannot send the same code twice.
        mVerifyButton.setEnabled(false);
        final ProgressDialog progress;
        progress= new ProgressDialog(LoginEmailVerificationActivity.this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait while loading...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        subscription = ZenrivanClient.getInstance().
                postEmailVerify(email, code). // high-level abstraction over
                // making the actual network call
                subscribeOn(Schedulers.io()). // specify to perform
                // the network call on an IO thread, managed by
                // RxJava
                observeOn(AndroidSchedulers.mainThread()). // Specify
                // to receive the result on the Android UI thread
                subscribe(new Subscriber<AuthObject>() {
                    @Override
                    public void onCompleted() {
                        mVerifyButton.setEnabled(true);
                        progress.dismiss();

                    }

                    // The error path gets no onCompleted afterwards, so it must re-enable the
                    // button and close the dialog too.
                    @Override
                    public void onError(Throwable e) {
                        showError("Could not login, please try again.");
                        mVerifyButton.setEnabled(true);
                        progress.dismiss();

                    }

                    @Override
                    public void onNext(AuthObject resp) {
                        showResponse(resp);

                    }
                });

    }


    public void showError(String err) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(err);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Success requires a non-empty accessToken. If the token is present but the reply has no user,
     * nothing is saved, no alert is shown and the screen stays as it is.
     */
    public void showResponse(AuthObject resp) {

        Log.d("Email", "email:"+resp.email+", error:"+resp.error);
        if (resp.accessToken!=null && !resp.accessToken.isEmpty()) {
            if (resp.user!=null) {
                Log.d("User", "Logged in user login:"+resp.user.login+",id:"+resp.user.id);
                // The stored user is a new object holding only login, id and the access token from
                // the reply; other fields of resp.user are not kept.
                User currentUser = new User();
                currentUser.login = resp.user.login;
                currentUser.id = resp.user.id;
                currentUser.accessToken = resp.accessToken;
                // The user manager gets the application context, not this activity, which is about
                // to finish.
                PMSUserManager.getInstance(getApplicationContext()).saveCurrentUser(currentUser);

                Intent i = new Intent(LoginEmailVerificationActivity.this, AccountActivity.class);
                // Finishing before starting means Back from the account screen does not return to
                // code entry.
                finish();
                startActivity(i);
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Could not verify, please check your verification code and try again.");
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_verification);

        Log.d("Zenrivan", "onCreate");

        Bundle extras = getIntent().getExtras();
        // Expects the email extra put in by the email login screen's showResponse.
        mEmail = extras.getString("email");
        codeEditText = (EditText)findViewById(R.id.codeEditText);

        mVerifyButton = (Button) findViewById(R.id.verifyButton);

        setTitle("Verification code");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        // This replaces the title set above, so this one is what the toolbar shows.
        setTitle("Email verification");

    }

    @Override
    protected void onDestroy() {
        // A request still pending when the screen goes must not call back into it.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

}
