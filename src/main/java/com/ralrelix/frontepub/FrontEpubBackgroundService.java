/*
 * Foreground service that keeps a MyWebView in a full-screen overlay window, outside any activity.
 * onCreate promotes the service to the foreground. onStartCommand builds the window parameters and
 * attaches a new web view, and clients bind to reach the service, and through it the web view and
 * its parameters, via LocalBinder. refreshView and onDestroy use the window manager created in
 * onStartCommand, so they need a start command to have run first. Back-key presses inside the web
 * view are passed to the listener set with setKeyListener.
 */
package com.ralrelix.frontepub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralrelix.assetreader.R;

public class FrontEpubBackgroundService extends Service {
    public MyWebView webView;
    public final IBinder binder = new LocalBinder();
    public FrontEpubKeyListener keyListener;
    public WindowManager.LayoutParams params;
    public WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8.0 a foreground notification needs a channel; older versions start with an
        // empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        else startForeground(1, new Notification());
    }

    public final void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "tw.edu.galverex.viis.ntl_vilib";
            String channelName = "FrontEpubBackgroundService";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon_epub_annotation)
                    .setContentTitle("Epub Reader is running")
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
            // From Android 13 the service declares the media-playback foreground type when it
            // starts; earlier versions use the two-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(1, notification);
            }
            else {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        }
    }

    public MyWebView getWebView() {
        return webView;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return params;
    }

    public void setKeyListener(FrontEpubKeyListener listener) {
        this.keyListener = listener;
    }

    /**
     * Applies whatever a caller changed in the object returned by getWindowParams to the attached
     * web view.
     */
    public void refreshView() {
        windowManager.updateViewLayout(webView, params);
    }

    /**
     * Re-reads the display size and stretches the overlay to it, for example after the width and
     * height swap. It does nothing before onStartCommand has created the window manager.
     */
    public void resizeToScreen() {
        if (windowManager != null) {
            Resources resources = getApplicationContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            params.width = width;
            params.height = height;
            windowManager.updateViewLayout(webView, params);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public class LocalBinder extends Binder {
        public FrontEpubBackgroundService getService() {
            return FrontEpubBackgroundService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Throws if onStartCommand never ran, because windowManager and webView are still null.
        windowManager.removeView(webView);
        if (keyListener != null) keyListener = null;
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // TYPE_TOAST is used before Android 8.0; from 8.0 on, apps must use
        // TYPE_APPLICATION_OVERLAY for such windows.
        int layoutType = WindowManager.LayoutParams.TYPE_TOAST;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // The WRAP_CONTENT sizes above are replaced by the full screen size in pixels.
        params.width = width;
        params.height = height;
        if (webView != null) {
            windowManager.removeView(webView);
        }
        webView = new MyWebView(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back-key events are always consumed, even with no listener set. A back press
                // sends both a down and an up event, so the listener is called once for each.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                    if (keyListener != null)
                        keyListener.onKeyBack();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        windowManager.addView(webView, params);
        return super.onStartCommand(intent, flags, startId);
    }
}
