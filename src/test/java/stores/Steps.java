package stores;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import app.download.Session;
import app.task.LoginTask;

/** Steps the store tests share: a screen to run tasks from, running a task to its end, signing in. */
final class Steps {
    private Steps() {
    }

    static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs a task and idles the main looper until it has finished, at most 10 s (the portal is a real server). */
    static <T extends AsyncTask<Void, ?, ?>> T run(T task) throws InterruptedException {
        task.execute();
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return task;
    }

    /** Signs in through the app's LoginTask. */
    static LoginTask signIn(Activity screen, String account, String password) throws InterruptedException {
        Session.getInstance().clear();
        return run(new LoginTask(screen, account, password, false, true));
    }
}
