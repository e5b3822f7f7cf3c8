/*
 * Works as a launcher that JUnit runs. It starts StubServer, points the app at it, builds the
 * splash, and moves the looper clock forward until the splash starts its next screen. It then
 * builds that screen from the started intent and pumps the looper in real time so network replies
 * get handled. Finally it prints the visible texts and renders the window. The server is stopped
 * in finally whether or not any of these steps fails.
 */
package com.sollerix.fanli.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollerix.fanli.android.activity.WelcomeActivity;
import com.sollerix.fanli.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: WelcomeActivity, then the screen its splash hands over
 * to, with the backend stand-in running on this machine. Prints the texts on screen and writes a
 * PNG of it to target/screen.png. Run: mvn test -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // A port of 0 lets the operating system pick a free one. Passing -Dport=N fixes the port
        // instead.
        StubServer server = StubServer.start(Integer.getInteger("port", 0));
        System.setProperty("fanli.api.host", server.baseUrl());
        try {
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            // idleFor moves Robolectric's clock 1500 ms forward and runs every delayed post that
            // falls due, which includes the splash's hand-over.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // The class is loaded by the name in the started intent, and asSubclass throws if it
            // is not an Activity. Passing next keeps the splash's extras.
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // 100 rounds of 30 ms give background replies about 3 s of real time. The looper is
            // idled each round so results posted from other threads get handled.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            View root = main.getWindow().getDecorView();
            System.out.println("Screen: " + main.getClass().getSimpleName());
            printTexts(root);
            // The size comes from the laid-out decor view. Bitmap.createBitmap throws if the width
            // or height is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their texts are printed. Empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
