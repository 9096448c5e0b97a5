package mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ListView;

import org.robolectric.shadows.ShadowLooper;

import app.download.Session;
import app.task.BookshelfSyncTask;
import app.task.LoginTask;
import host.AppHost;

/** Steps the My-library tests share: sign in as a reader, run a task, answer a dialog, tap a row. */
final class Steps {
    private Steps() {
    }

    /** Runs a task on the pool, as the screens do, and waits until it has finished. */
    static void run(AsyncTask<Void, ?, ?> task) throws InterruptedException {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppHost.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        ShadowLooper.idleMainLooper();
    }

    /** Signs in with the app's LoginTask and syncs the shelf and loans, as the drawer's login does. */
    static void signIn(Activity activity, String account, String password) throws InterruptedException {
        Session.getInstance().clear();
        run(new LoginTask(activity, account, password, false, true));
        run(new BookshelfSyncTask(activity));
        org.robolectric.shadows.ShadowAlertDialog.reset();
    }

    /** Waits for the next message dialog (not a progress dialog) and returns it. */
    static android.app.AlertDialog answer() throws InterruptedException {
        AppHost.waitUntil(() -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof android.app.ProgressDialog) && d.isShowing();
        });
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.shadows.ShadowAlertDialog.reset();
        return dialog;
    }

    /** Taps the row of a list whose text starts with the given title. */
    static void tapRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof data.EntryItem && title.equals(((data.EntryItem) item).title)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
