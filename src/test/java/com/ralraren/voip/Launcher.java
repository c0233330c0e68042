package com.ralraren.voip;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app: Robolectric creates VoipApp from the manifest and launches
 * SignInActivity; past the 1150 ms splash this prints the screen then in front. Not a test: it is
 * excluded from the default run and asserts nothing (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        Activity front = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Runs the clock past the 1150 ms splash so that its delayed start of the next screen has
        // fired.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        // This takes the intent off the queue; if it is null, SignInActivity stays the screen that
        // is printed.
        Intent next = shadowOf(front).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started " + next.getComponent().getShortClassName());
            // Robolectric does not launch started activities itself, so the next one is built from
            // its intent, extras included.
            front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(getMainLooper()).idle();
        }
        StringBuilder out = new StringBuilder("== " + front.getClass().getSimpleName() + " ==\n");
        print(front.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // A Button is also a TextView, so the brackets are what tell buttons from labels.
            out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
    }
}
