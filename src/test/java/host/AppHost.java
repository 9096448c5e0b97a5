package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import tw.edu.galverex.viis.ntl_vilib.HomeActivity;

/**
 * Starts the app as Android would, under Robolectric, and plays the host's part that Robolectric
 * does not: the permissions a user grants, the answer to the TTS data check and the engine's
 * report that it is ready. Everything else
 * runs through the app's own code.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Launches HomeActivity with the given intent and returns the screen its launch chain opens. */
    public static Intent launch(Intent launchIntent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        // DownloadManager's ids are row ids, from 1 (the app keeps only ids > 0); Robolectric's
        // count from 0, so the host uses up the 0
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launchIntent).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // waits in real time, as waitUntil does: the chain may wait on the portal (auto-login)
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; LockSupport.parkNanos(20_000_000)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
            if (request != null && TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(request.intent.getAction())) {
                shadow.getNextStartedActivityForResult();
                shadow.receiveResult(request.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
                // the engine reports that it is ready, as a device's TTS service does
                ShadowTextToSpeech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
                engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && !TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** Starts the activity that an intent names and lets its first work run. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The app from its start: HomeActivity's launch chain and its first screen. */
    public static Activity start() throws ClassNotFoundException {
        return open(launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
    }

    /** Opens the screen that the app asked to start last. */
    public static Activity openNext() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen was started");
        }
        return open(intent);
    }

    /**
     * Idles the main looper until the condition holds, at most 10 s (the portal is a real server,
     * answering on other threads); returns whether it holds.
     */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The texts a person sees on a screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a person sees in a view, such as a list row, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
