/*
 * Drives a loaned EPUB from download through the Loans book menu into the web reader and back out.
 * Shelf.login and Shelf.downloadEpub put the session and the unzipped book in place.
 * BookMenuPopup.openBook must then start NtlFrontEpubActivity with that folder as "bookRoot".
 * Shelf.hostService sets up the reader's overlay service before the activity is built. While the
 * reader is up, the test checks the local chapter server and the asset page, then feeds progress
 * and bookmark events through the JavaScript bridge. After the screen is destroyed it reads the
 * bookmark and last place back from the DAOs and expects the chapter server to be gone.
 */
package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import annotation.db.EpubBookmarkDao;
import app.bookmenu.BookMenuPopup;
import app.download.BookRecord;
import app.download.MediaItem;
import app.download.Session;
import app.library.LastPlaceDao;
import com.ralrelix.frontepub.FrontEpubBackgroundService;
import ebook.NtlFrontEpubActivity;
import host.AppHost;
import host.Portal;
import model.Bookmark;

/** The web EPUB reader opens a plain loaned EPUB from Loans. */
@RunWith(RobolectricTestRunner.class)
public class WebEpubReaderTest {
    @BeforeClass
    public static void portal() throws Exception {
        // Runs once, before any test in the class; the login and the EPUB download below both go
        // to the portal.
        Portal.start();
    }

    @Test
    public void loanedEpubOpensServesChaptersAndKeepsPositionAndBookmark() throws Exception {
        Shelf.login("reader1", "pass1111");
        // The returned root is the app's external files path plus "B0006/", and the intent's
        // "bookRoot" extra must equal it exactly, trailing slash included.
        String root = Shelf.downloadEpub("B0006", "H0011");
        Activity loans = Robolectric.buildActivity(Activity.class).setup().get();
        BookRecord book = new BookRecord("B0006");
        book.setTitle("B0006");
        book.setCoverUrl("環島旅行手記");
        new BookMenuPopup(loans, book).openBook(book);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NtlFrontEpubActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(root, started.getStringExtra("bookRoot"));

        // Must come before the activity is built: hostService registers the service's binder for
        // bindService, so when the reader binds during create it reaches a service that is already
        // created and started.
        Shelf.hostService(FrontEpubBackgroundService.class);
        ActivityController<NtlFrontEpubActivity> screen = Robolectric.buildActivity(NtlFrontEpubActivity.class, started).setup();
        NtlFrontEpubActivity reader = screen.get();
        try {
            // the local server serves the book's chapters; the page comes from the app's assets
            assertTrue(AppHost.waitUntil(() -> {
                // Shelf.fetch turns any failure into null, so the wait keeps polling until the
                // server answers with the chapter text.
                String chapter = Shelf.fetch("http://localhost:5001/OEBPS/chapter1.xhtml");
                return chapter != null && chapter.contains("第一章");
            }));
            assertTrue(AppHost.waitUntil(() -> "file:///android_asset/epub/index.html".equals(shadowOf(reader.webView).getLastLoadedUrl())));
            try (InputStream page = reader.getAssets().open("epub/index.html")) {
                assertTrue(new String(page.readAllBytes(), "UTF-8").contains("ralrelix-reader-root"));
            }

            // the page's events, as its script posts them through the bridge
            reader.jsBridge.flipToItem("{\"type\":\"DID_UPDATE_READING_PROGRESS\",\"spineId\":\"ch2\",\"spineIndex\":1,\"position\":0.5}");
            // The DAO checks after destroy expect the cfi "/4/2" from this bookmark and the
            // spineId "ch2" from the progress event above to have been stored.
            reader.jsBridge.updateBookmarks("{\"type\":\"DID_UPDATE_BOOKMARKS\",\"bookmarks\":[{\"spineId\":\"ch2\",\"cfi\":\"/4/2\","
                    + "\"chapterTitle\":\"第二章\",\"createTime\":1700000000000,\"text\":\"第二章書籤\",\"status\":\"1\"}]}");
        } finally {
            // Runs in finally so the activity is torn down even when an assertion inside fails,
            // and before the DAO checks read what the screen stored.
            screen.pause().stop().destroy();
        }
        List<Bookmark> marks = new EpubBookmarkDao().getActiveBookmarks("B0006");
        assertEquals("/4/2", marks.get(0).getCfi());
        MediaItem place = new LastPlaceDao().findLatestActive("B0006", "ebook", null, Session.getInstance().getUserId());
        assertNotNull(place);
        assertEquals("ch2", place.getPath());
        // Shelf.fetch returns null on any exception, so null here means the chapter URL no longer
        // answers at all once the screen is gone.
        assertNull(Shelf.fetch("http://localhost:5001/OEBPS/chapter1.xhtml"));
    }
}
