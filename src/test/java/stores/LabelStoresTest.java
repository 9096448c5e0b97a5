/*
 * Writes labels through LabelStore, last positions through LastPlaceDao and MP3 records through
 * AudioDownloadChecker, then reads each back by book, hold and user. The label helper maps player
 * fields onto TransferDetail: errorMessage is the book, retryCount the chapter, totalBytes the
 * position in milliseconds, label the hold and note the user. The sync test pushes a label with
 * SyncManager and queries the server's DataService over HTTP to see it stored. It then deletes the
 * local label and sync times and syncs again to pull the label back.
 */
package stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.Book;
import app.download.MediaItem;
import app.download.Session;
import app.download.TransferDetail;
import app.library.AudioDownloadChecker;
import app.library.LabelStore;
import app.library.LastPlaceDao;
import database.DatabaseHelper;
import sync.SyncManager;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/** Labels, last positions and MP3 download records kept in vil.db, and the cloud sync of labels. */
@RunWith(RobolectricTestRunner.class)
public class LabelStoresTest {

    /** A player label as EDotChapterListPage.addBookmark writes it. */
    private static TransferDetail label(String bookId, String holdId, int chapter, long millis) {
        TransferDetail row = new TransferDetail();
        row.errorMessage = bookId;
        row.taskId = "chapter" + chapter + ".mp3";
        row.retryCount = chapter;
        row.totalBytes = millis;
        row.mediaType = "mp3";
        row.label = holdId;
        // The user is read from Session when the label is built, so label must be called after
        // sign-in to carry a user id.
        row.note = Session.getInstance().getUserId();
        row.touch();
        return row;
    }

    @Test
    public void aLabelAndALastPositionAreKept() throws Exception {
        Steps.signIn(Steps.screen(), "reader1", "pass1111");
        String user = Session.getInstance().getUserId();
        LabelStore labels = new LabelStore();
        assertTrue(labels.insert(label("B0010", "H0019", 2, 61500), user));
        List<TransferDetail> kept = labels.findByMedia("B0010", "mp3", "H0019", user);
        assertEquals(1, kept.size());
        assertEquals(2, kept.get(0).getRetryCount());
        assertEquals(61500, kept.get(0).getTotalBytes());

        LastPlaceDao places = new LastPlaceDao();
        // The position is stored with the MD5 hex digest of the user id, the same form the sync
        // query below uses on the server.
        assertTrue(places.insert(new MediaItem("B0010", 3, "H0019", "mp3", 95, 0, DigestUtils.md5Hex(user.getBytes()))));
        MediaItem place = places.findLatestActive("B0010", "mp3", "H0019", user);
        assertEquals(3, place.getTrackNumber());
        // A different reader's id finds nothing, so last positions are kept apart per user.
        assertNull(places.findLatestActive("B0010", "mp3", "H0019", "R0003"));
    }

    @Test
    public void anMp3DownloadIsRecorded() {
        Book book = new Book();
        book.bookId = "B0007";
        book.title = "紅樓夢";
        new AudioDownloadChecker().saveRecord(book, "H0014", "國立臺灣圖書館", null);
        assertTrue(new AudioDownloadChecker().isDownloaded("B0007", "H0014"));
        Map<String, Object> row = null;
        // The rows are searched by bookId, keeping the last match, rather than assuming this
        // record is the only or the first one.
        for (Map<String, Object> item : new AudioDownloadChecker().getDownloadedItems()) {
            if ("B0007".equals(item.get("bookId"))) {
                row = item;
            }
        }
        assertNotNull(row);
        assertEquals("紅樓夢", row.get("title"));
        assertEquals("mp3", row.get("MEDIA_TYPE"));
    }

    @Test
    public void cloudSyncMovesALabelUpAndDown() throws Exception {
        Steps.signIn(Steps.screen(), "reader1", "pass1111");
        String user = Session.getInstance().getUserId();
        new LabelStore().insert(label("B0003", "H0006", 4, 125400), user);
        // syncAll returns a future, and get blocks until the sync has finished so the server query
        // below sees the upload.
        SyncManager.getInstance().syncAll().get();
        String stored = dataService("SyncTag", "{\"uid\":\"" + DigestUtils.md5Hex(user.getBytes()) + "\",\"bookId\":\"B0003\"}");
        // The time is matched by prefix only. The restore below shows the round trip: 125400 ms
        // comes back as 125000, whole seconds.
        assertTrue(stored, stored.contains("\"holdId\":\"H0006\"") && stored.contains("\"time\":125"));

        // a new phone of the same reader: no labels and no sync times yet
        DatabaseHelper.openDatabase().delete("EDotBookLabel", "userId=?", new String[]{user});
        // With no sync times left, the next sync acts as if this device had never synced and
        // fetches the reader's labels from the server.
        DatabaseHelper.openDatabase().delete("CloudSyncTime", null, null);
        SyncManager.getInstance().syncAll().get();
        List<TransferDetail> back = new LabelStore().findByMedia("B0003", "mp3", "H0006", user);
        assertEquals(1, back.size());
        assertEquals(4, back.get(0).getRetryCount());
        // The part below a whole second is lost in the round trip, so 125400 ms is restored as
        // 125000.
        assertEquals(125000, back.get(0).getTotalBytes());
    }

    private static String dataService(String className, String where) throws Exception {
        // The where filter is JSON, so it is URL-encoded to travel as a query parameter.
        URL url = new URL(LibraryNavigator.getBaseUrl() + "/DataService/1/classes/" + className
                + "?where=" + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The DataService request carries an application id header along with the where filter.
        connection.setRequestProperty("HyDS-Application-Id", "test");
        // try-with-resources closes the stream, and the whole response body is read and decoded as
        // UTF-8 text.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
