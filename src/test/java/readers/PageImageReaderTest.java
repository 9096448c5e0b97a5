/*
 * Builds a two-page fixed-layout book whose spine items are minimal one-page PDFs of a given size,
 * opens its chapter list through openPageBook, and checks that the first row starts
 * VisiReaderActivity. That reader is expected to put page 0 into the shared PageCache, scaled to
 * the screen width, and show it as the current page. openPageBook is package-visible, so
 * ReadModeTest opens the same book.
 */
package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pagecache.PageCache;
import app.welderia.FileUtils;
import ebook.BookNcxActivity;
import ebook.VisiReaderActivity;
import host.AppHost;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** A plain page-image book (one PDF page a spine item) opens in the page-image reader from BookNcxActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageImageReaderTest {
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void pdfPageBookOpensOnItsFirstPageAtThePageSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BookNcxActivity ncx = openPageBook(app);
        // isEpub is expected to be false for this book, whose spine holds PDF files only.
        assertFalse(ncx.isEpub);
        ListView chapters = ncx.findViewById(R.id.listView);
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        Intent readerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VisiReaderActivity.class.getName(), readerIntent.getComponent().getClassName());

        VisiReaderActivity reader = Robolectric.buildActivity(VisiReaderActivity.class, readerIntent).setup().get();
        // PageCache is a single shared instance; the bitmap of page 0 is polled, since it need not
        // be rendered when setup returns.
        assertTrue(AppHost.waitUntil(() -> PageCache.getInstance().getBitmap(0) != null));
        Bitmap page = PageCache.getInstance().getBitmap(0);
        // the 300x400 page, fitted to the screen's width
        DisplayMetrics screen = reader.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, page.getWidth());
        // Height keeps the 300:400 aspect of the MediaBox: a 480 px wide screen gives 480 * 400 /
        // 300 = 640 px, multiplying first so the integer division loses nothing.
        assertEquals(screen.widthPixels * 400 / 300, page.getHeight());
        assertEquals(0, reader.getCurrentPageIndex());
        // The cached bitmap must be the one drawn by the current child of pageView, so the reader
        // shows page 0 from the cache.
        assertEquals(page, ((BitmapDrawable) reader.pageView.getCurrentChild().getDrawable()).getBitmap());
    }

    /** Signs in, makes the page book and opens its chapter list in page mode as the cloud import does. */
    static BookNcxActivity openPageBook(Application app) throws Exception {
        Shelf.login("reader1", "pass1111");
        // 300 and 400 become each PDF page's MediaBox width and height, the size the first test
        // scales from.
        pageBook(FileUtils.getExternalFilesPath(app) + "external_data/P0001/", 300, 400);
        return Shelf.openImported("P0001", "圖像書", 3);
    }

    /** A fixed-layout book whose spine items are one-page PDF files, unpacked into dir. */
    private static void pageBook(String dir, int width, int height) throws Exception {
        Shelf.write(dir + "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        Shelf.write(dir + "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>圖像書</dc:title>"
                + "<dc:identifier id=\"bookid\">urn:test:P0001</dc:identifier><meta property=\"rendition:layout\">pre-paginated</meta></metadata>"
                + "<manifest><item id=\"p1\" href=\"page1.pdf\" media-type=\"application/pdf\"/>"
                + "<item id=\"p2\" href=\"page2.pdf\" media-type=\"application/pdf\"/></manifest>"
                + "<spine><itemref idref=\"p1\"/><itemref idref=\"p2\"/></spine></package>");
        // Both pages get identical content, so each spine item is a one-page PDF of the same size.
        for (String name : new String[] {"page1.pdf", "page2.pdf"}) {
            // Object 1 is the catalog pointing to page tree 2, whose single kid is page object 3
            // with MediaBox [0 0 width height].
            Shelf.write(dir + "OEBPS/" + name, "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                    + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                    + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox [0 0 " + width + " " + height + "]>>endobj\n"
                    + "trailer<</Root 1 0 R>>\n%%EOF\n");
        }
    }
}
