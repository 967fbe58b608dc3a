/*
 * A started foreground service that remembers which TV input should keep playing sound only, and
 * keeps a low-importance notification up while it does. onStartCommand is the only entry point. A
 * start intent stores the input id from its extra and moves the service to the foreground with a
 * notification built from that id. A stop intent, or a null intent, clears the id and ends the
 * service. buildNotification reads inputId, so the field must be set before it is called.
 */
package audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.solrorio.tv.R;

/**
 * Keeps the Live TV sound going without the picture: a foreground service for the input given in
 * the "intputId" extra (the key's spelling is what the menu sends). The stop action ends it.
 */
public class AudioOnlyTvService extends Service {
    /**
     * The sender must use exactly this key, spelling included; with any other key getStringExtra
     * returns null and the notification shows no text.
     */
    public static final String EXTRA_INPUT_ID = "intputId";
    public static final String ACTION_STOP = "audio.AudioOnlyTvService.STOP";
    public static final String NOTIFICATION_CHANNEL = "audio_only";
    public static final int NOTIFICATION_ID = 4711;

    /** The input playing audio only, or null when stopped. */
    public String inputId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like the stop action, so the service only goes to the
        // foreground from an intent that came with an id.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            inputId = null;
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Set before startForeground because buildNotification puts inputId into the content text.
        // A second start replaces the id and posts again under the same notification id, which
        // updates the shown notification in place.
        inputId = intent.getStringExtra(EXTRA_INPUT_ID);
        startForeground(NOTIFICATION_ID, buildNotification());
        // START_NOT_STICKY: after the system kills the process, the service is not recreated with
        // a null intent.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Android O and later require a channel for every notification. Creating the channel on
        // every start is allowed; an existing channel with the same id is kept and not duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.options_item_audio_only), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(getString(R.string.options_item_audio_only))
                .setContentText(inputId)
                .setSmallIcon(R.drawable.ic_audiotrack)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped through intents.
        return null;
    }
}
