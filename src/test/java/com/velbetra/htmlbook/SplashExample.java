/*
 * Runs the splash screen under Robolectric and asserts nothing; it prints each state the screen
 * reports and the logo's alpha once three seconds of main-looper time have passed.
 */
package com.velbetra.htmlbook;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velbetra.htmlbook.view.page.SplashViewFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shows the library splash screen in a plain activity whose controller prints each state it is given. */
@RunWith(RobolectricTestRunner.class)
public class SplashExample {
    @Test
    public void showSplash() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SplashViewFragment splash = new SplashViewFragment();
        splash.setController(state -> System.out.println("controller state: " + state));
        // commitNow attaches the fragment at once to the already resumed activity, so its
        // onResume, and with it init, has run before the looper moves.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, splash).commitNow();

        // Runs everything posted on the main looper that falls due within three seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("logo alpha after the fade: "
                + host.findViewById(com.velbetra.medicalaid.R.id.logoImageView).getAlpha());
    }
}
