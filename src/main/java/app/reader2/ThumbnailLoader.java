/*
 * Decodes dir/thumbs/<name>.jpg, where name is the book string up to its first dot: a.b.epub gives
 * a.jpg.
 */
package app.reader2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ThumbnailLoader {

    public static Bitmap loadThumbnail(String dir, String book) throws Exception, Error {
        String mBookThumbPath = dir + "/" + "thumbs/" +
                book.substring(0, book.indexOf(".")) + ".jpg";
        return BitmapFactory.decodeFile(mBookThumbPath);
    }
}
