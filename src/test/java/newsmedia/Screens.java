package newsmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.download.Session;
import app.task.BookshelfSyncTask;
import app.task.LoginTask;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;

/** Steps the tests of this package share: wait for the portal, sign in, open a drawer entry, tap a row. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds (the tasks call the stub portal), at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the portal");
            }
            Thread.sleep(20);
        }
    }

    /** Signs in with the app's LoginTask and syncs the shelf, as the drawer's login does. */
    static void signIn(String account, String password) throws Exception {
        Activity activity = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SearchBook.class));
        Session.getInstance().clear();
        run(new LoginTask(activity, account, password, false, true));
        run(new BookshelfSyncTask(activity));
    }

    private static void run(AsyncTask<Void, ?, ?> task) throws InterruptedException {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Taps a drawer entry (a group, or a group's child when child >= 0) on a first screen. */
    static Activity fromDrawer(int group, int child) throws ClassNotFoundException {
        Activity first = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SearchBook.class));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the first one started on its own
        }
        ExpandableListView menu = first.findViewById(R.id.menu_expand);
        menu.performItemClick(new View(first), menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        if (child >= 0) {
            ShadowLooper.idleMainLooper();
            menu.performItemClick(new View(first),
                    menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        }
        return AppHost.openNext();
    }

    /** Waits for a list to fill, then taps the row whose texts contain the text. */
    static void tapRow(ListView list, String text) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String texts(android.view.View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            s.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                s.append(texts(g.getChildAt(i)));
            }
        }
        return s.toString();
    }
}
