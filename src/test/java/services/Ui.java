package services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.download.Session;
import app.task.LoginTask;
import host.AppHost;

/** Steps the services tests share: wait for the portal's replies, follow the screen a click opens. */
final class Ui {
    private Ui() {
    }

    /** Lets the main looper and the tasks run until the condition holds, at most 10 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        if (!AppHost.waitUntil(condition)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Signs a reader in with the app's own login task, as the drawer's login dialog does. */
    static void login(String account, String password) throws InterruptedException {
        Session.getInstance().clear();
        LoginTask login = new LoginTask(RuntimeEnvironment.getApplication(), account, password, false, true);
        login.execute();
        waitFor("the login", () -> Session.getInstance().getRegion() != null);
    }

    /** True once a dialog other than the given one and other than a progress dialog is showing. */
    static boolean answered(android.app.AlertDialog before) {
        android.app.AlertDialog latest = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && latest != before && !(latest instanceof android.app.ProgressDialog);
    }

    /** Starts a screen as the app's own code would. */
    static <T extends Activity> T open(Class<T> screen) throws Exception {
        return screen.cast(AppHost.open(new Intent(RuntimeEnvironment.getApplication(), screen)));
    }

    /** Opens the screen that the last click asked for, which must be the given one. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to open, got " + next);
        }
        return screen.cast(AppHost.open(next));
    }
}
