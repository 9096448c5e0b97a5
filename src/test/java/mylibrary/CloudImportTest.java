/*
 * Drives a cloud import from start to finish. After signing in, the test registers a cloud app's
 * package and a content provider under the authority cloud.files, walks from Personal to
 * CloudResolverActivity and taps the Google Drive row. It then answers the ACTION_GET_CONTENT pick
 * that follows with a content URI. The provider's query returns the URI's last path segment as the
 * display name, so that name reaches the import. The test checks the ExternalCloudDao row keyed by
 * the MD5 of the name and the chapter-list screen started for the book.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.library.ExternalCloudDao;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.CloudResolverActivity;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** A text file picked in a cloud app is stored as a cloud book and its chapter list opens. */
@RunWith(RobolectricTestRunner.class)
public class CloudImportTest {
    /** The cloud app's document provider, the host's part: one file named 雲端故事.txt. */
    public static class CloudFiles extends ContentProvider {
        /**
         * Returning true lets Robolectric finish creating the provider; the write methods below do
         * nothing because the import only queries and reads.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedTextFileIsImported() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        PackageInfo drive = new PackageInfo();
        drive.packageName = "com.google.android.apps.docs";
        // The package is installed before the resolver screen opens, so it is already present in
        // the host's package manager when that screen starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(drive);
        // The authority cloud.files must match the one in the URI returned below, or resolving
        // that URI would find no provider.
        Robolectric.buildContentProvider(CloudFiles.class).create("cloud.files");

        first.startActivity(new Intent(first, Personal.class).putExtra("needLogin", "true"));
        Activity personal = AppHost.openNext();
        Steps.tapRow((ListView) personal.findViewById(R.id.login_listview), "我的雲端資源閱讀");
        CloudResolverActivity cloud = (CloudResolverActivity) AppHost.openNext();
        Steps.tapRow((ListView) cloud.findViewById(R.id.list_external_resource), "Google Drive");
        // The tap starts the picker for a result rather than opening a screen, so its intent is
        // read from the shadow's record of activities started for a result.
        Intent pick = shadowOf(cloud).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands RESULT_OK and the picked URI back to the resolver as if the cloud app had returned
        // them; this is what starts the import.
        shadowOf(cloud).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.files/雲端故事.txt")));

        // The expected key is the MD5 hex of the display name's bytes in the platform charset, the
        // same name the provider reported.
        String bookId = DigestUtils.md5Hex("雲端故事.txt".getBytes());
        assertNotNull(new ExternalCloudDao().getByBookId(bookId));
        Intent chapters = shadowOf(cloud).getNextStartedActivity();
        assertEquals(EDotChapterListPage.class.getName(), chapters.getComponent().getClassName());
        // The title passed on is the display name without its .txt extension.
        assertEquals("雲端故事", chapters.getStringExtra("bookTitle"));
    }
}
