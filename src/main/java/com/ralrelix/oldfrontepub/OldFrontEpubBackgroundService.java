/*
 * Runs a foreground service that shows a full-screen OldMyWebView as a system overlay window.
 * onCreate moves the service to the foreground with a notification. The first onStartCommand
 * creates the window and the web view, and later start calls return early. Clients bind through
 * LocalBinder to get the service, then use the web view and layout params, resize the window with
 * resizeToScreen or updateLayout, and set a key listener that receives back-key presses. onDestroy
 * removes the overlay.
 */
package com.ralrelix.oldfrontepub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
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
import com.ralrelix.frontepub.FrontEpubKeyListener;

public class OldFrontEpubBackgroundService extends Service {
    public OldMyWebView webView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    /**
     * Receives back-key presses from the overlay web view; null means back presses are swallowed
     * with no callback.
     */
    public FrontEpubKeyListener keyListener;

    public final IBinder binder = new LocalBinder();

    public OldFrontEpubBackgroundService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and above a channel-backed notification is built; older versions use an empty
        // Notification with the same id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            startForeground(1, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Relies on onStartCommand having run, because windowManager and webView are only assigned
        // there.
        windowManager.removeView(webView);
        if(keyListener != null){
            keyListener = null;
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The web view works as a created-once flag, so repeated start requests do not add a
        // second overlay window.
        if (webView != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int layoutType;
        // TYPE_APPLICATION_OVERLAY is used from API 26; earlier releases fall back to TYPE_TOAST.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else {
            layoutType = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // The WRAP_CONTENT sizes are only placeholders and are replaced right below with the full
        // display width and height in pixels.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        layoutParams.width = width;
        layoutParams.height = height;

        // Anonymous subclass of the web view. It consumes the back key even when no listener is
        // set, and passes every other key to the normal dispatch.
        webView = new OldMyWebView(OldFrontEpubBackgroundService.this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // 攔截返回鍵事件
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (getKeyListener(OldFrontEpubBackgroundService.this) != null) {
                        keyListener.onKeyBack();
                    }
                    // 吃掉事件，避免系統處理
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        windowManager.addView(webView, layoutParams);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Pushes changes a caller made to the shared layoutParams into the live window; only valid
     * after onStartCommand has created it.
     */
    public void updateLayout(){
        windowManager.updateViewLayout(webView,layoutParams);
    }

    public void resizeToScreen() {
        // Does nothing until the window exists; otherwise it rereads the display size, for example
        // after rotation, and applies it to the overlay.
        if (windowManager != null) {
            DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            layoutParams.width = width;
            layoutParams.height = height;
            windowManager.updateViewLayout(webView, layoutParams);
        }
    }

    /**
     * In-process binder whose only job is to hand the running service instance to bound clients.
     */
    public class LocalBinder extends Binder {
        public OldFrontEpubBackgroundService getService() {
            return OldFrontEpubBackgroundService.this;
        }

    }

    public final void  startForegroundNotification() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.example.reader_service";
            String channelName = "FrontEpubBackgroundService";
            // IMPORTANCE_NONE with private lockscreen visibility keeps the required notification
            // as quiet as the channel allows.
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Notification notification = notificationBuilder
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon_epub_annotation)
                    .setContentTitle("Epub Reader is running")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // From API 33 on, the call also declares the media-playback foreground service type;
            // earlier versions use the two-argument form.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(1, notification);
            } else {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        }
    }

    public void setKeyListener(FrontEpubKeyListener keyListener){
        this.keyListener = keyListener;
    }

    /**
     * Static accessor so the anonymous web view can read the field of the service instance it was
     * given.
     */
    public static FrontEpubKeyListener getKeyListener(OldFrontEpubBackgroundService instance){
        return instance.keyListener;
    }

    public OldMyWebView getWebView() {
        return webView;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
