/*
 * Launches MainActivity under Robolectric through the full create, start and resume setup. It then
 * runs main-looper work due within four simulated seconds, prints the address the WebView last
 * loaded, and stops the activity.
 */
package com.evrevel.papa;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// Starts Papa as Android does, with Robolectric standing in for the phone: mvn -q test -Dtest=Launcher
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // idleFor advances Robolectric's fake clock instead of sleeping, so delayed posts due
        // within four seconds run before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("Papa shows " + shadowOf((WebView) app.get().findViewById(R.id.webView)).getLastLoadedUrl());
        app.stop();
    }
}
