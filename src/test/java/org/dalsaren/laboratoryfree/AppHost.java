/*
 * Starts SplashActivity under Robolectric and runs three seconds of simulated main-looper time. It
 * then prints every visible text on the splash screen, and on the latest dialog if that dialog is
 * still showing.
 */
package org.dalsaren.laboratoryfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.dalsaren.laboratoryfree.activity.SplashActivity;
import org.dalsaren.laboratoryfree.backend.BackendServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test: surefire does not pick it up): starts LaboratoryApp and
 * SplashActivity in their host, Robolectric, with the backend stand-in on this machine, lets the
 * splash run for a few seconds and prints what its screen and any dialog show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        System.out.println("backend stand-in at " + BackendServer.get().address());
        // setup() takes the activity through create, start and resume before the clock is
        // advanced.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor advances the paused main looper's clock, running tasks posted with delays of up
        // to three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("screen " + splash.getClass().getSimpleName() + ":");
        print(splash.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A view that is invisible or gone hides its whole subtree, so none of its children is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as Button are printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
