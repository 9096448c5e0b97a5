/*
 * Robolectric tests drive the catalogue app end to end: sign in, search, open the first hit's
 * detail page, then act on its format rows. openBook returns that page only once its format list
 * has rows, and row finds a row by label prefix, so the tests do not depend on row order. The
 * checks cover a queued DownloadManager request and a postal-loan reply, a share link that matches
 * the QR screen's data, and a problem report sent from the read menu of a book stored as
 * downloaded.
 */
package catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import annotation.db.EbookDao;
import app.download.BookRecord;
import app.task.LoanBookTask;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.ProblemReportActivity;
import tw.edu.galverex.viis.ntl_vilib.QrCodeDisplayer;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;
import tw.edu.galverex.viis.ntl_vilib.SearchBookContentPage;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /** Opens a found book's detail page, signed in, and returns it with its formats listed. */
    static SearchBookContentPage openBook(String keyword) throws Exception {
        SearchBook search = Catalogue.start();
        Catalogue.login(search, "reader1", "pass1111");
        search.simpleSearchEdit.setText(keyword);
        search.simpleSearchButton.performClick();
        // The results list is the next started screen, and its first row (index 0) is the book
        // opened.
        Catalogue.click(Catalogue.rows(AppHost.openNext(), R.id.pageListView), 0);
        SearchBookContentPage page = (SearchBookContentPage) AppHost.openNext();
        // The return value is dropped: the call is made for its wait, so mediaTypeItems is filled
        // before row() reads it.
        Catalogue.rows(page, R.id.list_media_type);
        return page;
    }

    static int row(SearchBookContentPage page, String label) {
        for (int i = 0; i < page.mediaTypeItems.size(); i++) {
            // Prefix matching keeps similar labels apart: "借閱有聲書(DAISY)" does not start with
            // "有聲書(DAISY)". The first matching row wins.
            if (page.mediaTypeItems.get(i).getDescription().startsWith(label)) {
                return i;
            }
        }
        // The failure lists the page's visible texts, showing which labels did exist.
        throw new AssertionError(label + " not in " + AppHost.visibleTexts(page));
    }

    /** The detail page lists the formats; the DAISY row queues its download, its borrow row a postal loan. */
    @Test
    public void formatsDownloadAndBorrow() throws Exception {
        SearchBookContentPage page = openBook("野鳥");
        assertEquals("臺灣野鳥圖鑑", page.titleView.getText().toString());
        assertEquals(1, page.mediaTypeItems.get(row(page, "電子書")).getPageCount());
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The count taken before the click lets the wait below notice only the new request,
        // whatever earlier tests queued.
        int queued = shadowOf(downloads).getRequestCount();

        Catalogue.click(page.mediaTypeList, row(page, "有聲書(DAISY)"));
        Catalogue.waitUntil(() -> shadowOf(downloads).getRequestCount() > queued);
        // The new request is looked up as queued + 1, the id this test expects it to get, and its
        // uri must name book B0002.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(queued + 1)).getUri().toString().contains("B0002"));

        Catalogue.click(page.mediaTypeList, row(page, "借閱有聲書(DAISY)"));
        // The borrow row asks for confirmation first; confirm presses the positive button of the
        // latest dialog.
        Catalogue.confirm();
        // dialogMessage gives "" while no dialog is showing, so the wait keeps polling until the
        // acceptance text appears.
        Catalogue.waitUntil(() -> Catalogue.dialogMessage().contains("已受理郵寄申請"));
    }

    /** Share sends the book's link; the QR button shows it as a QR code (QrCodeDisplayer). */
    @Test
    public void shareAndQrCarryTheBookLink() throws Exception {
        SearchBookContentPage page = openBook("宇宙");
        page.shareButton.performClick();
        // Share starts a chooser, and the real share intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        // The link is the assertion message, so a failure prints it.
        assertTrue(link, link.contains("B0008") && link.endsWith("?openExternalBrowser=1"));

        page.qrCodeButton.performClick();
        QrCodeDisplayer qr = (QrCodeDisplayer) AppHost.openNext();
        // The QR screen must get exactly the shared link as its "data" extra and must have drawn a
        // bitmap from it.
        assertEquals(link, qr.getIntent().getStringExtra("data"));
        ImageView image = qr.findViewById(R.id.qrcodeImg);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** A downloaded e-book's read row opens the book menu, whose report sends a problem report. */
    @Test
    public void problemReportFromTheReadMenu() throws Exception {
        SearchBook search = Catalogue.start();
        Catalogue.login(search, "reader1", "pass1111");
        LoanBookTask loan = new LoanBookTask(search, "B0004", "EBook", "H0007");
        loan.execute();
        // Waiting for FINISHED only ensures the task has ended before the local record is written;
        // it does not check the result.
        Catalogue.waitUntil(() -> loan.getStatus() == AsyncTask.Status.FINISHED);
        BookRecord downloaded = new BookRecord("B0004");       // as the download chain leaves it
        downloaded.setCoverUrl("三國演義");
        downloaded.setReadState(BookRecord.ReadState.READABLE);
        downloaded.setDownloadStatus(BookRecord.DownloadStatus.COMPLETED);
        // The record is stored before the page opens, so the detail page finds a completed,
        // readable copy and offers the read row.
        new EbookDao().insertBook("R0001", downloaded);
        SearchBookContentPage page = openBook("三國");
        Catalogue.click(page.mediaTypeList, row(page, "閱讀電子書"));
        // The read row opens a popup menu rather than a screen, so it is fetched as the latest
        // popup window.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_report_book_btn).performClick();
        // peekNextStartedActivity leaves the started intent in place for AppHost.openNext to take.
        Catalogue.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        ProblemReportActivity report = (ProblemReportActivity) AppHost.openNext();
        Spinner main = report.findViewById(R.id.main_category_spinner);
        main.setSelection(1);
        // Idling lets the spinner's selection callback run before the form is submitted.
        ShadowLooper.idleMainLooper();
        report.findViewById(R.id.problem_form_submit).performClick();
        // The report screen finishing marks a completed submit, and the toast then confirms the
        // report was received.
        Catalogue.waitUntil(report::isFinishing);
        assertEquals("已收到您的問題回報", ShadowToast.getTextOfLatestToast());
    }
}
