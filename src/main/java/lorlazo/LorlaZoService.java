/*
 * Foreground service that owns the LocalServer the DAISY player page fetches from. onCreate puts
 * the service in the foreground with a notification. Each start command starts a server on a
 * background thread when none is alive, and onDestroy stops the server and removes the
 * notification.
 */
package lorlazo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.IOException;

import daisy.LocalServer;

import tw.edu.galverex.viis.ntl_vilib.R;

/* Runs a local web server for the DAISY player */
public class LorlaZoService extends Service {
  public LocalServer server;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Returns no binder, so the service is used only through start commands.
    return null;
  }

  @Override
  @SuppressLint("ForegroundServiceType")
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      showForegroundNotification();
    } else {
      // Before Android O there are no notification channels, so a bare Notification is passed.
      startForeground(1, new Notification());
    }
  }
  @SuppressLint("ForegroundServiceType")
  public final void showForegroundNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String NOTIFICATION_CHANNEL_ID = "tw.edu.galverex.viis.ntl_vilib";
      String channelName = "LorlaZoService";
      // Creating a channel whose id already exists does not add a second one, so every call here
      // ends up using one channel.
      NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
      chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(chan);

      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
      Notification notification = notificationBuilder.setOngoing(true)
          .setSmallIcon(R.drawable.ic_launcher)
          .setContentTitle("Daisy Player is running")
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setCategory(Notification.CATEGORY_SERVICE)
          .build();
      // From Android 13 on, the call also declares the media playback foreground-service type.
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        startForeground(1, notification);
      } else {
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A start command builds a new server on localhost:5001, the address the player page loads
    // from, unless one is already running. The field then refers to the newest server.
    if (server != null && server.isAlive()) {
      return super.onStartCommand(intent, flags, startId);
    }
    server = new LocalServer(this, "localhost", 5001, false);
    // The server is built on the main thread, but start runs on a new thread, so onStartCommand
    // returns without waiting for it.
    Thread thread = new Thread() {
      @Override
      public void run() {
        super.run();
        try {
          // The thread reads the field when it runs, so it starts whichever server the field holds
          // at that moment.
          getServer(LorlaZoService.this).start();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    };
    thread.start();
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (server.isAlive()) {
      server.stop();
    }
    // Passing true also removes the notification.
    stopForeground(true);
  }

  public static LocalServer getServer(LorlaZoService service) {
      return service.server;
  }
}
