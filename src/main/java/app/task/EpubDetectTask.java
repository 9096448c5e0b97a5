/*
 * Inspects a local archive chosen by URI and classifies it from its zip entry names. Content that
 * is all mp3 becomes mp3, text-only content or content with brl entries becomes edot, and an
 * archive with meta-inf, mimetype and opf entries becomes ebook; anything else sets an error. It
 * runs as a plain AsyncTask: the dialog opens on the UI thread, scanning happens in
 * doInBackground, and onPostExecute notifies every registered callback before closing the dialog.
 * The callbacks read the outcome through getType, getError and isBraille.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public class EpubDetectTask extends AsyncTask<Void, Void, Void> {
    public final Uri uri;
    public ProgressDialog progressDialog;
    public String error;
    public String type;
    public boolean braille;
    public final Context context;
    /**
     * Add callbacks before execute, since the list is read only once, in onPostExecute.
     */
    public final List<TaskCallback> callbacks;

    public void addCallback(TaskCallback callback) {
        this.callbacks.add(callback);
    }

    public EpubDetectTask(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        this.callbacks = new ArrayList<>();
    }

    @Override
    public Void doInBackground(Void... params) {

        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = this.context.getContentResolver().openFileDescriptor(this.uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A URI that cannot be opened ends the task with the read error and no type.
        if (descriptor == null) {
            this.error = "讀取檔案錯誤";
            return null;
        }
        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
        FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        boolean epub = false;
        boolean metaInf = false;
        boolean mimetype = false;
        boolean opf = false;
        // mp3 and txt start true and are cleared by any entry whose extension does not contain
        // them, so they stay true only if every entry that has an extension matched. Entries
        // without an extension, such as mimetype or directories, leave both flags alone. An
        // archive with no entries therefore keeps mp3 true and is reported as mp3.
        boolean mp3 = true;
        boolean txt = true;
        try {
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                } else {
                    // Lowercasing and turning backslashes into slashes lets a name like
                    // META-INF\container.xml match the meta-inf check.
                    String name = nextEntry.getName().toLowerCase().replace('\\', '/');
                    String extension = FilenameUtils.getExtension(name);
                    if (!TextUtils.isEmpty(name)) {
                        // These checks are exclusive, so a name containing meta-inf never also
                        // counts as the opf file, whatever its extension.
                        if (name.contains("meta-inf")) {
                            metaInf = true;
                        } else if (name.contains("mimetype")) {
                            mimetype = true;
                        } else if (extension.contains("opf")) {
                            opf = true;
                        }

                        if (!TextUtils.isEmpty(extension)) {
                            if (!extension.contains("mp3")) {
                                mp3 = false;
                            }
                            if (!extension.contains("txt")) {
                                txt = false;
                            }
                            if (extension.contains("brl")) {
                                this.braille = true;
                                // a braille entry resets the text-only flag
                                txt = true;
                            }
                        }

                    }

                }
            }
            if (metaInf && mimetype && opf) {
                epub = true;
            }
            if (mp3) {
                this.type = "mp3";
            } else if (txt) {
                this.type = "edot";
            } else if (epub) {
                this.type = "ebook";
            } else {
                this.error = "不支援的格式";
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure while scanning skips the type decision and sets the read error
            // instead.
            this.error = "讀取檔案錯誤";
        } finally {
            // Each close has its own try, so a failing zip close still lets the descriptor close.
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getError() {
        return this.error;
    }

    public String getType() {
        return this.type;
    }

    public boolean isBraille() {
        return this.braille;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Callbacks run while the dialog is still showing; it is dismissed afterwards.
        for (TaskCallback callback : this.callbacks) {
            callback.onComplete();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setTitle("讀取檔案中");
        this.progressDialog.setMessage("請稍候");
        this.progressDialog.show();
    }
}
