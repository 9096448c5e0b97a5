/*
 * Registers readers on the form the portal describes. fillForm opens RegisterActivity and waits
 * for registerField. It then moves past the note, checks that every field zone is visible and
 * fills each one, setting the birthday through its date picker and then the country and zipcode
 * spinners. The tests submit with a proof file, without one, and with an account already in use.
 * Each reads the outcome from the latest toast and from whether the form finishes.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.RegisterActivity;
import tw.edu.galverex.viis.ntl_vilib.TermsUrlActivity;

/** Register a reader on the form the portal describes, with a proof file. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** Opens the form, reads the note, and fills in every field the portal asks for. */
    private static RegisterActivity fillForm(String account) throws Exception {
        RegisterActivity form = Ui.open(RegisterActivity.class);
        // registerField becoming non-null is taken as the sign that the field description has
        // arrived and the zones are built.
        Ui.waitFor("the registration form", () -> form.registerField != null);
        form.describeNextButton.performClick();
        for (View zone : new View[] {form.patronTypesZone, form.readerCodeZone, form.passwordZone, form.usernameZone,
                form.sexZone, form.birthdayZone, form.emailZone, form.addressZone, form.cellPhoneZone, form.proofCopyZone}) {
            assertEquals(View.VISIBLE, zone.getVisibility());
        }
        form.readerCodeEdit.setText(account);
        form.passwordEdit.setText("secret99");
        form.usernameEdit.setText("張小華");
        form.sexSpinner.setSelection(1);
        form.birthdayEdit.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (1990, 0, 2) is 2 January 1990, which the first
        // test expects shown as "1990/01/02".
        picker.updateDate(1990, 0, 2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the dialog button, and later by the country
        // selection, before the next field is set.
        ShadowLooper.idleMainLooper();
        form.countrySpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        form.zipcodeSpinner.setSelection(1);
        form.presentAddressEdit.setText("中山路1號");
        form.termsCheckBox.setChecked(true);
        return form;
    }

    @Test
    public void registersAReaderWithAProofFile() throws Exception {
        RegisterActivity form = fillForm("newreader");
        assertEquals("1990/01/02", form.birthdayEdit.getText().toString());
        form.termsLink.performClick();
        TermsUrlActivity terms = Ui.follow(form, TermsUrlActivity.class);
        assertEquals(LibraryNavigator.registerAnnexApi, shadowOf(terms.webView).getLastLoadedUrl());

        File proof = new File(form.getFilesDir(), "proof.jpg");
        // Writes a small file in the app's files folder to hand back as the picked proof.
        Files.write(proof.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // Looked up by the id "buttonUploadFile10".hashCode(), so this must match the id the form
        // gives its upload button.
        form.findViewById("buttonUploadFile10".hashCode()).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // Answers the pick request with RESULT_OK and the file's Uri, as a system chooser would;
        // the form then lists the name "proof.jpg".
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(proof)));
        assertEquals("proof.jpg", form.fileNameList.get(0));

        form.registerNextButton.performClick();
        // A successful upload closes the form, and the latest toast then counts the uploaded
        // files.
        Ui.waitFor("the upload", form::isFinishing);
        assertEquals("已上傳1個檔案", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeringWithoutAProofFileClosesTheForm() throws Exception {
        RegisterActivity form = fillForm("noproof");
        form.registerNextButton.performClick();
        Ui.waitFor("the registration", form::isFinishing);
        assertEquals("註冊成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakenAccountIsRefused() throws Exception {
        RegisterActivity form = fillForm("reader1");
        form.registerNextButton.performClick();
        // Waits on the toast rather than on finishing, since a refused account must leave the form
        // open.
        Ui.waitFor("the portal's answer", () -> "此帳號已被使用".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!form.isFinishing());
    }
}
