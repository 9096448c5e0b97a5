package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's part of Android's DownloadManager, which Robolectric only records: fetches each
 * queued request's URL (the stub portal) into its destination, marks it successful and sends
 * DOWNLOAD_COMPLETE, as the system service does. Nothing more.
 */
public final class DownloadHost {
    private DownloadHost() {
    }

    /** Completes every request still pending and returns how many it completed. */
    public static int completeAll(Context context) throws IOException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        int completed = 0;
        for (long id = 0, seen = 0; seen < shadow.getRequestCount() && id < 100000; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest pending = Shadow.extract(request);
            if (pending.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            Uri destination = pending.getDestination();
            File file = new File(destination.getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(pending.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            pending.setTotalSize(file.length());
            pending.setBytesSoFar(file.length());
            pending.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            deliver(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            completed++;
        }
        return completed;
    }

    /**
     * A device hands a broadcast to the receivers that screens registered before the manifest's;
     * Robolectric registered the manifest's first, at the start, and would deliver in that order.
     */
    private static void deliver(Context context, Intent intent) {
        Set<String> manifest = new HashSet<>();
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            manifest.add(receiver.activityInfo.name);
        }
        List<ShadowApplication.Wrapper> receivers = new ArrayList<>(
                shadowOf((Application) context.getApplicationContext()).getRegisteredReceivers());
        receivers.sort(Comparator.comparing(w -> manifest.contains(w.broadcastReceiver.getClass().getName())));
        for (ShadowApplication.Wrapper w : receivers) {
            if (w.intentFilter.matchAction(intent.getAction())) {
                w.broadcastReceiver.onReceive(w.context, intent);
            }
        }
    }
}
