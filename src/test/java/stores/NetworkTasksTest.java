/*
 * Runs the app's sign-in, loan, bookshelf-sync and catalogue-search tasks against the portal and
 * checks what they leave behind: the Session singleton, the EbookDao table, the latest alert
 * dialog and the returned BookPage. Every sign-in goes through Steps.signIn, which clears the
 * Session first, so no user carries over from an earlier test. Steps.run executes a task and idles
 * the main looper until it finishes or 10 s pass, so each assertion reads the task's final state.
 */
package stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import annotation.db.EbookDao;
import app.download.Book;
import app.download.BookPage;
import app.download.BookRecord;
import app.download.Session;
import app.task.BookshelfSyncTask;
import app.task.LoadBookTask;
import app.task.LoanBookTask;
import app.task.LoginTask;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/** The online tasks against the stub portal: sign-in, a loan reaching the loan list, search paging. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest {

    @Test
    public void signInFillsTheSession() throws Exception {
        LoginTask login = Steps.signIn(Steps.screen(), "reader3", "pass3333");
        assertTrue(login.isLoggedIn());
        assertEquals("R0003", Session.getInstance().getUserId());
        assertFalse(Session.getInstance().region.isEmpty()); // the token the other tasks send
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginTask login = Steps.signIn(Steps.screen(), "reader3", "wrong");
        // Steps.signIn cleared the Session beforehand, so the null user id below shows that the
        // failed login stored nothing.
        assertFalse(login.isLoggedIn());
        assertTrue(login.isErrorShown());
        assertEquals(null, Session.getInstance().getUserId());
        // The check is only that the dialog text is non-empty, because its wording comes from the
        // server.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertFalse(message.isEmpty());
    }

    @Test
    public void aLoanReachesTheLoanListAndTheEbookTable() throws Exception {
        Activity screen = Steps.screen();
        Steps.signIn(screen, "reader3", "pass3333");
        LoanBookTask loan = Steps.run(new LoanBookTask(screen, "B0009", "EBook", "H0016"));
        assertTrue(loan.isContinued());
        // The loan alone does not fill the Session's shelves; this sync must run before the loop
        // reads them.
        Steps.run(new BookshelfSyncTask(screen));
        boolean onShelf = false;
        for (BookRecord book : Session.getInstance().getShelves()) {
            // The |= keeps the flag true once any record matches, so later records cannot reset
            // it.
            onShelf |= book.getBookId().equals("B0009");
        }
        assertTrue(onShelf);
        // The DAO is looked up under R0003, the user id that the sign-in test shows this account
        // gets.
        BookRecord stored = new EbookDao().findBook("R0003", "B0009");
        assertNotNull(stored);
        assertEquals("小熊的森林冒險", stored.getCoverUrl());
        assertEquals(BookRecord.ReadState.READABLE, stored.readState);
    }

    @Test
    public void aSearchPagesThroughTheCatalogue() throws Exception {
        Activity screen = Steps.screen();
        // The keyword is empty and the page number is left open at the end; adding 1 or 2 to the
        // string gives "...nowPage=1" or "...nowPage=2".
        String search = LibraryNavigator.getBaseUrl() + "/API/SearchBook.asp?keyword=&submitTask=simple&pageSize=3&nowPage=";
        BookPage first = Steps.run(new LoadBookTask(screen, search + 1)).getBookInfo();
        BookPage second = Steps.run(new LoadBookTask(screen, search + 2)).getBookInfo();
        List<Book> books = second.getBooks();
        assertEquals(2, second.getPageNumber());
        assertEquals(3, books.size());
        // The index counts across pages starting at 1. With 3 books per page, page 1 holds indexes
        // 1 to 3, so page 2 starts at (2 - 1) * 3 + 1 = 4.
        assertEquals(4, books.get(0).getIndex());
        assertNotEquals(first.getBooks().get(0).bookId, books.get(0).bookId);
    }
}
