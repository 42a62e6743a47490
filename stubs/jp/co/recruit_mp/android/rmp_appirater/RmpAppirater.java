// Stand-in for RMP-Appirater (jp.co.recruit_mp:android-RMP-Appirater), which no registry serves: only what MainActivity calls.
package jp.co.recruit_mp.android.rmp_appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Date;

public class RmpAppirater {
    public interface ShowRateDialogCondition {
        boolean isShowRateDialog(long appLaunchCount, long appThisVersionCodeLaunchCount, long firstLaunchDate,
                                 int appVersionCode, int previousAppVersionCode, Date rateClickDate,
                                 Date reminderClickDate, boolean doNotShowAgain);
    }

    public static class Options {
        private final String title;
        private final String message;
        private final String rateButton;
        private final String laterButton;
        private final String cancelButton;

        public Options(String title, String message, String rateButton, String laterButton, String cancelButton) {
            this.title = title;
            this.message = message;
            this.rateButton = rateButton;
            this.laterButton = laterButton;
            this.cancelButton = cancelButton;
        }
    }

    public static void appLaunched(final Context context, ShowRateDialogCondition condition, Options options) {
        final SharedPreferences prefs = context.getSharedPreferences("rmp_appirater", Context.MODE_PRIVATE);
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int storedVersionCode = prefs.getInt("version_code", versionCode);
        int previousVersionCode = prefs.getInt("previous_version_code", 0);
        long versionLaunchCount = prefs.getLong("version_launch_count", 0) + 1;
        if (storedVersionCode != versionCode) {
            previousVersionCode = storedVersionCode;
            versionLaunchCount = 1;
        }
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        long firstLaunchDate = prefs.getLong("first_launch_date", System.currentTimeMillis());
        prefs.edit().putInt("version_code", versionCode)
                .putInt("previous_version_code", previousVersionCode)
                .putLong("version_launch_count", versionLaunchCount)
                .putLong("launch_count", launchCount)
                .putLong("first_launch_date", firstLaunchDate)
                .apply();

        if (!condition.isShowRateDialog(launchCount, versionLaunchCount, firstLaunchDate, versionCode,
                previousVersionCode, getDate(prefs, "rate_click_date"), getDate(prefs, "reminder_click_date"),
                prefs.getBoolean("do_not_show_again", false))) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    prefs.edit().putLong("rate_click_date", System.currentTimeMillis()).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().putLong("reminder_click_date", System.currentTimeMillis()).apply();
                } else {
                    prefs.edit().putBoolean("do_not_show_again", true).apply();
                }
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(options.title)
                .setMessage(options.message)
                .setPositiveButton(options.rateButton, listener)
                .setNeutralButton(options.laterButton, listener)
                .setNegativeButton(options.cancelButton, listener)
                .show();
    }

    private static Date getDate(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : null;
    }
}
