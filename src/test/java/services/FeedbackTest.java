/*
 * Checks the feedback screen's login and submit path against the portal. With the session cleared,
 * opening the screen shows a login dialog, whose fields are filled and confirmed. subjectEdit
 * becoming non-null marks a completed login. One test sends a subject and content and expects a
 * thank-you message; the other submits nothing and expects the portal's refusal text.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.download.Session;
import tw.edu.galverex.viis.ntl_vilib.FeedbackActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

/** A reader logs in on the feedback screen and sends feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void logsInAndSendsFeedback() throws Exception {
        // The session is cleared so the screen starts signed out; the latest dialog read next is
        // taken to be its login prompt.
        Session.getInstance().clear();
        FeedbackActivity screen = Ui.open(FeedbackActivity.class);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.account)).setText("reader1");
        ((EditText) login.findViewById(R.id.pw)).setText("pass1111");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the login", () -> screen.subjectEdit != null);

        screen.subjectEdit.setText("朗讀速度");
        screen.contentEdit.setText("希望可以再快一點");
        screen.onSubmitBtnClick(null);
        // Ui.answered ignores the login dialog and any progress dialog, so the wait ends only when
        // a different dialog, the reply, is showing.
        Ui.waitFor("the portal's answer", () -> Ui.answered(login));
        assertTrue(EventsTest.shownMessage(), EventsTest.shownMessage().startsWith("感謝您的寶貴意見"));
    }

    @Test
    public void emptyFeedbackGetsThePortalsRefusal() throws Exception {
        Session.getInstance().clear();
        FeedbackActivity screen = Ui.open(FeedbackActivity.class);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.account)).setText("reader3");
        ((EditText) login.findViewById(R.id.pw)).setText("pass3333");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the login", () -> screen.subjectEdit != null);

        screen.onSubmitBtnClick(null);
        Ui.waitFor("the portal's answer", () -> Ui.answered(login));
        assertEquals("請輸入意見內容", EventsTest.shownMessage());
    }
}
