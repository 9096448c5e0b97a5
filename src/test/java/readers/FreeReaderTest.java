/*
 * Checks the free-mode path for an imported plain EPUB: login and fetch set up book B0009, the
 * second row of BookNcxActivity starts VisiFrontEpubActivity, and that reader, with
 * FrontEpubBackgroundService hosted, loads its bundled index page with init options naming spine
 * item ch2. The local server on port 5001 is then expected to return chapter2.xhtml with the
 * second chapter's text.
 */
package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.ralrelix.frontepub.FrontEpubBackgroundService;
import ebook.BookNcxActivity;
import ebook.VisiFrontEpubActivity;
import host.AppHost;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** In free mode, a chapter of an imported plain EPUB opens in the page reader at that chapter. */
@RunWith(RobolectricTestRunner.class)
public class FreeReaderTest {
    /**
     * Portal is started once for the whole class, before any test logs in.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void chosenChapterOpensInFreeReader() throws Exception {
        Shelf.login("reader1", "pass1111");
        Application app = RuntimeEnvironment.getApplication();
        Shelf.fetchEpub("B0009", "H0016", "external_data/");
        BookNcxActivity ncx = Shelf.openImported("B0009", "小熊的森林冒險", 1);
        ListView chapters = ncx.findViewById(R.id.listView);
        // Row 1 is the second chapter, so the reader should start at spine item ch2 rather than
        // the first.
        chapters.performItemClick(chapters.getAdapter().getView(1, null, chapters), 1, 1);
        Intent readerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VisiFrontEpubActivity.class.getName(), readerIntent.getComponent().getClassName());

        // Hosted before the activity is built so the service is available when the reader starts.
        Shelf.hostService(FrontEpubBackgroundService.class);
        ActivityController<VisiFrontEpubActivity> screen = Robolectric.buildActivity(VisiFrontEpubActivity.class, readerIntent).setup();
        VisiFrontEpubActivity reader = screen.get();
        try {
            // the page is handed the second chapter as where to start, and the local server serves it
            assertTrue(AppHost.waitUntil(() -> "file:///android_asset/epub/index.html".equals(shadowOf(reader.webView).getLastLoadedUrl())));
            // The init options are a JSON string; the check matches the readingProgress object's
            // spineId only, and readingState is expected to be 1 at this point.
            assertTrue(reader.readerInitOptions.contains("\"readingProgress\":{\"spineId\":\"ch2\""));
            assertEquals(1, reader.readingState);
            String chapter = Shelf.fetch("http://localhost:5001/OEBPS/chapter2.xhtml");
            assertTrue(chapter != null && chapter.contains("第二章"));
        } finally {
            // Paused, stopped and destroyed in finally so the reader is torn down even when an
            // assertion fails.
            screen.pause().stop().destroy();
        }
    }
}
