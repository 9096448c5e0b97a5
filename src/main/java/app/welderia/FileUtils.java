package app.welderia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.download.TransferItem;

/**
 * File helpers: the app's external files folder, names of downloaded chapters, zip extraction,
 * reading and deleting files, and files picked through an intent (their display name, and their
 * bytes either through the content provider or from a local path).
 */
public class FileUtils {

    /**
     * The provider's display name, else the last path segment of the uri.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if (isContentProviderUri(uri)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    public static boolean isContentProviderUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * A stream on the provider's file; it closes the descriptor when closed.
     */
    public static FileInputStream openUriInputStream(Context context, Uri uri) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) {
            return null;
        }
        return new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
    }

    /**
     * The local path of a file uri; empty for any other uri.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        return "";
    }

    /**
     * The app's external files folder, ending in "/".
     */
    public static String getExternalFilesPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /**
     * The last path segment of a url, without its query: ".../a/01.mp3?size=3" gives "01.mp3".
     */
    public static String getFileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return FilenameUtils.getName(path);
    }

    /**
     * The local name of a downloaded chapter: its display name (url) when that has an extension,
     * else the name in its source url (savePath), as the downloads save them.
     */
    public static String resolveFileName(TransferItem item) {
        String name = item.getUrl();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(FilenameUtils.getExtension(name))) {
            return FilenameUtils.getName(name);
        }
        return getFileName(item.getSavePath());
    }

    /**
     * The MIME type of a file name by its extension, or null when unknown.
     */
    public static String getMimeType(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Extracts every entry of a zip file into destDir. With a prefix only entries whose names
     * start with it are extracted.
     */
    public static void unzip(String zipPath, String destDir, String prefix) throws IOException {
        File dest = new File(destDir);
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (prefix != null && !entry.getName().startsWith(prefix)) {
                    continue;
                }
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry is outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    IOUtils.copy(in, os);
                } finally {
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(in);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Extracts dirPath + fileName into dirPath, where its contents take the zip's place. Returns
     * "" on success, else the error message.
     */
    public static String unzipInPlace(String dirPath, String fileName) {
        File zip = new File(dirPath, fileName);
        try {
            unzip(zip.getAbsolutePath(), dirPath, null);
            zip.delete();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * Moves a folder to a new path, merging into it when it exists; a missing folder is skipped.
     */
    public static void moveFolder(String fromPath, String toPath) {
        File from = new File(fromPath);
        if (!from.isDirectory()) {
            return;
        }
        try {
            File to = new File(toPath);
            if (to.exists()) {
                org.apache.commons.io.FileUtils.copyDirectory(from, to);
                org.apache.commons.io.FileUtils.deleteDirectory(from);
            } else {
                org.apache.commons.io.FileUtils.moveDirectory(from, to);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bytes of a file, or null when it cannot be read.
     */
    public static byte[] readBytes(File file) {
        try {
            return org.apache.commons.io.FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readFileBytes(File file) {
        return readBytes(file);
    }

    /**
     * Deletes a file or a folder with everything in it. Returns false when something stayed.
     */
    public static boolean deleteRecursively(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public static boolean delete(File file) {
        return deleteRecursively(file);
    }

    public static boolean deleteFile(File file) {
        return deleteRecursively(file);
    }
}
