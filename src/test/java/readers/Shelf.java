package readers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import app.download.FileRecord;
import app.task.LoginTask;
import app.welderia.FileUtils;
import ebook.BookNcxActivity;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.CloudResolverActivity;

/** Steps the reader tests share: sign in, put a portal book on disk, play the host's part for a reader. */
final class Shelf {
    private Shelf() {
    }

    /** Signs in through the app's own LoginTask. */
    static LoginTask login(String user, String password) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginTask login = new LoginTask(host, user, password, false, true);
        login.execute();
        AppHost.waitUntil(() -> login.getStatus() == AsyncTask.Status.FINISHED);
        return login;
    }

    /**
     * The download chain's result for a loaned e-book: the portal's EPUB file of the book,
     * fetched into the book's folder and unzipped there. Returns the folder, ending in "/".
     */
    static String downloadEpub(String bookId, String holdId) throws Exception {
        return fetchEpub(bookId, holdId, "");
    }

    /** The same book, unzipped into the folder (under the app's files, "" or "external_data/") given. */
    static String fetchEpub(String bookId, String holdId, String folder) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String dir = FileUtils.getExternalFilesPath(app) + folder + bookId + "/";
        File epub = new File(dir, bookId + ".epub");
        epub.getParentFile().mkdirs();
        String url = System.getProperty("ntl.baseUrl") + "/files/book/" + bookId + "/" + holdId + "/" + bookId + ".epub";
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, epub.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FileUtils.unzip(epub.getAbsolutePath(), dir, null);
        return dir;
    }

    /**
     * Chooses the read mode (切換介面) with the reader's help already seen, and opens an imported
     * book's chapter list the way the cloud list (我的雲端資源閱讀) does.
     */
    static BookNcxActivity openImported(String name, String title, int readMode) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("status", Context.MODE_PRIVATE).edit().putInt("readMode", readMode).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showReaderHelp", false).apply();
        CloudResolverActivity cloud = Robolectric.buildActivity(CloudResolverActivity.class).setup().get();
        FileRecord record = new FileRecord();
        record.setName(name);
        record.path = name;
        record.checksum = title;
        cloud.openBookNcx(record);
        return Robolectric.buildActivity(BookNcxActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Android's part when a reader asks for its overlay service: the user allows the overlay
     * window, and the system creates and starts the service so that the reader's bind reaches it.
     */
    static <S extends Service> S hostService(Class<S> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        S service = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    /** Writes a text file as UTF-8, making its folders. */
    static void write(String path, String content) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The text the URL answers with, or null when nothing answers. */
    static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
