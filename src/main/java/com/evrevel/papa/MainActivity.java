/*
 * Shows the app's web content in a WebView behind a splash image. onCreate creates the
 * ClientIdentifier, which begins resolving the ID in the background, then sets the layout,
 * registers a rate-the-app prompt and builds Flurry analytics. onStart opens a Flurry session and,
 * only the first time, loads a start URL carrying the client ID, version code and language. It
 * then polls load progress into a progress bar and swaps the splash for the WebView after three
 * seconds. onStop closes the Flurry session opened by each onStart.
 */
package com.evrevel.papa;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;

public class MainActivity extends AppCompatActivity {

    private WebView myWebView;
    private Timer timerProgress;
    private ProgressBar progress;
    private ClientIdentifier myClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart runs, so the background ID lookup is already under way when the
        // ID is read there.
        myClient = new ClientIdentifier(getApplicationContext());

        setContentView(R.layout.activity_main);

        // Monitor launch times and interval from installation
        RmpAppirater.appLaunched(this,new RmpAppirater.ShowRateDialogCondition() {
                                            @Override
                                            public boolean isShowRateDialog(long appLaunchCount,
                                                                            long appThisVersionCodeLaunchCount,
                                                                            long firstLaunchDate,
                                                                            int appVersionCode,
                                                                            int previousAppVersionCode,
                                                                            Date rateClickDate,
                                                                            Date reminderClickDate,
                                                                            boolean doNotShowAgain) {
                                                // show only if no choice was made and the app was launched at least 3 times
                                                return rateClickDate == null && !doNotShowAgain && appLaunchCount >= 3;
                                            }
                                        },
                new RmpAppirater.Options(
                        String.format(getResources().getString(R.string.rate_title),getResources().getString(R.string.app_name)),
                        String.format(getResources().getString(R.string.rate_message),getResources().getString(R.string.app_name)),
                        String.format(getResources().getString(R.string.rate),getResources().getString(R.string.app_name)), // OK　button text (choice 1)
                        getResources().getString(R.string.rate_later),// Cancel button text (choice 2)
                        getResources().getString(R.string.rate_cancel)) // No thanks button text  (choice 3)
        );

        // Flurry is built here once, using the key from resources, before onStart and onStop open
        // and close its sessions.
        new FlurryAgent.Builder().withLogEnabled(false).build(this, getResources().getString(R.string.flurry_id));
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);

        // The field is set only on the first onStart, so coming back after onStop keeps the loaded
        // page and skips the splash, URL load and timers.
        if (myWebView != null) {
            return;
        }

        //create Layout
        ImageView splash = (ImageView) findViewById(R.id.splash);
        splash.setVisibility(View.VISIBLE);

        progress = (ProgressBar) findViewById(R.id.progressBar);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);

        myWebView = (WebView) findViewById(R.id.webView);
        myWebView.setVisibility(View.INVISIBLE);
        myWebView.getSettings().setJavaScriptEnabled(true);

        Resources res = getResources();

        // Set Content URL parameters
        String userID = myClient.getId();
        String versionCode = Integer.toString(getApplicationVersionCode(getApplicationContext()));
        String locale = Locale.getDefault().getLanguage();
        // Example: with version code 12 and language "en", this gives start_url +
        // "?app=android&ver=12&lang=en&user=new" if the ID file has not been written yet.
        String URL = res.getString(R.string.start_url) +
                "?app=android" +
                "&ver=" + versionCode +
                "&lang=" + locale +
                "&user=" + userID;
        myWebView.loadUrl(URL);

        // Create Progress Bar Task
        TimerTask updateProgress = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress(myWebView.getProgress());
                        // Polling ends only when progress reaches 100; the bar is then hidden and
                        // the timer cancelled, otherwise the timer keeps firing.
                        if (myWebView.getProgress() == 100) {
                            progress.setVisibility(View.GONE);
                            timerProgress.cancel();
                        }
                    }
                });
            }
        };
        // Start Progress Bar Task
        timerProgress = new Timer();
        // The first tick comes after 1000 ms, then every 500 ms.
        timerProgress.schedule(updateProgress, 1000, 500);

        // Create Hide Splash
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // ocultar la imagen de inicio y mostrar el contenido
                ImageView splash = (ImageView) findViewById(R.id.splash);
                // This local lookup shadows the field but finds the same view by id.
                WebView myWebView = (WebView) findViewById(R.id.webView);
                splash.setVisibility(View.INVISIBLE);
                myWebView.setVisibility(View.VISIBLE);
            }
        }.start();
    }


    /**
     * Returns 0 when the package lookup throws, so the URL then carries ver=0.
     */
    public static int getApplicationVersionCode(Context context) {
        int versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Do nothing
        } catch (Exception ignored) {
            // Do nothing
        }
        return versionCode;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
