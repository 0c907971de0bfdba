package com.zenrivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.zenrivan.android.config.constants;
import com.zenrivan.stubs.ApiStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the host's part: the API stand-in on loopback, the process start that Android would make,
 * and moving from one screen to the next that the app started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiStub stub;

    @Before
    public void startProcess() throws Exception {
        if (stub == null) {
            stub = ApiStub.start(0);
            constants.API_BASE_URL = stub.baseUrl();
        }
        // Android creates the manifest's content providers when the process starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Each test is a new process: no singleton may keep the previous test's application.
        setStatic(PMSUserManager.class, "instance", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The intent that the launcher starts the app with. */
    protected static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenrivan.android");
    }

    /** Starts the app as the launcher does. */
    protected static MainTabsActivity launch() {
        return launch(launcherIntent());
    }

    protected static MainTabsActivity launch(Intent intent) {
        assertEquals(MainTabsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainTabsActivity.class, intent).setup().get();
    }

    /** Opens the screen that the activity started last, which must be of the type given. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, as answers come back from the stand-in. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The rows of the location list, bound as the list binds them. */
    protected static List<MyLocationRecyclerViewAdapter.ViewHolder> rows(Activity activity) {
        // The fragment tag gives its id to the fragment's view, the list itself.
        RecyclerView list = activity.findViewById(R.id.location_list);
        MyLocationRecyclerViewAdapter adapter = (MyLocationRecyclerViewAdapter) list.getAdapter();
        List<MyLocationRecyclerViewAdapter.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MyLocationRecyclerViewAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    protected static List<String> rowNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (MyLocationRecyclerViewAdapter.ViewHolder row : rows(activity)) {
            names.add(row.mContentView.getText().toString());
        }
        return names;
    }

    /** Taps the button with this text, as a user does. */
    protected static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        fail("no button " + text);
    }

    /** Taps the positive button of the dialog shown last. */
    protected static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Signs in through the API as the verification screen does, and keeps the user. */
    protected static User signIn(String email) {
        ZenrivanClient client = ZenrivanClient.getInstance();
        client.postEmail(email).toBlocking().single();
        AuthObject auth = client.postEmailVerify(email, stub.codeFor(email)).toBlocking().single();
        User user = new User();
        user.id = auth.user.id;
        user.login = auth.user.login;
        user.accessToken = auth.accessToken;
        PMSUserManager.getInstance(RuntimeEnvironment.getApplication()).saveCurrentUser(user);
        return user;
    }
}
