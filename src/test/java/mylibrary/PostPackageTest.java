/*
 * Signs in reader3 and mails an audio loan with LoanBookTask so that a delivery is in process. It
 * then walks from Personal through 郵包處理進度 and 處理中 to the delivery list. It checks the title of the
 * single row and taps that row's cancel button. It confirms, acknowledges the result dialog and
 * expects the list to be empty. Each dialog is read with Steps.answer, which clears Robolectric's
 * dialog record after returning one.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.task.LoanBookTask;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.PostPackageListItemPage;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Postal deliveries by state, and cancelling one in process. */
@RunWith(RobolectricTestRunner.class)
public class PostPackageTest {
    @Test
    public void processingDeliveryIsListedAndCancelled() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader3", "pass3333");
        // an audio loan is mailed: the portal opens a delivery case in process
        Steps.run(new LoanBookTask(first, "B0001", "MP3", "H0002"));
        first.startActivity(new Intent(first, Personal.class).putExtra("needLogin", "true"));
        Activity personal = AppHost.openNext();
        Steps.tapRow((ListView) personal.findViewById(R.id.login_listview), "郵包處理進度");
        Activity types = AppHost.openNext();
        ListView typeList = types.findViewById(R.id.listview);
        // The type list gets its adapter only once its data arrive, so tapRow waits for that.
        assertTrue(AppHost.waitUntil(() -> typeList.getAdapter() != null));
        Steps.tapRow(typeList, "處理中");
        PostPackageListItemPage page = (PostPackageListItemPage) AppHost.openNext();
        ListView mails = page.findViewById(R.id.News_ListView);
        assertEquals(1, mails.getCount());
        // The row view is built straight from the adapter, so one row can be read without laying
        // out the list.
        View row = mails.getAdapter().getView(0, null, mails);
        assertEquals("小王子", ((android.widget.TextView) row.findViewById(R.id.Post_Title)).getText().toString());

        // Clears any dialog left from earlier steps, so the next answer is the cancel
        // confirmation.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        row.findViewById(R.id.cancelBtn).performClick();
        Steps.answer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog result = Steps.answer();
        assertEquals("已取消郵寄申請", shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the acknowledgment posted to the main looper, so the list's update is applied
        // before the count is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, ((ListView) page.findViewById(R.id.News_ListView)).getCount());
    }
}
