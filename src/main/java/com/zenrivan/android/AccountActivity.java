/*
 * Lets the signed-in user view and edit their login and real name on the server. onCreate fills
 * the two fields from the locally stored user, then getMe(false) refreshes them from the server.
 * Save runs through didClickSave, sendPost and showResponse, and a successful save calls
 * getMe(true), which stores the fresh user and closes the screen. Every request sends the stored
 * access token as a Bearer header, and the shared subscription field holds whichever request
 * started last. The log-out menu item clears the stored user after the user confirms.
 */
package com.zenrivan.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountActivity extends AppCompatActivity {

    private static final String TAG = "AccountActivity";
    private  String mLocationId;
    private ImageView mImageView;
    private String mImageUrl;
    private ImageView mBgImageView;
    private String mBgImageUrl;
    private EditText loginEditText;
    private EditText realnameEditText;
    private Button mSaveButton;
    private Location mLocation;
    private String mLocationName;
    /**
     * Holds the most recent request; sendPost and getMe each overwrite it, and onDestroy
     * unsubscribes whatever it holds at that point.
     */
    private Subscription subscription;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_account, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.logOut) {
            // Log-out asks for confirmation first; returning true below marks the item as handled,
            // and any other item falls through to the superclass.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Are you use you want to log out?")
                    .setTitle("Log out");

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    PMSUserManager pmsUserManager = PMSUserManager.getInstance(getApplicationContext());
                    // Clearing the stored user and then finishing closes this screen; cancelling
                    // only dismisses the dialog and leaves the user signed in.
                    pmsUserManager.clearUser();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });


            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends nothing when either field is empty, and shows no message; for example, a blank real
     * name returns before any request starts.
     */
    public void didClickSave(View view) {
        String login = loginEditText.getText().toString();
        if (login==null || login.isEmpty()) {
            return;
        }
        String realname = realnameEditText.getText().toString();
        if (realname==null || realname.isEmpty()) {
            return;
        }

        sendPost(login, realname);

    }



    /**
     * Shows msg in a dialog with no buttons; because it is cancelable, the user closes it with
     * back or a touch outside.
     */
    public void showError(String msg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(true);

        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();

    }


    public void sendPost(String login, String realname) {

        // Save stays disabled while the request is in flight, so repeated taps cannot start a
        // second post; both onCompleted and onError enable it again. The user cannot cancel the
        // progress dialog, so only those callbacks remove it.
        this.mSaveButton.setEnabled(false);
        final ProgressDialog progress = new ProgressDialog(AccountActivity.this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait while loading...");
        progress.setCancelable(false);
        progress.show();

        ZenrivanClient zenrivanClient = ZenrivanClient.getInstance();
        PMSUserManager pmsUserManager = PMSUserManager.getInstance(getApplicationContext());

        // The network call runs on the IO scheduler and its callbacks arrive on the main thread,
        // where they can touch the views and show dialogs. The token is read from the stored user,
        // so a user must already be stored when Save is used.
        this.subscription = zenrivanClient.postAccount(login, realname, "Bearer " + pmsUserManager.getUser().accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseObject>() {
                    @Override
                    public void onCompleted() {
                        mSaveButton.setEnabled(true);
                        progress.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mSaveButton.setEnabled(true);
                        progress.dismiss();
                        showError("Could not save, please try again.");
                    }

                    @Override
                    public void onNext(ResponseObject response) {
                        // onNext arrives before onCompleted, so a successful save can start getMe
                        // and show its progress dialog while this one is still on screen.
                        showResponse(response);
                    }
                });

    }


    /**
     * The server's success flag decides the outcome: true re-fetches the user with getMe(true),
     * which also closes the screen; false keeps the screen open with a dialog asking the user to
     * check the fields.
     */
    public void showResponse(ResponseObject responseObject) {

        Log.d("Account", "success:" + responseObject.success + ", response:" + responseObject.response);
        if (responseObject.success) {
            getMe(true);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage("Could not save, please check all the fields and try again.");
            alertDialogBuilder.setCancelable(true);

            AlertDialog dialog = alertDialogBuilder.create();

            dialog.show();
        }

    }




    /**
     * Loads the current user from the server and copies it into the fields and the local store;
     * shouldFinish true (after a save) closes the screen once the user is stored, and false (on
     * open) keeps it.
     */
    private void getMe(Boolean shouldFinish) {
        final ProgressDialog progress = new ProgressDialog(AccountActivity.this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait while loading...");
        progress.setCancelable(false);
        progress.show();

        ZenrivanClient zenrivanClient = ZenrivanClient.getInstance();
        PMSUserManager pmsUserManager = PMSUserManager.getInstance(getApplicationContext());
        this.subscription = zenrivanClient.getMe("Bearer " + pmsUserManager.getUser().accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseObject>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "In onCompleted()");

                        progress.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.d(TAG, "In onError()");

                        progress.dismiss();
                        showError("Could not update, please try again.");
                    }

                    @Override
                    public void onNext(ResponseObject responseObject) {
                        Log.d(TAG, "In onNext()");
                        // A missing response or user shows an error and leaves both the fields and
                        // the stored user unchanged.
                        if (responseObject == null || responseObject.getUser() == null) {
                            showError("Could not load details, please try again.");
                            return;
                        }
                        User user = responseObject.getUser();
                        Log.d(TAG, "user  id:" + user.id);
                        Log.d(TAG, "user  login:" + user.login);
                        Log.d(TAG, "user  realname:" + user.realname);

                        // An id that is null, empty or the literal guest counts as a failed load,
                        // so such a user is never stored.
                        if (user.id == null || "guest".equals(user.id) || user.id.isEmpty()) {
                            showError("Could not load, please try again.");
                            return;
                        }

                        PMSUserManager pmsUserManager = PMSUserManager.getInstance(getApplicationContext());
                        // The fetched user is given the stored access token before it is saved, so
                        // the stored record keeps the token that later requests send.
                        user.accessToken = pmsUserManager.getUser().accessToken;
                        loginEditText.setText(user.login);
                        realnameEditText.setText(user.realname);
                        pmsUserManager.saveCurrentUser(user);
                        if (shouldFinish) {
                            finish();
                        }
                    }
                });
            }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, and setSupportActionBar must
        // run before getSupportActionBar so that the toolbar serves as the action bar.
        setContentView(R.layout.activity_account);
        Log.d("Zenrivan", "onCreate");
        getIntent().getExtras();

        PMSUserManager pmsUserManager = PMSUserManager.getInstance(getApplicationContext());
        User user = pmsUserManager.getUser();

        loginEditText = (EditText) findViewById(R.id.loginEditText);
        realnameEditText = (EditText) findViewById(R.id.realnameEditText);

        // The fields show the stored values at once; getMe(false) below replaces them when the
        // server answers.
        loginEditText.setText(user.login);
        realnameEditText.setText(user.realname);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        this.mSaveButton = (Button) findViewById(R.id.saveButton);

        ActionBar actionBar;
        actionBar = getSupportActionBar();
        actionBar.show();
        setTitle("Complete your profile");


        getMe(false);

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
