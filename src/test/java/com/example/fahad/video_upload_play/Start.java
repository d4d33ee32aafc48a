/*
 * Starts the app from its launcher entry and walks from screen to screen. A loop takes the next
 * activity the current screen started, builds it by class name, and makes it the current screen,
 * so the walk ends when a screen starts nothing. Each new screen gets settle before print, so
 * answers to its requests appear in the output. settle also runs after a login, so the screen that
 * login starts is reached.
 */
package com.example.fahad.video_upload_play;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host (mvn test -Dtest=Start): opens the launcher
 * activity, lets the splash's 700 ms pass, and prints each screen that opens with its visible
 * texts. Given -Demail= and -Dpass=, it logs in on the Login screen as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        print(screen);
        // Advancing the main clock 700 ms lets the splash's delayed work start the next activity.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Intent next;
        // Each pass follows one intent started by the current screen; further intents that screen
        // started are not visited.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            // The next class is read from the intent's component, so the walk relies on screens
            // starting activities by class.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            settle();
            print(screen);
            if (screen instanceof Login && System.getProperty("email") != null) {
                ((EditText) screen.findViewById(R.id.email)).setText(System.getProperty("email"));
                ((EditText) screen.findViewById(R.id.pass)).setText(System.getProperty("pass"));
                ((Login) screen).login(null);
                // Settling again lets the login request answer and start the next screen before
                // the loop asks for it.
                settle();
            }
        }
    }

    /** Lets the screen's requests come back. */
    static void settle() throws InterruptedException {
        // 100 rounds of 20 ms give background threads about two seconds of real time, and each
        // round runs whatever they posted to the main looper.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    static void print(View view) {
        // Returning here also skips every child, so a hidden layout hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead; a view with neither text nor hint prints
            // nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println("   " + shown);
            }
        }
        // Children are walked depth first in order, so texts print in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
