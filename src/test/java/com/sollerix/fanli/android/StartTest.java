/*
 * Checks the splash hand-off. After 1400 ms of main-looper time the welcome screen has started
 * nothing. By 1600 ms it has started MainActivity and is finishing. The started intent then builds
 * MainActivity, where ll_save is selected and ll_earn is not, so the home tab is the default.
 */
package com.sollerix.fanli.android;

import android.content.Intent;
import android.os.Looper;

import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void splashHandsOverToMainWithHomeTabSelected() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The two idles bracket the splash delay: it ends after 1400 ms and no later than 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Uses the intent the splash actually started, so any extras it carries reach
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.ll_save).isSelected());
        assertTrue(!main.findViewById(R.id.ll_earn).isSelected());
    }
}
