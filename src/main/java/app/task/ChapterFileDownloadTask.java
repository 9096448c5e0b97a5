package app.task;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import app.download.TransferItem;
import app.net.HttpClient;
import app.welderia.FileUtils;

/**
 * Downloads one chapter file (its savePath holds the source URL) into the book folder under the
 * name FileUtils.resolveFileName gives it, where the chapter list looks for it.
 */
public class ChapterFileDownloadTask extends NetworkTask {
    public final TransferItem chapter;
    public final String targetDir;

    public ChapterFileDownloadTask(Context context, TransferItem chapter, String targetDir) {
        super(context);
        this.chapter = chapter;
        this.targetDir = targetDir;
    }

    @Override
    public void load() throws Exception {
        File dir = new File(this.targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, FileUtils.resolveFileName(this.chapter));
        InputStream in = new HttpClient().httpGet(this.context, this.chapter.getSavePath());
        OutputStream out = new FileOutputStream(file);
        try {
            IOUtils.copy(in, out);
        } catch (Exception e) {
            out.close();
            file.delete();
            throw e;
        } finally {
            out.close();
            in.close();
        }
    }
}
