package com.example.fahad.video_upload_play;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {

    @Test
    public void splashOpensLoginWhenLoggedOut() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        next(splash, Login.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() throws Exception {
        final String email = signedIn("Ann", "Lee");
        StorageUtils.makeInstance(org.robolectric.RuntimeEnvironment.getApplication()).clear();
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        login.login(null);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.getBoolean("logged_in"));
        assertEquals("Ann Lee", login.getString("username"));
        MainActivity main = next(login, MainActivity.class);
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
    }
}
