package com.example.fahad.video_upload_play;

import android.app.Activity;
import android.content.Intent;

import com.example.fahad.video_upload_play.fragment.UploadVideoFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.StandIns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the tests: the stand-in servers up, the app's process-wide state fresh, and
 * ways to wait for callbacks and follow started screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() throws Exception {
        StandIns.ensureStarted();
        // The app keeps its preferences and flags in statics that outlive one test's application.
        for (String name : new String[]{"myPref", "storage"}) {
            Field f = StorageUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        StringUTIL.isvideoAlreayUploading = false;
        StringUTIL.isFilterChanged = false;
        UploadVideoFragment.isVideoUploadedtoSendVID = false;
        UploadVideoFragment.video_id = null;
    }

    /** Loops the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The next screen the activity started, built and resumed as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null
                && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A GET to the API stand-in, answered as JSON. */
    public static JsonObject api(String path, String... query) throws Exception {
        StringBuilder url = new StringBuilder(SignUp.API + path + "?");
        for (int i = 0; i < query.length; i += 2) {
            url.append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], "UTF-8")).append('&');
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new JsonParser().parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Signs up a new user at the API and stores its login as Login does; gives its email. */
    public static String signedIn(String first, String last) throws Exception {
        String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        api("/360_signup.php", "first_name", first, "last_name", last, "email", email, "pass", "secret",
                "device_type", "android");
        JsonObject user = api("/360_login.php", "email", email, "pass", "secret")
                .getAsJsonArray("user").get(0).getAsJsonObject();
        StorageUtils storage = StorageUtils.makeInstance(RuntimeEnvironment.getApplication());
        storage.putBoolean("logged_in", true);
        storage.putBoolean("signeduser", true);
        storage.putString("user_id", user.get("user_id").getAsString());
        storage.putString("session_id", user.get("session").getAsString());
        storage.putString("username", first + " " + last);
        return email;
    }
}
