package catalogue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.download.Session;
import app.task.LoginTask;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;

/** Steps that several catalogue tests share: the start, waiting on the portal, lists, dialogs, the drawer. */
final class Catalogue {
    private Catalogue() {
    }

    /** Runs the app from HomeActivity and returns its first screen, the search page, with its filters loaded. */
    static SearchBook start() throws Exception {
        SearchBook search = (SearchBook) AppHost.start();
        waitUntil(() -> search.simpleSearchFieldButton.getText().length() > 0);
        return search;
    }

    /** Idles the main looper until the condition holds; the portal answers on other threads. */
    static void waitUntil(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 10_000;
        long wallEnd = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > wallEnd) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until a list shows at least one row. */
    static ListView rows(Activity activity, int id) {
        waitUntil(() -> {
            ListView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return activity.findViewById(id);
    }

    /** Clicks row i of a list as a person would. */
    static void click(ListView list, int i) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        ShadowLooper.idleMainLooper();
    }

    /** Signs a reader in through the app's own login task. */
    static void login(Activity activity, String user, String password) {
        Session.getInstance().setUserId(null);
        new LoginTask(activity, user, password, false, true).execute();
        waitUntil(() -> Session.getInstance().getUserId() != null);
    }

    /** Ticks item i of the dialog on screen (either AlertDialog kind) and confirms it. */
    static void choose(int i) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        if (d.isShowing()) {
            (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                    : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog on screen, or "". */
    static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        android.widget.TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps child c (or, for -1, the group itself) of drawer group g and opens the screen it starts. */
    static Activity drawer(BaseDrawerActivity screen, int g, int c) throws Exception {
        ExpandableListView menu = screen.menuList;
        if (c >= 0) {
            menu.expandGroup(g);
        }
        int flat = menu.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
                : ExpandableListView.getPackedPositionForChild(g, c));
        menu.performItemClick(null, flat, menu.getItemIdAtPosition(flat));
        return AppHost.openNext();
    }

    /** The view on a screen that shows the given text. */
    static android.view.View withText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the positive button of the dialog on screen (either AlertDialog kind). */
    static void confirm() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
    }
}
