/*
 * Borrows B0007 as an e-book and signs in again, then checks the Ebook table record, whose
 * cover-URL field holds the title. Next it opens the loans list from Personal and clicks the
 * book's title to get its popup menu. It renews and returns the book through the menu buttons and
 * reads each outcome from the next message dialog. Finally it checks that the stored read state is
 * RETURNED. openLoans and rowTitled are package-visible so that other tests can reuse them.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import annotation.db.EbookDao;
import app.download.BookRecord;
import app.download.Session;
import app.task.LoanBookTask;
import ebook.LendListActivity;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.R;

/** A borrowed e-book reaches the Ebook table and Loans; its menu renews and returns it. */
@RunWith(RobolectricTestRunner.class)
public class LoansTest {
    @Test
    public void borrowedBookIsListedRenewedAndReturned() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        Steps.run(new LoanBookTask(first, "B0007", "EBook", "H0013"));
        // Signing in again reruns LoginTask and BookshelfSyncTask after the loan, so the lookup
        // that follows sees what they store.
        Steps.signIn(first, "reader1", "pass1111");
        BookRecord stored = new EbookDao().findBook("R0001", "B0007");
        assertNotNull("the loan reaches the Ebook table", stored);
        assertEquals("紅樓夢", stored.getCoverUrl());

        LendListActivity loans = openLoans(first);
        View row = rowTitled(loans, "紅樓夢");
        row.performClick();
        // The row click shows a PopupWindow rather than an activity, so it is taken from the
        // shadow application's latest popup.
        PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        menu.getContentView().findViewById(R.id.menu_renew_book_btn).performClick();
        // Steps.answer also clears the dialog record, so the return step below reads its own
        // dialog and not this one.
        assertTrue(shadowOf(Steps.answer()).getMessage().toString().startsWith("續借成功"));

        menu.getContentView().findViewById(R.id.menu_return_book_btn).performClick();
        assertEquals("還書成功", shadowOf(Steps.answer()).getMessage().toString());
        assertEquals(BookRecord.ReadState.RETURNED, new EbookDao().findBook("R0001", "B0007").getReadState());
    }

    /**
     * Goes through Personal's lend_list_readable row; the caller must be signed in.
     */
    static LendListActivity openLoans(Activity from) throws Exception {
        from.startActivity(new android.content.Intent(from, tw.edu.galverex.viis.ntl_vilib.Personal.class).putExtra("needLogin", "true"));
        Activity personal = AppHost.openNext();
        Steps.tapRow((ListView) personal.findViewById(R.id.login_listview), personal.getString(R.string.lend_list_readable));
        return (LendListActivity) AppHost.openNext();
    }

    static View rowTitled(LendListActivity loans, String title) {
        RecyclerView list = loans.findViewById(R.id.lend_list_recycle_view);
        // Measuring and laying out at a fixed 1080 by 4000 makes the RecyclerView bind view
        // holders; a row placed below that height would have no holder, and the lookup would give
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Adapter items sit one position below their rows because position 0 is the header. Item i
        // is shown at position i + 1, for example item 0 at position 1, and the loop stops one
        // short of getItemCount.
        for (int i = 0; i < loans.bookAdapter.getItemCount() - 1; i++) {
            Object item = loans.bookAdapter.getItem(i);
            if (item instanceof Map && title.equals(((Map<?, ?>) item).get("title"))) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i + 1); // row 0 is the header
                return holder.itemView.findViewById(R.id.title_view);
            }
        }
        throw new AssertionError("no loan " + title);
    }
}
