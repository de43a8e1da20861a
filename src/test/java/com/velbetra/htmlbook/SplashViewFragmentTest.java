/*
 * Checks the splash timing. The logo fades out, and the controller gets CONTENT exactly once.
 * Coming back to the front restarts the fade at full alpha without sending a second CONTENT.
 */
package com.velbetra.htmlbook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.velbetra.htmlbook.view.page.SplashViewFragment;
import com.velbetra.htmlbook.viewstate.ViewStateEnum;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SplashViewFragmentTest {

    /**
     * Advances the main looper in 10 ms slices, so step(1750) is 175 slices, and whatever falls
     * due in each slice runs before time moves on.
     */
    private void step(int millis) {
        for (int i = 0; i < millis; i += 10) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void fadesTheLogoThenSetsContentOnce() {
        // With the Choreographer paused, animation frames only come as step() advances the looper,
        // so the fade can be caught part-way.
        ShadowChoreographer.setPaused(true);
        List<ViewStateEnum> states = new ArrayList<>();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        SplashViewFragment splash = new SplashViewFragment();
        splash.setController(states::add);
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, splash).commitNow();
        View logo = host.get().findViewById(com.velbetra.medicalaid.R.id.logoImageView);

        // At 1750 ms the logo is mid-fade and no state has been set; 1500 ms later, at 3250 ms, it
        // is fully transparent and CONTENT has been sent once.
        step(1750);
        assertTrue(logo.getAlpha() > 0f && logo.getAlpha() < 1f);
        assertEquals(List.of(), states);
        step(1500);
        assertEquals(0f, logo.getAlpha(), 0f);
        assertEquals(List.of(ViewStateEnum.CONTENT), states);

        // pause().resume() calls onResume again, so init runs again. Alpha is back to 1, and three
        // more seconds must not add a second CONTENT.
        host.pause().resume();
        assertEquals(1f, logo.getAlpha(), 0f);
        step(3000);
        assertEquals(List.of(ViewStateEnum.CONTENT), states);
    }
}
