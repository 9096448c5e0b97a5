/*
 * Signs in through the drawer's login dialog on AboutActivity using Steps.fillLogin. That helper
 * fills in the account, password, terms and keep boxes and presses the positive button. Each test
 * starts from a cleared Session and a freshly built activity. It then reads the outcome from the
 * login button's text (登入 or 登出), Session's user id, and the auto_login and isAgreeTerms
 * preferences. latestMessage reads only the newest alert dialog, so a check on it assumes no later
 * dialog has replaced the one expected.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.download.Session;
import tw.edu.galverex.viis.ntl_vilib.AboutActivity;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Sign in from the drawer's login dialog (remembered), accept the terms, sign out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AboutActivity screen;
    private TextView loginButton;

    @Before
    public void start() {
        // Session is a singleton shared across tests, so clearing it keeps an earlier sign-in from
        // leaking into this one.
        Session.getInstance().clear();
        screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        loginButton = screen.findViewById(R.id.btn_login);
    }

    /**
     * This is the app's own preference file, so flags written by the login flow can be read here.
     */
    private SharedPreferences prefs() {
        return screen.getSharedPreferences(NtlApplication.prefFileName, Context.MODE_PRIVATE);
    }

    private static String latestMessage() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog exists, so waitFor keeps polling instead of failing on the
        // cast.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void signInRememberedThenSignOut() {
        // The last argument ticks the keep box, which is what should set auto_login to true.
        Steps.fillLogin(screen, "reader1", "pass1111", true, true);
        assertTrue(Steps.waitFor(() -> "登出".contentEquals(loginButton.getText())));
        assertEquals("R0001", Session.getInstance().getUserId());
        assertEquals("王小明", ((TextView) screen.findViewById(R.id.username)).getText().toString());
        assertTrue(prefs().getBoolean("auto_login", false));

        // While signed in, the same button asks for confirmation, and that dialog's positive
        // button signs out and clears auto_login.
        loginButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Steps.waitFor(() -> "登入".contentEquals(loginButton.getText())));
        assertNull(Session.getInstance().getUserId());
        assertFalse(prefs().getBoolean("auto_login", true));
    }

    @Test
    public void readerAcceptsTermsAtFirstSignIn() {
        Steps.fillLogin(screen, "reader2", "pass2222", true, false);
        // Reader2 has not yet accepted the terms, so a dialog titled 服務條款 follows sign-in. The
        // test matches it by title rather than taking whatever dialog came last.
        assertTrue(Steps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "服務條款".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Steps.waitFor(() -> prefs().getBoolean("isAgreeTerms", false)));
        assertEquals("Y", Session.getInstance().getCity());
        assertEquals("登出", loginButton.getText().toString());
    }

    @Test
    public void wrongPasswordShowsPortalMessage() {
        Steps.fillLogin(screen, "reader3", "wrong", true, false);
        assertTrue(Steps.waitFor(() -> "帳號或密碼錯誤".equals(latestMessage())));
        assertNull(Session.getInstance().getUserId());
        assertEquals("登入", loginButton.getText().toString());
    }

    @Test
    public void untickedTermsSignNobodyInAndForgotPasswordOpensPortalPage() {
        Steps.fillLogin(screen, "reader3", "pass3333", false, false);
        // With the terms box unticked, the message is already present after fillLogin, with no
        // waiting needed.
        assertEquals("請同意服務條款", latestMessage());
        // The condition is always false, so this only runs the looper for 300 ms, giving a wrongly
        // started sign-in time to set a user id.
        Steps.waitFor(() -> false, 300);
        assertNull(Session.getInstance().getUserId());

        loginButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.forgetPwd).performClick();
        Intent page = Steps.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Forgot password opens the portal's page as an ACTION_VIEW intent on the base URL rather
        // than an in-app screen.
        assertEquals(LibraryNavigator.getBaseUrl() + "/forgetpassword?isApp=Y", page.getDataString());
    }
}
