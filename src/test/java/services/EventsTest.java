/*
 * Covers signing up to a portal event. A logged-in reader opens the first of two listed events,
 * accepts the terms, fills the generated form by view tags and submits. The reader then reopens
 * the event to see it marked as signed up and the masked name on the registrant list. A second
 * test taps sign-up without the terms and expects a dialog and no new screen. shownMessage and
 * clickButton are also used by the other services tests to read the latest alert and to press a
 * button by its label anywhere in a view tree.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.edu.galverex.viis.ntl_vilib.GenerateFormSignUpActivity;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.RegisterEventContentActivity;
import tw.edu.galverex.viis.ntl_vilib.RegisterEventListActivity;
import tw.edu.galverex.viis.ntl_vilib.RegisteredEventListActivity;

/** Sign up to an event through its generated form, then see oneself on the registrant list. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Opens the event list, waits until its adapter holds exactly two rows, taps the given row and
     * returns the content screen that tap started; Ui.follow throws if a different screen, or
     * none, opened.
     */
    private static RegisterEventContentActivity openEvent(int row) throws Exception {
        RegisterEventListActivity list = Ui.open(RegisterEventListActivity.class);
        ListView rows = list.findViewById(R.id.pageListView);
        Ui.waitFor("the event list", () -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(null, row, row);
        return Ui.follow(list, RegisterEventContentActivity.class);
    }

    @Test
    public void signsUpToAnEventAndAppearsOnItsList() throws Exception {
        Ui.login("reader3", "pass3333");
        RegisterEventContentActivity event = openEvent(0);
        TextView name = event.findViewById(R.id.txt_activity_name);
        Ui.waitFor("the event's details", () -> name.getText().length() > 0);
        assertEquals("點字閱讀推廣講座", name.getText().toString());
        TextView signUp = event.findViewById(R.id.btn_sign_up);
        assertEquals("我要報名", signUp.getText().toString());

        // The terms are accepted first; the second test shows that without them the tap brings up
        // a dialog instead of opening the form.
        event.termsCheckBox.setChecked(true);
        signUp.performClick();
        GenerateFormSignUpActivity form = Ui.follow(event, GenerateFormSignUpActivity.class);
        // Form fields are found by their tags; waiting for tag "102" makes sure the radio group
        // used below exists before it and field "101" are filled.
        Ui.waitFor("the form", () -> form.container.findViewWithTag("102") != null);
        ((EditText) form.container.findViewWithTag("101")).setText("0912345678");
        ((RadioGroup) form.container.findViewWithTag("102")).getChildAt(1).performClick();
        // The submit button is found by its label, searched through nested view groups.
        clickButton(form.container, "送出");
        Ui.waitFor("the portal's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "上傳成功".equals(shownMessage()));

        // The list is opened again from scratch so the event's details are loaded anew after the
        // sign-up, and the button should now read 已報名.
        RegisterEventContentActivity again = openEvent(0);
        TextView signUpAgain = again.findViewById(R.id.btn_sign_up);
        Ui.waitFor("the event's details", () -> "已報名".contentEquals(signUpAgain.getText()));
        again.findViewById(R.id.btn_list_check).performClick();
        RegisteredEventListActivity registrants = Ui.follow(again, RegisteredEventListActivity.class);
        ListView names = registrants.findViewById(R.id.listview);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("陳*強", names.getAdapter().getItem(0));
    }

    @Test
    public void signUpNeedsTheTermsAccepted() throws Exception {
        RegisterEventContentActivity event = openEvent(1);
        TextView signUp = event.findViewById(R.id.btn_sign_up);
        // Waits until the button has a click listener, taken as the sign that the event's details
        // have arrived, before tapping it.
        Ui.waitFor("the event's details", () -> signUp.hasOnClickListeners());
        signUp.performClick();
        assertEquals("請同意報名條款", shownMessage());
        // No activity was started, so the tap left the reader on the content screen.
        assertTrue(org.robolectric.Shadows.shadowOf(event).getNextStartedActivity() == null);
    }

    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null" instead of throwing, so a
        // comparison with it simply fails.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    static void clickButton(android.view.ViewGroup group, String text) {
        // Depth-first over the children: a matching Button at this level is clicked and ends this
        // level's loop, and any child group is searched the same way.
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            }
            if (child instanceof android.view.ViewGroup) {
                clickButton((android.view.ViewGroup) child, text);
            }
        }
    }
}
