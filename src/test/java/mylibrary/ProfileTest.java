/*
 * Signs in reader3, opens PersonalInfo from the drawer's edit button, passes the password gate and
 * waits for the phone number to load from the portal. It then taps the phone row, writes a new
 * number into the dialog's text field and confirms, expecting the shown phone to change. The field
 * helper finds that text field by a depth-first search of the dialog's views.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.PersonalInfo;
import tw.edu.galverex.viis.ntl_vilib.R;

/** The profile opens after the password check, shows the reader's data and saves an edit. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void profileLoadsAndSavesThePhone() throws Exception {
        BaseDrawerActivity first = (BaseDrawerActivity) AppHost.start();
        Steps.signIn(first, "reader3", "pass3333");
        first.findViewById(R.id.btn_edit_person).performClick();
        PersonalInfo info = (PersonalInfo) AppHost.openNext();
        ((EditText) info.findViewById(R.id.personalPw)).setText("pass3333");
        ViewGroup gate = info.findViewById(R.id.personalInfoPwLayout);
        // The gate's last child is taken as its submit control, so the order of children in
        // personalInfoPwLayout matters here.
        gate.getChildAt(gate.getChildCount() - 1).performClick();
        TextView phone = info.findViewById(R.id.personPhone);
        assertTrue(AppHost.waitUntil(() -> "07-5360238".equals(phone.getText().toString())));

        info.findViewById(R.id.personPhoneLayout).performClick();
        // The edit dialog is an AndroidX AlertDialog; it is taken as the latest dialog
        // ShadowDialog recorded and then cast.
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        field(edit.getWindow().getDecorView()).setText("07-5551234");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> "07-5551234".equals(phone.getText().toString())));
    }

    /**
     * Depth-first search with children in index order: it returns the view itself if it is an
     * EditText, otherwise the first EditText found below it, or null when the tree has none.
     */
    static EditText field(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
