/*
 * Robolectric tests of sign-in through email, code verification, account editing and log-out, each
 * driving real activities against the API server reached through ZenrivanClient. Each test walks
 * the screens with AppTestBase helpers (launch, click, next, waitFor) and checks the
 * PMSUserManager that holds the signed-in user across screens. Answers arrive asynchronously, so
 * steps after a click wait for a started activity, an enabled button or a dismissed dialog before
 * asserting. ApiStub makes a new account's login from the part of the address before the @, and
 * several assertions depend on that.
 */
package com.zenrivan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivan.android.config.constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class SignInTest extends AppTestBase {

    /**
     * Looks up the user manager for the Robolectric application on every call, so each assertion
     * reads the user as it stands at that point.
     */
    private static PMSUserManager users() {
        return PMSUserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Converts the text to a plain String, dropping any spans, so it can be compared with equals.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInFromTheMainScreenSavesTheProfileAndLogsOut() throws Exception {
        MainTabsActivity main = launch();
        // A fresh app starts with the guest user, which does not count as logged in.
        assertEquals("guest", users().getUser().id);
        assertFalse(users().isLoggedIn());

        click(main, "Account");
        LoginActivity login = next(main, LoginActivity.class);
        click(login, "Login with email");
        // The chooser is finished as soon as email login is picked, before any request is sent.
        assertTrue(login.isFinishing());

        final LoginEmailActivity email = next(login, LoginEmailActivity.class);
        type(email, R.id.emailEditText, "ada@example.com");
        email.findViewById(R.id.loginButton).performClick();
        // The verification screen is started only once the server's answer to the address arrives,
        // so the test waits for that start.
        waitFor(() -> shadowOf(email).peekNextStartedActivity() != null);
        final LoginEmailVerificationActivity verify = next(email, LoginEmailVerificationActivity.class);

        // The server keeps the last code made for each address, so reading it back gives the code
        // the user would find in the mail.
        type(verify, R.id.codeEditText, stub.codeFor("ada@example.com"));
        verify.findViewById(R.id.verifyButton).performClick();
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        // Verification signs the user in before the account screen opens, and the login is the
        // part of the address before the @.
        assertTrue(users().isLoggedIn());
        assertEquals("ada", users().getUser().login);

        final AccountActivity account = next(verify, AccountActivity.class);
        // The account screen loads the user behind a progress dialog, and the fields hold the
        // server's data only once that dialog is gone.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ada", text(account, R.id.loginEditText));
        type(account, R.id.loginEditText, "countess");
        type(account, R.id.realnameEditText, "Ada Lovelace");
        // The screen finishes only after the server accepts the save, and the manager then holds
        // the new values.
        account.findViewById(R.id.saveButton).performClick();
        waitFor(account::isFinishing);
        assertEquals("countess", users().getUser().login);
        assertEquals("Ada Lovelace", users().getUser().realname);

        // With a user logged in, Account opens the account screen directly instead of the login
        // chooser.
        click(main, "Account");
        AccountActivity again = next(main, AccountActivity.class);
        // Runs the work this screen posted to the main looper while starting, before its menu item
        // is used.
        shadowOf(again.getMainLooper()).idle();
        Toolbar toolbar = again.findViewById(R.id.toolbar);
        again.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.logOut));
        // Log-out asks for confirmation, and the screen finishes only after the dialog is
        // confirmed.
        confirmDialog();
        waitFor(again::isFinishing);
        assertFalse(users().isLoggedIn());
        // Once the user is logged out, Login opens the login chooser again.
        click(main, "Login");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountLoadsTheUserFromTheServerAndLoginIsSkippedWhenSignedIn() throws Exception {
        User user = signIn("grace@example.com");
        // The server accepts this POST only with the Bearer prefix and a token it issued at
        // verification; blocking on single() makes sure the real name is stored before the app
        // starts.
        ZenrivanClient.getInstance().postAccount("grace", "Grace Hopper", "Bearer " + user.accessToken).toBlocking().single();
        MainTabsActivity main = launch();
        click(main, "Login");
        // While a user is signed in, Login starts no screen at all.
        assertNull(shadowOf(main).getNextStartedActivity());

        click(main, "Account");
        final AccountActivity account = next(main, AccountActivity.class);
        // The stored user was saved before the real name was posted, so the field can only get it
        // from the server, and the next assertion shows the screen writes it back to the manager.
        waitFor(() -> text(account, R.id.realnameEditText).equals("Grace Hopper"));
        assertEquals("Grace Hopper", users().getUser().realname);
    }

    @Test
    public void loginScreenLinksOpenTermsPrivacyAndTheLibrary() throws Exception {
        MainTabsActivity main = launch();
        click(main, "Login");
        LoginActivity login = next(main, LoginActivity.class);
        TextView terms = login.findViewById(R.id.termstext);
        // The spans come in the order terms, then privacy, matching the pages array, and the loop
        // needs at least two of them.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        String[] pages = {"https://musicapp-blog.example/terms/", "https://musicapp-blog.example/privacy/"};
        for (int i = 0; i < 2; i++) {
            // Each span's link resolves to LoginActivity itself, so the app receives it through
            // onNewIntent, which then opens the page with ACTION_VIEW.
            links[i].onClick(terms);
            Intent link = shadowOf(login).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            login.onNewIntent(link);
            Intent page = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }

        // Clicking Terms opens AddActivity rather than a page, and only the presence of
        // location_id is checked, not its value.
        click(login, "Terms");
        Intent library = shadowOf(login).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), library.getComponent().getClassName());
        assertTrue(library.hasExtra("location_id"));
    }

    @Test
    public void emailScreenSendsNothingEmptyAndSaysWhatWentWrong() throws Exception {
        LoginActivity login = launchLogin();
        click(login, "Login with email");
        final LoginEmailActivity email = next(login, LoginEmailActivity.class);
        final Button button = email.findViewById(R.id.loginButton);
        button.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        type(email, R.id.emailEditText, "not an address");
        button.performClick();
        // The button stays disabled while the request is out and is enabled again when the answer
        // comes, which marks when the error dialog has been shown.
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        assertEquals("Could not login, please check your email address and try again.", dialogMessage());
        // No progress dialog may still be showing after a failed request.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertNull(shadowOf(email).getNextStartedActivity());

        // Nothing normally listens on loopback port 1, so the connection fails and the screen
        // shows its generic message instead of the address-specific one.
        String server = constants.API_BASE_URL;
        try {
            constants.API_BASE_URL = "http://127.0.0.1:1/v1/";
            // Clearing the static instance here and again in finally, after the URL is restored,
            // means no client built while the base URL pointed at port 1 is left in that field for
            // later tests.
            setStatic(ZenrivanClient.class, "instance", null);
            type(email, R.id.emailEditText, "down@example.com");
            button.performClick();
            waitFor(button::isEnabled);
            assertEquals("Could not login, please try again.", dialogMessage());
        } finally {
            constants.API_BASE_URL = server;
            setStatic(ZenrivanClient.class, "instance", null);
        }
    }

    @Test
    public void verificationRefusesAWrongCodeAndSendsNothingEmpty() throws Exception {
        // A code is requested directly through the client, and the screen is started with that
        // address as its email extra, without going through the email screen.
        ZenrivanClient.getInstance().postEmail("linus@example.com").toBlocking().single();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginEmailVerificationActivity.class).putExtra("email", "linus@example.com");
        final LoginEmailVerificationActivity verify = Robolectric.buildActivity(LoginEmailVerificationActivity.class, intent).setup().get();
        final Button button = verify.findViewById(R.id.verifyButton);
        button.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // Any code other than the stored one is refused, and the user stays signed out.
        type(verify, R.id.codeEditText, "wrong");
        button.performClick();
        waitFor(button::isEnabled);
        assertEquals("Could not verify, please check your verification code and try again.", dialogMessage());
        assertFalse(users().isLoggedIn());
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void accountSendsNothingEmptyAndSaysWhenTheSaveIsRefused() throws Exception {
        // The first sign-in creates an account whose login is taken, so the second user's later
        // attempt to use that login collides with it.
        signIn("taken@example.com");
        signIn("kay@example.com");
        MainTabsActivity main = launch();
        click(main, "Account");
        final AccountActivity account = next(main, AccountActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        final Button save = account.findViewById(R.id.saveButton);

        // An empty real name is caught before any request, which is why the button stays enabled.
        type(account, R.id.realnameEditText, "");
        save.performClick();
        assertTrue(save.isEnabled());

        type(account, R.id.loginEditText, "taken");
        type(account, R.id.realnameEditText, "Kay");
        // The server compares the login case-insensitively with every other account and refuses
        // the save; the screen stays open and the manager keeps the old login.
        save.performClick();
        waitFor(save::isEnabled);
        assertEquals("Could not save, please check all the fields and try again.", dialogMessage());
        assertFalse(account.isFinishing());
        assertEquals("kay", users().getUser().login);
    }

    @Test
    public void aScreenLeftWhileItsRequestIsPendingShowsNothingWhenTheAnswerComes() throws Exception {
        // Each case starts a request whose answer would show an error dialog, then destroys the
        // screen before that answer arrives.
        leaveWhilePending(() -> {
            ActivityController<LoginEmailActivity> email = Robolectric.buildActivity(LoginEmailActivity.class).setup();
            type(email.get(), R.id.emailEditText, "not an address");
            email.get().findViewById(R.id.loginButton).performClick();
            return email;
        });
        leaveWhilePending(() -> {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginEmailVerificationActivity.class).putExtra("email", "linus@example.com");
            ActivityController<LoginEmailVerificationActivity> verify = Robolectric.buildActivity(LoginEmailVerificationActivity.class, intent).setup();
            type(verify.get(), R.id.codeEditText, "wrong");
            verify.get().findViewById(R.id.verifyButton).performClick();
            return verify;
        });
        // The server refuses a guest's account.
        leaveWhilePending(() -> Robolectric.buildActivity(AccountActivity.class).setup());
    }

    /** The server holds the screen's request until the screen is left: its answer then shows no dialog. */
    private static void leaveWhilePending(Callable<ActivityController<?>> request) throws Exception {
        int dialogs;
        // ApiStub's email, verify and me handlers are synchronized methods, so while this thread
        // holds the server object's monitor their answers cannot be sent.
        synchronized (stub) {
            ActivityController<?> screen = request.call();
            // Counting inside the lock records what was shown before any answer, such as a
            // progress dialog.
            dialogs = ShadowDialog.getShownDialogs().size();
            screen.pause().stop().destroy();
        }
        // Once the lock is released the held answer goes out; the pause gives it time to arrive,
        // and idling runs any callbacks it posted to the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Reaches LoginActivity only while no user is logged in, because otherwise Login starts
     * nothing.
     */
    private static LoginActivity launchLogin() {
        MainTabsActivity main = launch();
        click(main, "Login");
        return next(main, LoginActivity.class);
    }
}
