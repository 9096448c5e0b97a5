package app.task;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import app.welderia.FileUtils;

/**
 * Copies the content behind a picked uri to external_data/<name without extension>/<name> under
 * the external files path, the folder BookUnpackTask then works in. getError is empty on success.
 */
public class FileCopyTask extends NetworkTask {
    public final String fileName;
    public final Uri uri;
    public final String destDir;

    public FileCopyTask(Context context, String fileName, Uri uri) {
        super(context);
        this.fileName = fileName;
        this.uri = uri;
        this.destDir = FileUtils.getExternalFilesPath(context) + "external_data/"
                + FilenameUtils.removeExtension(fileName) + "/";
    }

    @Override
    public void load() throws Exception {
        File dir = new File(this.destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = this.context.getContentResolver().openInputStream(this.uri);
        if (in == null) {
            this.errorMessage = "複製檔案錯誤";
            return;
        }
        OutputStream out = new FileOutputStream(new File(dir, this.fileName));
        try {
            IOUtils.copy(in, out);
        } finally {
            out.close();
            in.close();
        }
    }

    public String getError() {
        return this.errorMessage;
    }

    /** Ends with a separator. */
    public String getDestDir() {
        return this.destDir;
    }
}
