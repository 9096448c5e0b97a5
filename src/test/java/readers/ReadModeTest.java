/*
 * Uses the page book from PageImageReaderTest and, for each of four choices in the dialog that
 * btn_switch opens, confirms the choice, taps the first chapter and checks which reader activity
 * the resulting intent names. The intent from the last choice, pdf mode, then builds
 * VisiReaderActivity, whose bookmark and back buttons should leave one row in the list once
 * tagLabel is clicked.
 */
package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ebook.BookNcxActivity;
import ebook.VisiEpubActivity;
import ebook.VisiListenEpubActivity;
import ebook.VisiReaderActivity;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** 切換介面 chooses each reader of a page book; the page reader in big buttons makes a label with its bookmark button. */
@RunWith(RobolectricTestRunner.class)
public class ReadModeTest {
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void eachReadModeOpensItsReaderAndBookmarkMakesALabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BookNcxActivity ncx = PageImageReaderTest.openPageBook(app);
        ListView chapters = ncx.findViewById(R.id.listView);
        // modes and readers are parallel arrays indexed by i; listen mode and big-button mode both
        // lead to VisiListenEpubActivity.
        int[] modes = {R.id.item_free_mode, R.id.item_listen_mode, R.id.item_big_button, R.id.item_pdf_mode};
        Class<?>[] readers = {VisiEpubActivity.class, VisiListenEpubActivity.class, VisiListenEpubActivity.class, VisiReaderActivity.class};
        Intent readerIntent = null;
        for (int i = 0; i < modes.length; i++) {
            ncx.findViewById(R.id.btn_switch).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(modes[i]).performClick();
            // The positive button applies the selected mode before the chapter tap, so the next
            // started intent reflects that choice.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
            readerIntent = shadowOf(app).getNextStartedActivity();
            assertEquals(readers[i].getName(), readerIntent.getComponent().getClassName());
        }

        // readerIntent holds the intent from the last pass, the pdf mode.
        VisiReaderActivity reader = Robolectric.buildActivity(VisiReaderActivity.class, readerIntent).setup().get();
        reader.findViewById(R.id.reader_bookmark_btn).performClick();
        reader.findViewById(R.id.reader_back_btn).performClick();
        // The back button is expected to finish the reader.
        assertTrue(reader.isFinishing());
        ncx.findViewById(R.id.tagLabel).performClick();
        // One row after tagLabel is clicked, the bookmark taken in the page reader.
        assertEquals(1, chapters.getAdapter().getCount());
    }
}
