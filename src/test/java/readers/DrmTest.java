package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.bookmenu.BookMenuPopup;
import app.download.BookRecord;
import app.download.Session;
import com.jaltetix.drm.agent.domain.DRMActions;
import com.ralrelix.frontepub.FrontEpubBackgroundService;
import ebook.NtlFrontEpubActivity;
import host.AppHost;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import util.VisiDRMHelper;

/** Login sets up DRM, which refuses; a book with a DRM header is refused on open. */
@RunWith(RobolectricTestRunner.class)
public class DrmTest {
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void protectedBookIsRefusedOnOpen() throws Exception {
        Shelf.login("reader3", "pass3333");
        // login ran the DRM user setup and went on when the licence side refused it
        assertEquals("R0003", Session.getInstance().getUserId());
        VisiDRMHelper drm = LibraryNavigator.getDrmHelper();
        assertFalse(drm.isLoggedIn());
        String root = Shelf.downloadEpub("B0007", "H0013");
        protect(new File(root, "JALTETIX/content.dcf"), "0123456789abcdef0123456789abcdef");

        // no right is stored for the asset in the header: the rights check refuses with A017
        try {
            drm.fetchContent(root, DRMActions.DISPLAY.getValue(), "epub");
            throw new AssertionError("opened");
        } catch (Exception e) {
            assertEquals("A017", e.getMessage());
        }

        // so the reader's local server never starts, and no chapter is served
        Activity loans = Robolectric.buildActivity(Activity.class).setup().get();
        BookRecord book = new BookRecord("B0007");
        book.setTitle("B0007");
        book.setCoverUrl("紅樓夢");
        new BookMenuPopup(loans, book).openBook(book);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Shelf.hostService(FrontEpubBackgroundService.class);
        ActivityController<NtlFrontEpubActivity> screen = Robolectric.buildActivity(NtlFrontEpubActivity.class, started).setup();
        try {
            assertTrue(AppHost.waitUntil(() -> "file:///android_asset/epub/index.html".equals(shadowOf(screen.get().webView).getLastLoadedUrl())));
            Thread.sleep(500);
            assertNull(Shelf.fetch("http://localhost:5001/OEBPS/chapter1.xhtml"));
            assertNull(screen.get().drmId);
        } finally {
            screen.pause().stop().destroy();
        }
    }

    /** A DRM content file: an ftyp box, then the hdcf header box (1+1+8+32+512 bytes, the asset id at 10). */
    private static void protect(File file, String assetId) throws Exception {
        byte[] header = new byte[554];
        System.arraycopy(assetId.getBytes(StandardCharsets.US_ASCII), 0, header, 10, 32);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(16);
        out.writeBytes("ftypdcf1");
        out.writeInt(0);
        out.writeInt(8 + header.length);
        out.writeBytes("hdcf");
        out.write(header);
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(bytes.toByteArray());
        }
    }
}
