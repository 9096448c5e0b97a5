/*
 * Tests borrow history, which openHistory reaches from Personal through the lend_list_unreadable
 * row. The first test waits for the portal's list, filters it by 三國 with the keyword button, and
 * long-presses the single match to check its format dialog. The second test first borrows five
 * e-books with LoanBookTask. It then takes the same path and picks the dialog's first item. It
 * expects the refusal toast, and it expects the Ebook entry for R0001 and B0004 to stay
 * UN_DOWNLOAD.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import annotation.db.EbookDao;
import app.download.BookRecord;
import app.task.LoanBookTask;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.BorrowHistoryActivity;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Borrow history loads from the portal, filters by title and offers a book's formats. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Test
    public void historyListsFiltersAndOffersFormats() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        BorrowHistoryActivity history = openHistory(first);
        ListView list = history.findViewById(R.id.pageListView);
        // The list fills from the portal off the main thread, so the test polls until at least one
        // row exists before it filters.
        assertTrue(AppHost.waitUntil(() -> list.getCount() > 0));

        ((EditText) history.findViewById(R.id.edit_query)).setText("三國");
        history.findViewById(R.id.btn_keyword_query).performClick();
        // Filtering takes effect on the click itself: one record matches, and its branch field
        // carries the title.
        assertEquals(1, list.getCount());
        assertEquals("三國演義", history.adapter.getBorrowRecords().get(0).getBranch());

        // The listener is called directly with a null view; position 0 is the filtered match.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("三國演義", dialog.getTitle().toString());
        assertTrue(dialog.getItems()[0].toString().startsWith("下載"));
    }

    /** At the loan limit the portal refuses a history e-book's files: the book is left not downloaded and the refusal shown. */
    @Test
    public void refusedDownloadLeavesTheBookNotDownloaded() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        // Each pair is a book id and a holding id lent as EBook; the five loans are run one after
        // another, each finished before the next starts.
        for (String[] book : new String[][] {{"B0001", "H0001"}, {"B0002", "H0003"}, {"B0006", "H0011"}, {"B0007", "H0013"}, {"B0009", "H0016"}}) {
            Steps.run(new LoanBookTask(first, book[0], "EBook", book[1]));
        }
        BorrowHistoryActivity history = openHistory(first);
        ListView list = history.findViewById(R.id.pageListView);
        assertTrue(AppHost.waitUntil(() -> list.getCount() > 0));
        ((EditText) history.findViewById(R.id.edit_query)).setText("三國");
        history.findViewById(R.id.btn_keyword_query).performClick();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 0 is the entry whose label starts with 下載, as checked in the first test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertTrue(AppHost.waitUntil(() -> "請先借閱本書".equals(ShadowToast.getTextOfLatestToast())));
        // The refusal must leave the stored record of this reader and book not downloaded.
        assertEquals(BookRecord.DownloadStatus.UN_DOWNLOAD, new EbookDao().findBook("R0001", "B0004").getDownloadStatus());
    }

    /**
     * Starts Personal with needLogin and taps the row titled by the lend_list_unreadable string;
     * the caller must already be signed in.
     */
    private static BorrowHistoryActivity openHistory(Activity first) throws Exception {
        first.startActivity(new Intent(first, Personal.class).putExtra("needLogin", "true"));
        Activity personal = AppHost.openNext();
        Steps.tapRow((ListView) personal.findViewById(R.id.login_listview), personal.getString(R.string.lend_list_unreadable));
        return (BorrowHistoryActivity) AppHost.openNext();
    }
}
