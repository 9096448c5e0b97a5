package firebase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrelix.domain.R;

/**
 * Posts a local notification for incoming push messages that carry a news id.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public final String TAG = "FCMService";

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public final void showNotification(String messageBody, String newsId) {
        String channelID = getString(R.string.app_name);

        // From Android O on, the builder is tied to a channel whose id is the app name; the channel
        // is created here (creating an existing channel again does nothing).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder notificationBuilder =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelID)
            : new Notification.Builder(this);

        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setSmallIcon(tw.edu.galverex.viis.ntl_vilib.R.drawable.ic_launcher);

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // NEWS_ID is attached only when a news id is given; the launch activity must handle its
        // absence.
        if (newsId != null) {
            intent.putExtra("NEWS_ID", newsId);
        }
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP brings
        // back a running instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP|
                Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent;
        // From Android 12 on, a PendingIntent must state its mutability, so the immutable flag is
        // used there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is always 0, so each new notification replaces the one still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Shows a notification for incoming intents that carry a news id and a notification body.
     *
     * @param intent intent object containing message data
     */
    @Override
    public void handleIntent(Intent intent) {
        String.valueOf(intent.getExtras());
        // A news push is shown here; every other intent (data messages, new tokens) goes on to the
        // base class, which calls onMessageReceived / onNewToken.
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("news") && intent.getExtras().containsKey("gcm.notification.body")) {
                String newsId = intent.getExtras().get("news").toString();
                showNotification(intent.getExtras().get("gcm.notification.body").toString(), newsId);
                return;
            }
        }
        super.handleIntent(intent);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String messageBody = null;
        String newsId = null;

        // Data-only messages have no notification part, so the body may stay null.
        if (remoteMessage.getNotification() != null) {
           messageBody = remoteMessage.getNotification().getBody();
        }

        if (remoteMessage.getData() != null) {
            newsId = remoteMessage.getData().get("news");
            // A notification is shown only when the data carries a non-empty "news" value.
            if (!TextUtils.isEmpty(newsId)) {
                showNotification(messageBody, newsId);
            }
        }
    }

    @Override
    public void onMessageSent(String messageID) {
        super.onMessageSent(messageID);
    }

    /**
     * Called if a new registration token is generated for the device
     *
     * @param token New token generated
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

    @Override
    public void onSendError(String messageID, Exception e) {
        super.onSendError(messageID, e);
    }

}
