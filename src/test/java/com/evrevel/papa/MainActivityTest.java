/*
 * Checks MainActivity's launch behaviour under Robolectric: the splash, the progress bar, the
 * start URL, the client ID file and the rate dialog. Each test may launch several fresh
 * activities, and each launch repeats setup on a new instance, so launch counts and saved files
 * carry over between them. Results produced off the main thread are polled with await, which
 * sleeps in real time and drains the main looper between checks. WebView progress comes from the
 * ProgressWebView shadow, whose value the test sets directly.
 */
package com.evrevel.papa;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ProgressWebView.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test expects MainActivity to store its client ID at this path under the app's files
     * directory.
     */
    private final File idFile = new File(app.getFilesDir(), "ID_FILE");

    /**
     * Replaces WebView.getProgress for every WebView in these tests, so a test decides the
     * progress the activity sees by writing the static field.
     */
    @Implements(WebView.class)
    public static class ProgressWebView extends ShadowWebView {
        /**
         * Volatile, so a value written on the test thread is visible to any thread that reads
         * getProgress.
         */
        static volatile int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }

    /**
     * Each call builds and sets up a new activity instance, so two calls count as two launches.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * The condition is tested before the first sleep, so a condition that already holds returns at
     * once. Otherwise it retries up to 50 times at 100 ms, about 5 s in all, and idles the main
     * looper each round so that posted callbacks run. The final assert fails the test if the
     * condition never became true.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void launchShowsSplashAndLoadsStartUrl() {
        MainActivity activity = launch();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
        // Right after setup, with no fake time advanced, the splash and the bar are showing and
        // the WebView is still hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getMax());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The lang parameter is the default locale's language code: with an English locale the
        // prefix ends "&lang=en&user=".
        assertTrue(loadedUrl(activity).startsWith("http://localhost:8080/?app=android&ver=1&lang="
                + Locale.getDefault().getLanguage() + "&user="));
        assertTrue(FlurryAgent.isSessionActive());
    }

    @Test
    public void splashGivesWayToWebViewAfterThreeSeconds() {
        MainActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Calling onStop and then onStart directly means the visibility checks run after a
        // restart, so the splash must stay hidden once the three seconds have passed.
        activity.onStop();
        activity.onStart();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void progressBarFollowsWebViewUntilDone() throws InterruptedException {
        // Set before launch so the first reading the activity takes is already 40.
        ProgressWebView.progress = 40;
        ProgressBar bar = (ProgressBar) launch().findViewById(R.id.progressBar);
        await(() -> bar.getProgress() == 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Reaching 100 is what the test expects to make the bar go GONE.
        ProgressWebView.progress = 100;
        await(() -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void clientIdIsSavedOnceAndSentAsUser() throws Exception {
        launch();
        // The ID file is written asynchronously, so the test waits until it has content before
        // reading it.
        await(() -> idFile.length() > 0);
        String id = new String(Files.readAllBytes(idFile.toPath()));
        // 36 characters of lowercase hex and dashes match the text form of a UUID, laid out as
        // 8-4-4-4-12.
        assertTrue(id.matches("[0-9a-f-]{36}"));
        assertTrue(loadedUrl(launch()).endsWith("&user=" + id));
        // The half-second wait gives any late rewrite a chance to land, so an unchanged file
        // proves the ID was saved only once.
        Thread.sleep(500);
        assertEquals(id, new String(Files.readAllBytes(idFile.toPath())));
    }

    @Test
    public void clientIdIsNewWhileNoneCanBeSaved() {
        // A directory created at the ID path means no file can be written there, and the test
        // expects the fallback user value "new".
        idFile.mkdirs();
        assertTrue(loadedUrl(launch()).endsWith("&user=new"));
    }

    private AlertDialog launchForDialog() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return a dialog from an earlier launch, so one counts only
        // while it is still showing, and null means none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the click handler and the dismissal posted by the click before the next
        // launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogShowsFromThirdLaunchUntilRated() {
        // The first two launches show no dialog, and the third one does.
        assertNull(launchForDialog());
        assertNull(launchForDialog());
        AlertDialog dialog = launchForDialog();
        assertEquals("Rate Papa", shadowOf(dialog).getTitle());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // After Later, the fourth launch still shows the dialog, and Rate starts a market intent
        // for the package id.
        click(launchForDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.evrevel.papa", shadowOf(app).getNextStartedActivity().getDataString());
        // Once Rate has been clicked, the fifth launch shows no dialog.
        assertNull(launchForDialog());
    }

    @Test
    public void cancelStopsRateDialog() {
        launchForDialog();
        launchForDialog();
        // Cancel on the third launch's dialog stops it from appearing on the fourth.
        click(launchForDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(launchForDialog());
    }
}
