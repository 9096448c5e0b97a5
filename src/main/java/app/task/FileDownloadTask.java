/*
 * Downloads one URL over HTTP GET and writes the bytes to a named file inside a target directory,
 * creating the directory first if needed. load() copies the stream in 80 KB chunks; an exception
 * after the request returns sets the error message, deletes the partial file and lets load()
 * return normally, so callers check the error message instead of expecting an exception.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.net.HttpClient;

public class FileDownloadTask extends NetworkTask {
    public ProgressDialog progressDialog;
    public String fileName;
    public String targetDir;
    public String title;
    public String url;

    public FileDownloadTask(Context context, String url, String dir, String filename, String title) {
        super(context);
        this.url = url;
        this.targetDir = dir;
        this.fileName = filename;
        this.title = title;
    }

    @Override
    public void load() throws Exception {
        InputStream in = new HttpClient().httpGet(this.context, this.url);
        FileOutputStream fos = null;
        File file = null;
        try {
            File path = new File(this.targetDir);
            // mkdirs also creates missing parents; a directory that cannot be created makes the
            // FileOutputStream constructor throw, which the catch blocks handle.
            if (!path.exists()) {
                path.mkdirs();
            }
            file = new File(this.targetDir, this.fileName);
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[81920];
            while (true) {
                int read = in.read(buffer);
                if (read != -1) {
                    fos.write(buffer, 0, read);
                } else {
                    // At end of stream the output is flushed and both streams closed before
                    // returning; the finally block closes them again, which closeQuietly
                    // tolerates.
                    fos.flush();
                    fos.close();
                    in.close();
                    return;
                }
            }
        } catch (IOException e) {
            this.errorMessage = "下載檔案錯誤";
            e.printStackTrace();
            deletePartial(fos, file);
        } catch (Exception e) {
            this.errorMessage = "下載檔案錯誤";
            e.printStackTrace();
            deletePartial(fos, file);
        } finally {
            closeQuietly(fos);
            closeQuietly(in);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A non-null stream means the file was opened, so a partial file exists to remove; if opening
     * failed, no file was created and nothing is deleted.
     */
    private static void deletePartial(FileOutputStream fos, File file) {
        if (fos != null) {
            closeQuietly(fos);
            file.delete();
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
