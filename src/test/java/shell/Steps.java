package shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Steps the shell tests share: wait for the portal, sign in through the drawer's login dialog. */
final class Steps {
    private Steps() {
    }

    /** Lets the main looper and the tasks' background threads run until the condition holds (10 s at most). */
    static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** The next screen an activity started, skipping none. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the drawer's login button, fills the dialog and taps 登入; returns the dialog. */
    static AlertDialog fillLogin(BaseDrawerActivity screen, String account, String password, boolean agree, boolean keep) {
        screen.findViewById(R.id.btn_login).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.account)).setText(account);
        ((EditText) dialog.findViewById(R.id.pw)).setText(password);
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkbox_terms)).setChecked(agree);
        ((android.widget.CheckBox) dialog.findViewById(R.id.keepCb)).setChecked(keep);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }
}
