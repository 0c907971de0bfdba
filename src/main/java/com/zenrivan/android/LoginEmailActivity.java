/*
 * Collects an email address, posts it to the login endpoint, and on a reply that carries an email
 * opens the verification screen with that address. didClickLogin skips an empty field and calls
 * sendPost. sendPost disables the login button and shows a modal progress dialog, then subscribes
 * with the request on an IO thread and callbacks on the main thread. onCompleted and onError both
 * re-enable the button and close the dialog, onNext passes the reply to showResponse, and
 * onDestroy unsubscribes any request still pending.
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

public class LoginEmailActivity extends AppCompatActivity  {

    private ImageView mImageView;

    private ImageView mBgImageView;

    private String mLocationName;

    private String mImageUrl;

    private String mBgImageUrl;

    private String mLocationId;

    private Location mLocation;

    private EditText emailEditText;

    private Button mLoginButton;

    /**
     * Only an empty field is rejected; input of just spaces, such as "  ", has length 2 and is
     * sent as typed.
     */
    public void didClickLogin(View v) {

        String email =  emailEditText.getText().toString();
        if (email !=null && email.length()>0) {
           sendPost(email);
        }
    }

    /**
     * Builds a cancelable alert with err as its message; onError uses it for the generic failure
     * text.
     */
    public void showError(String err) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(err);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Holds the latest login request so onDestroy can cancel it; each sendPost replaces it.
     */
    private Subscription subscription;

    // Sends the email address to the login endpoint
    public void sendPost(String email) {

        // Disabling the button before the request starts stops a second tap from sending another
        // post while one is pending; the dialog also cannot be dismissed during that time.
        mLoginButton.setEnabled(false);
        final ProgressDialog progress;
        progress= new ProgressDialog(LoginEmailActivity.this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait while loading...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        subscription = ZenrivanClient.getInstance().
                postEmail(email). // high-level abstraction over
                // making the actual network call
                subscribeOn(Schedulers.io()). // specify to perform
                // the network call on an IO thread, managed by
                // RxJava
                observeOn(AndroidSchedulers.mainThread()). // Specify
                // to receive the result on the Android UI thread
                subscribe(new Subscriber<AuthObject>() {
                    @Override
                    public void onCompleted() {
                        // onNext runs before onCompleted, so even after showResponse has finished
                        // the activity, the button and dialog are restored here.
                        mLoginButton.setEnabled(true);
                        progress.dismiss();

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the stream without onCompleted, so this path must restore
                        // the button and dismiss the dialog itself before the alert.
                        mLoginButton.setEnabled(true);
                        progress.dismiss();
                        showError("Could not login, please try again.");

                    }

                    @Override
                    public void onNext(AuthObject resp) {
                        showResponse(resp);

                    }
                });

    }

    /**
     * A non-empty email in the reply counts as success; the email from the reply, not the typed
     * one, becomes the email extra that the verification screen reads in onCreate. A null or empty
     * email leaves this screen open with an alert so the user can try again.
     */
    public void showResponse(AuthObject resp) {

        Log.d("Email", "email:"+resp.email+", error:"+resp.error);
        if (resp.email!=null && !resp.email.isEmpty()) {
            Intent i = new Intent(LoginEmailActivity.this, LoginEmailVerificationActivity.class);
            i.putExtra("email", resp.email);
            // Finishing first means Back from the verification screen skips this one.
            finish();
            startActivity(i);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Could not login, please check your email address and try again.");
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email);

        Log.d("Zenrivan", "onCreate");

        getIntent().getExtras();

        setTitle("Login using email");

        emailEditText = (EditText)findViewById(R.id.emailEditText);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The button must be looked up here, because sendPost and its callbacks use it without a
        // null check.
        mLoginButton = (Button) findViewById(R.id.loginButton);

        getSupportActionBar().show();

        setTitle("Login using email");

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
