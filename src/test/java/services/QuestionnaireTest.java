/*
 * Runs a questionnaire end to end. openForm goes from the two-row questionnaire list to the first
 * entry's content and checks its subject. It then opens the generated form once the field tagged
 * "12" exists. One test picks the second option of that radio group, submits, confirms the success
 * dialog and expects the form to finish. The other submits with it unanswered and expects a
 * required-field message naming the question.
 */
package services;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.edu.galverex.viis.ntl_vilib.GenerateFormSignUpActivity;
import tw.edu.galverex.viis.ntl_vilib.QuestionnaireContentActivity;
import tw.edu.galverex.viis.ntl_vilib.QuestionnaireListActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Answer a questionnaire through its generated form. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    private static GenerateFormSignUpActivity openForm() throws Exception {
        QuestionnaireListActivity list = Ui.open(QuestionnaireListActivity.class);
        ListView rows = list.findViewById(R.id.pageListView);
        Ui.waitFor("the questionnaire list", () -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(null, 0, 0);
        QuestionnaireContentActivity content = Ui.follow(list, QuestionnaireContentActivity.class);
        TextView subject = content.findViewById(R.id.txt_subject);
        Ui.waitFor("the questionnaire", () -> subject.getText().length() > 0);
        assertEquals("讀者滿意度調查", subject.getText().toString());
        content.findViewById(R.id.btn_fill_in).performClick();
        GenerateFormSignUpActivity form = Ui.follow(content, GenerateFormSignUpActivity.class);
        // Tag "12" is the radio group both tests use, so its presence is what marks the form as
        // built.
        Ui.waitFor("the form", () -> form.container.findViewWithTag("12") != null);
        return form;
    }

    @Test
    public void answersAQuestionnaire() throws Exception {
        GenerateFormSignUpActivity form = openForm();
        RadioGroup overall = (RadioGroup) form.container.findViewWithTag("12");
        overall.getChildAt(1).performClick();
        EventsTest.clickButton(form.container, "送出");
        Ui.waitFor("the portal's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "上傳成功".equals(EventsTest.shownMessage()));
        // Presses OK on the success dialog, then idles the main looper so work that button posts
        // has run before isFinishing is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, form.isFinishing());
    }

    @Test
    public void aRequiredQuestionLeftOpenStopsTheSubmit() throws Exception {
        GenerateFormSignUpActivity form = openForm();
        // No wait is needed: the required-field message is expected straight after the click.
        EventsTest.clickButton(form.container, "送出");
        assertEquals("欄位必填:整體滿意度", EventsTest.shownMessage());
    }
}
