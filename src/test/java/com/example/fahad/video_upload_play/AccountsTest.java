/*
 * Drives the account screens (Splash, Login, SignUp, ForgotPass and Feedback) through their
 * buttons in Robolectric, then checks the toasts, the next started activity, the stored login
 * flags and the API server's own answers. Each test builds its activity, fills EditTexts by id
 * with fill, clicks, and then either reads the toast at once with assertToastOnClick for refusals
 * checked on the screen, or loops the main looper with waitForToast or waitFor until a network
 * callback lands. Tests that need an existing account call signedIn, and tests that need a
 * logged-out start clear StorageUtils afterwards. The password checks record the size of
 * StandIns.api.addresses before an action so that only the requests sent after it are inspected.
 */
package com.example.fahad.video_upload_play;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {

    @Test
    public void splashOpensLoginWhenLoggedOutAndMainWhenLoggedIn() throws Exception {
        // The splash delay is measured from this moment. If setup() takes 5 ms, the next idle runs
        // 694 ms, so the clock stops 1 ms short of 700.
        long created = SystemClock.uptimeMillis(); // setup() itself moves the clock on a little
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowLooper.idleMainLooper(created + 699 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        // At 699 ms nothing has started yet; the single extra millisecond below must start Login,
        // which pins the delay at exactly 700 ms.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        next(splash, Login.class);
        assertTrue(splash.isFinishing());

        // With a stored login, the same 700 ms wait must lead to MainActivity instead.
        signedIn("Ann", "Lee");
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signUpFromLoginCreatesTheAccountOnce() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        String email = newEmail();
        // Records how many request addresses the server has seen, so assertNoPasswordIn only
        // checks the requests sent by this sign-up.
        int sent = StandIns.api.addresses.size();
        SignUp signUp = signUp(login, email);
        waitForToast("Registered successfully");
        assertNoPasswordIn(sent);
        assertTrue(signUp.isFinishing());
        // A direct login with the same password proves that the server really holds the new
        // account.
        assertEquals("true", api("/360_login.php", "email", email, "pass", "secret").get("status").getAsString());

        // A second sign-up with the same email must be refused, and that SignUp stays open.
        signUp = signUp(login, email);
        waitForToast("Email already registered");
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signUpRefusesEmptyFieldsBadEmailAndNoConnection() throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        // A password of a single space is refused like an empty field.
        fill(signUp, R.id.first_name, "Ann", R.id.last_name, "Lee", R.id.email, "ann@example.com", R.id.pass, " ");
        assertToastOnClick(signUp, R.id.signup, "All field must be filled");
        fill(signUp, R.id.pass, "secret", R.id.first_name, "");
        assertToastOnClick(signUp, R.id.signup, "All field must be filled");
        fill(signUp, R.id.first_name, "Ann", R.id.email, "ann.example.com");
        assertToastOnClick(signUp, R.id.signup, "Invalid Email");
        assertFalse(signUp.isFinishing());

        String api = SignUp.API;
        // Points the app's static API base at port 1 on the loopback address so the request fails.
        // The finally block restores it, because later tests share this static.
        SignUp.API = "http://127.0.0.1:1";
        try {
            fill(signUp, R.id.email, newEmail());
            signUp.findViewById(R.id.signup).performClick();
            waitForToast("Error in Connecion");
            assertFalse(signUp.isFinishing());
        } finally {
            SignUp.API = api;
        }
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() throws Exception {
        String email = signedIn("Ann", "Lee");
        // The account exists on the server, but the app's stored login is wiped, so Login starts
        // logged out.
        StorageUtils.makeInstance(RuntimeEnvironment.getApplication()).clear();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        int sent = StandIns.api.addresses.size();
        logIn(login, email, "secret");
        // The login answer comes on a callback, so the test loops until an activity has started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertNoPasswordIn(sent);
        assertTrue(login.getBoolean("logged_in"));
        assertTrue(login.getBoolean("signeduser"));
        assertEquals("Ann Lee", login.getString("username"));
        // The stored pair is a live session of the stand-in.
        assertEquals("true", api("/getbookmark.php", "user_id", login.getString("user_id"),
                "session_id", login.getString("session_id"), "device_type", "android")
                .get("session_status").getAsString());
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsBadEmailAndWrongPassword() throws Exception {
        String email = signedIn("Ann", "Lee");
        StorageUtils.makeInstance(RuntimeEnvironment.getApplication()).clear();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        fill(login, R.id.email, "", R.id.pass, "secret");
        assertToastOnClick(login, R.id.login, "All field must be filled");
        fill(login, R.id.email, email, R.id.pass, "");
        assertToastOnClick(login, R.id.login, "All field must be filled");
        fill(login, R.id.email, "ann@", R.id.pass, "secret");
        assertToastOnClick(login, R.id.login, "Invalid Email");

        // The format checks pass here, so the refusal can only come from the server.
        logIn(login, email, "wrong");
        waitForToast("Invalid email or password");
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.getBoolean("logged_in"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPassFromLoginChangesThePassword() throws Exception {
        String email = signedIn("Ann", "Lee");
        StorageUtils.makeInstance(RuntimeEnvironment.getApplication()).clear();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.forgotpass).performClick();
        ForgotPass forgot = next(login, ForgotPass.class);
        fill(forgot, R.id.email, email, R.id.pass, "secret", R.id.pass2, "newpass", R.id.pass3, "newpass");
        int sent = StandIns.api.addresses.size();
        forgot.findViewById(R.id.submit).performClick();
        waitForToast("Password changed");
        assertNoPasswordIn(sent);
        assertTrue(forgot.isFinishing());

        // Reuses the first Login screen: after the change the old password is refused and the new
        // one opens MainActivity.
        logIn(login, email, "secret");
        waitForToast("Invalid email or password");
        logIn(login, email, "newpass");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
    }

    @Test
    public void forgotPassRefusesMismatchEmptyFieldsBadEmailAndWrongOldPassword() throws Exception {
        String email = signedIn("Ann", "Lee");
        ForgotPass forgot = Robolectric.buildActivity(ForgotPass.class).setup().get();
        // All fields are filled but the confirmation differs by one letter, so the mismatch is
        // reported first.
        fill(forgot, R.id.email, email, R.id.pass, "secret", R.id.pass2, "newpass", R.id.pass3, "newpas");
        assertToastOnClick(forgot, R.id.submit, "Password Mismatch");
        fill(forgot, R.id.pass3, "newpass", R.id.pass, "");
        assertToastOnClick(forgot, R.id.submit, "All field must be filled");
        fill(forgot, R.id.pass, "secret", R.id.email, "ann");
        assertToastOnClick(forgot, R.id.submit, "Invalid Email");

        fill(forgot, R.id.email, email, R.id.pass, "wrong");
        forgot.findViewById(R.id.submit).performClick();
        waitForToast("Invalid email or password");
        assertFalse(forgot.isFinishing());
        // A failed change leaves the old password working.
        assertEquals("true", api("/360_login.php", "email", email, "pass", "secret").get("status").getAsString());
    }

    @Test
    public void feedbackFromTheMenuIsStoredForTheUser() throws Exception {
        String email = signedIn("Ann", "Lee");
        Feedback feedback = openFeedback();
        ((Spinner) feedback.findViewById(R.id.sp)).setSelection(2);
        fill(feedback, R.id.feedback_etext, "Playback stutters");
        feedback.findViewById(R.id.submit).performClick();
        waitForToast("Your feedback submitted");
        assertTrue(feedback.isFinishing());
        // The stored text is checked only when a server object exists to ask.
        if (StandIns.api != null) {
            assertEquals(Collections.singletonList("Playback stutters"), StandIns.api.feedbackOf(email));
        }
    }

    @Test
    public void feedbackRefusesEmptyTextOrNoTypeAndEndsAnExpiredSession() throws Exception {
        signedIn("Ann", "Lee");
        Feedback feedback = openFeedback();
        Spinner type = (Spinner) feedback.findViewById(R.id.sp);
        type.setSelection(1);
        // A text of only spaces counts as empty.
        fill(feedback, R.id.feedback_etext, "  ");
        assertToastOnClick(feedback, R.id.submit, "All field must be filled");
        type.setSelection(0);
        fill(feedback, R.id.feedback_etext, "Nice app");
        assertToastOnClick(feedback, R.id.submit, "All field must be filled");
        assertFalse(feedback.isFinishing());

        type.setSelection(1);
        // Swaps in a session id the server did not issue, so the submit is answered as an expired
        // session. The app then clears the login and opens Login.
        feedback.writeString("session_id", "ended");
        feedback.findViewById(R.id.submit).performClick();
        waitForToast(Login.expired_msg);
        next(feedback, Login.class);
        assertTrue(feedback.isFinishing());
        assertFalse(feedback.getBoolean("logged_in"));
        assertEquals("", feedback.getString("user_id"));
    }

    /**
     * Menu item 2 of MainActivity opens Feedback.
     */
    private static Feedback openFeedback() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(2);
        return next(main, Feedback.class);
    }

    /**
     * Goes through Login's sign-up button, so SignUp is the activity started by Login. It returns
     * right after the click without waiting for the answer.
     */
    private static SignUp signUp(Login login, String email) {
        login.findViewById(R.id.signup).performClick();
        SignUp signUp = next(login, SignUp.class);
        fill(signUp, R.id.first_name, "Ann", R.id.last_name, "Lee", R.id.email, email, R.id.pass, "secret");
        signUp.findViewById(R.id.signup).performClick();
        return signUp;
    }

    private static void logIn(Login login, String email, String pass) {
        fill(login, R.id.email, email, R.id.pass, pass);
        login.findViewById(R.id.login).performClick();
    }

    /** Sets the texts of the EditTexts given as id, text pairs. */
    private static void fill(Activity screen, Object... idsAndTexts) {
        // The arguments alternate between an Integer id and a String text; an odd count fails on
        // the missing text.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** A refusal on the screen: the toast shows at once and no other screen opens. */
    private static void assertToastOnClick(Activity screen, int button, String toast) {
        // Clears earlier toasts so the latest one must come from this click, shown before any
        // looping.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    /** The addresses the app sent since then carry no password: it goes in the posted form. */
    private static void assertNoPasswordIn(int sent) {
        for (String address : StandIns.api.addresses.subList(sent, StandIns.api.addresses.size())) {
            // Fails on any address with "pass=" or "password=" in it, for example
            // "...?email=a&pass=x", so the password must travel in the request body.
            assertFalse(address, address.matches(".*pass(word)?=.*"));
        }
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String newEmail() {
        // The first 8 characters of a random UUID make the email unique among the accounts that
        // earlier tests left on the server.
        return UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }
}
