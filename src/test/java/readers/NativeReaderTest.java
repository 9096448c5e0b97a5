/*
 * Covers two paths into the listen reader for books under external_data: an imported plain EPUB
 * whose second row starts VisiListenEpubActivity with startIndex 1, and a generated one-page
 * fixed-layout book whose media overlay is played from the reader's media bar. overlayBook writes
 * that second book's container, package, nav, page and SMIL files. The test then feeds the page's
 * JS bridge a document size and the paragraph rectangles, waits for the media button to show, and
 * advances the main looper to move through the clips.
 */
package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.welderia.FileUtils;
import com.ralrelix.newepub.NewBTWebView;
import ebook.BookNcxActivity;
import ebook.VisiListenEpubActivity;
import host.AppHost;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** An imported plain EPUB opens in BookNcxActivity and its chapter in the listen reader. */
@RunWith(RobolectricTestRunner.class)
public class NativeReaderTest {
    /**
     * Portal is started once for the class, before either test logs in.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void importedEpubChapterOpensInListenReader() throws Exception {
        Shelf.login("reader1", "pass1111");
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shelf.fetchEpub("B0009", "H0016", "external_data/");
        BookNcxActivity ncx = Shelf.openImported("B0009", "小熊的森林冒險", 2);
        ListView chapters = ncx.findViewById(R.id.listView);
        // Two rows, one per chapter of B0009.
        assertEquals(2, chapters.getAdapter().getCount());

        chapters.performItemClick(chapters.getAdapter().getView(1, null, chapters), 1, 1);
        Intent readerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VisiListenEpubActivity.class.getName(), readerIntent.getComponent().getClassName());
        // startIndex carries the tapped row's position; the -1 default makes a missing extra fail
        // the check.
        assertEquals(1, readerIntent.getIntExtra("startIndex", -1));
        VisiListenEpubActivity reader = Robolectric.buildActivity(VisiListenEpubActivity.class, readerIntent).setup().get();
        // The sentences of chapter index 1, joined with no separator, are expected to contain the
        // book's title.
        assertTrue(String.join("", reader.loadSentences(1)).contains("小熊的森林冒險"));
    }

    /** The media-overlay bar plays a page's clips in order on through a change of audio file. */
    @Test
    public void mediaOverlayPlaysOnPastTheSwitchToAnotherAudioFile() throws Exception {
        Shelf.login("reader1", "pass1111");
        Application app = RuntimeEnvironment.getApplication();
        // Written under the same external_data/ folder that fetchEpub uses in the first test, with
        // M0001 as both the folder name and the id given to openImported.
        overlayBook(FileUtils.getExternalFilesPath(app) + "external_data/M0001/");
        ListView chapters = Shelf.openImported("M0001", "有聲繪本", 2).findViewById(R.id.listView);
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        VisiListenEpubActivity reader = Robolectric.buildActivity(VisiListenEpubActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // the host's media decoder: every local file plays for 60 s
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // the page's script reports its size and where its three overlay paragraphs lie
        NewBTWebView page = reader.getEpubViewByPageObject(reader.getPageList().get(reader.getStartPosition())).webView;
        // The bridge calls below are made only once the page has loaded its data, so they reach a
        // page that is already present.
        assertTrue(AppHost.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        // 320 by 470 is passed for both size pairs; the paragraph boxes below all lie within that
        // 320 px width.
        page.jsBridge.documentSize(320, 470, 320, 470);
        // Each entry pairs a paragraph id from page1.xhtml with its box; the boxes are 20 px tall
        // and start 30 px apart, at tops 0, 30 and 60.
        page.jsBridge.mediaElement("{\"list\":[{\"id\":\"t1\",\"rect\":\"{'left':0,'top':0,'right':300,'bottom':20}\"},"
                + "{\"id\":\"t2\",\"rect\":\"{'left':0,'top':30,'right':300,'bottom':50}\"},"
                + "{\"id\":\"t3\",\"rect\":\"{'left':0,'top':60,'right':300,'bottom':80}\"}]}");
        View mediaButton = reader.findViewById(R.id.mediaBtn);
        // Polled, since the media button is expected to show only after the overlay elements have
        // been reported.
        assertTrue(AppHost.waitUntil(() -> mediaButton.getVisibility() == View.VISIBLE));

        mediaButton.performClick();
        // The play button sits in the popup window that the media button opened, so it is found
        // through the latest popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.epubMusicPlayBtn).performClick();
        // t1 plays from a.mp3 for 1 s, then t2 and t3 from b.mp3: 2.5 s on, the overlay has moved from t2 to t3
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // The last URL loaded into the page is the highlight script call, whose arguments are the
        // previous id, the next id and the CSS class, here t2, t3 and my-media-overlay-active.
        assertEquals("javascript:mediaOverlayHighLight('t2', 't3', 'my-media-overlay-active');", shadowOf(page).getLastLoadedUrl());
    }

    /** An EPUB 3 fixed-layout book of one page whose media overlay reads its three paragraphs from two audio files. */
    private static void overlayBook(String dir) throws Exception {
        // container.xml names OEBPS/content.opf as the only rootfile.
        Shelf.write(dir + "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        // The pre-paginated layout makes the book fixed-layout; page1's manifest item names s1 as
        // its media-overlay, tying it to page1.smil, and both audio files are listed.
        Shelf.write(dir + "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>有聲繪本</dc:title>"
                + "<dc:identifier id=\"bookid\">urn:test:M0001</dc:identifier><meta property=\"rendition:layout\">pre-paginated</meta></metadata>"
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + "<item id=\"p1\" href=\"page1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s1\"/>"
                + "<item id=\"s1\" href=\"page1.smil\" media-type=\"application/smil+xml\"/>"
                + "<item id=\"a\" href=\"a.mp3\" media-type=\"audio/mpeg\"/><item id=\"b\" href=\"b.mp3\" media-type=\"audio/mpeg\"/></manifest>"
                + "<spine><itemref idref=\"p1\"/></spine></package>");
        Shelf.write(dir + "OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>目錄</title></head>"
                + "<body><nav epub:type=\"toc\"><ol><li><a href=\"page1.xhtml\">第一頁</a></li></ol></nav></body></html>");
        // The paragraph ids t1, t2 and t3 are the ones the SMIL text sources and the bridge
        // rectangles refer to.
        Shelf.write(dir + "OEBPS/page1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>第一頁</title></head>"
                + "<body><p id=\"t1\">小熊醒來。</p><p id=\"t2\">小熊出門。</p><p id=\"t3\">小熊回家。</p></body></html>");
        // Each par pairs a text fragment with an audio clip; m3 reuses b.mp3 from 1 s, so the only
        // change of file is from a.mp3 to b.mp3 after m1, and m2 to m3 stays in one file.
        Shelf.write(dir + "OEBPS/page1.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>"
                + "<par id=\"m1\"><text src=\"page1.xhtml#t1\"/><audio src=\"a.mp3\" clipBegin=\"0s\" clipEnd=\"1s\"/></par>"
                + "<par id=\"m2\"><text src=\"page1.xhtml#t2\"/><audio src=\"b.mp3\" clipBegin=\"0s\" clipEnd=\"1s\"/></par>"
                + "<par id=\"m3\"><text src=\"page1.xhtml#t3\"/><audio src=\"b.mp3\" clipBegin=\"1s\" clipEnd=\"2s\"/></par></body></smil>");
    }
}
