package com.pritaria.dollartaxi.utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import com.pritaria.dollartaxi.CurrentJobActivity;
import com.pritaria.dollartaxi.R;
import com.pritaria.dollartaxi.model.CurrentJob;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens, the tasks and the polling service.
 */
public class Utility {

    /** Period of the job-status poll. */
    public static final long INTERVAL_SIX_SECONDS = 6000;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;

    private static final String CHANNEL_ID = "job_status";
    private static final int NOTIFICATION_ID = 1;

    public static void showLog(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches the context's resources to the language ("en" or "es"), so that the strings read
     * after it come from that language's values.
     */
    public static void updateLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * A US number as it is shown in the titles, e.g. "5551234567" as "(555) 123-4567"; an empty
     * text while no number is known.
     */
    public static String getFormattedMobileNumber(String number) {
        if (number == null)
            return "";
        String formatted = PhoneNumberUtils.formatNumber(number, "US");
        return formatted != null ? formatted : number;
    }

    /**
     * Closes a task's progress dialog. The screen that showed it may be gone by then, and its
     * window with it; that is only logged.
     */
    public static void dismissDialog(String tag, Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                showLog(tag, e.getLocalizedMessage());
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the mobile number saved in "MyPrefs" is a full number (at least ten digits) that the
     * lookups can use.
     */
    public static boolean isMobileNumberAvailable(Context context) {
        String mobile = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("mobile", null);
        return mobile != null && mobile.replaceAll("\\D", "").length() >= 10;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Posts a notification with the app's name and the message; tapping it opens
     * CurrentJobActivity with the jobs.
     */
    public static void sendNotification(Context context, String message, List<CurrentJob> jobs) {
        Intent intent = new Intent(context, CurrentJobActivity.class);
        intent.putExtra("current_job_info", (Serializable) jobs);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_taxi)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
