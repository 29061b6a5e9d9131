/*
 * Posts a received push message as a system notification whose tap opens the caller's intent, and
 * offers two helpers a caller can use around it: a check whether the app's own process is in the
 * foreground, and a half-second vibration. The held context serves every call, for system
 * services, the package name and string resources. Each call to launchNotification sets up the
 * channel first, then the pending intent, then the notification.
 */
package notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.PushNotificationReceiveItem;

import java.util.List;

/**
 * Shows a received push message as a system notification that opens the given intent.
 */
public class NotificationHelper {

    /**
     * Names both the channel created in launchNotification and the channel the builder posts to;
     * on Android 8 and later these must match for the notification to appear.
     */
    private static final String CHANNEL_ID = "push";

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /** True while one of the app's screens is in front. */
    public static boolean isAppForeground(Context context) {
        // A missing manager or a null process list gives false. Only the process named exactly
        // after the package counts, so a separate process such as "package:name" never matches.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void launchNotification(PushNotificationReceiveItem item, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Limits the intent to components of this app.
        intent.setPackage(context.getPackageName());
        // NEW_TASK lets the activity start from outside an activity context. CLEAR_TOP closes
        // screens above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same id is the request code and the notification id, so two messages get separate
        // pending intents and notifications, and a repeat of a message id replaces its earlier
        // notification. Without a message id, the time is cast to int, which keeps only its low 32
        // bits and can be negative.
        int id = item.messageId != null ? item.messageId : (int) System.currentTimeMillis();
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code. Android 12 and later require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_sm_dynamic_zenratro)
                .setContentTitle(item.notificationTitle)
                .setContentText(item.notificationMessage)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // setNumber is skipped when no badge was sent.
        if (item.badge != null) {
            builder.setNumber(item.badge);
        }
        if (item.playSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // Posting again with an id that is already showing replaces that notification.
        manager.notify(id, builder.build());
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Does nothing on a device without a vibrator. Android 8 and later take a one-shot effect
        // at the default strength, and older versions take the plain 500 ms call.
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        }
    }
}
