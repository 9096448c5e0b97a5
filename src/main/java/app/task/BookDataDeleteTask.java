package app.task;

import android.content.Context;

import java.io.File;

import annotation.db.EbookDao;
import app.download.BookRecord;
import app.download.Session;
import app.welderia.FileUtils;

/**
 * Deletes the local data of one book: its folder under the external files path (where its files
 * were downloaded and unpacked) and its Ebook record of the signed-in reader.
 */
public class BookDataDeleteTask extends NetworkTask {
    public final BookRecord book;

    public BookDataDeleteTask(Context context, BookRecord book) {
        super(context);
        this.book = book;
    }

    @Override
    public void load() throws Exception {
        File dir = new File(FileUtils.getExternalFilesPath(this.context) + this.book.getBookId());
        if (dir.exists()) {
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
        }
        new EbookDao().deleteBook(Session.getInstance().getUserId(), this.book.getBookId());
    }
}
