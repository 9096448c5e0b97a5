/*
 * Holds one clickable area of a page: its box in reference page units, the manifest items it
 * opens, a type derived from those items' media type, and an optional overlay image. The int edges
 * are the stored form. bounds is a RectF built from them, either in the full constructor or by
 * updateBounds. Both bounds and the decoded bitmap are transient, so a deserialized instance has
 * neither until updateBounds runs or getBitmap decodes again.
 */
package app.reader.hotspot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.ralrelix.assetreader.R;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class Hotspot implements Serializable {

    /**
     * Stays 0 unless classifyType picks the media tag icon.
     */
    public int iconResId = 0;

    public String shape;

    public int right = 0;
    public int left  = 0;
    public int bottom = 0;
    public int top    = 0;

    /**
     * Not kept by serialization. The edge setters do not refresh it, so call updateBounds after
     * changing edges.
     */
    public transient RectF bounds;

    public List<ManifestItem> items;

    public String type;
    public String title;
    public String filePath;
    public transient Bitmap bitmap;

    /**
     * Size of the page the edges are measured against; 0 makes the layouts fall back to the page
     * or drawable size.
     */
    public int refWidth = 0;
    public int refHeight = 0;

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Decodes the image on the first call and caches it. It returns null, and caches nothing, when
     * the file is missing or fails to decode. A cached bitmap is only returned while the file
     * still exists.
     */
    public Bitmap getBitmap() {
        if (getFilePath() != null) {
            if (bitmap != null){
                return bitmap;
            }
            bitmap = BitmapFactory.decodeFile(getFilePath());
            if (bitmap != null){
                return bitmap;
            }
        }
        return null;
    }

    public String getFilePath() {
        // Checks the disk on every call, so a file deleted after parsing makes the hotspot draw as
        // a plain outline.
        if (filePath != null && new File(filePath).exists() && new File(filePath).isFile()){
            return filePath;
        } else {
            return null;
        }
    }
    
    public String getTitle() {
        return title;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public List<ManifestItem> getItems() {
        return items;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
       return top;
    }

    public int getRefHeight() {
        return refHeight;
    }

    public int getRefWidth() {
        return refWidth;
    }

    public String getShape() {
        return shape;
    }

    public String getType() {
        return type;
    }

    /**
     * Null or empty input is ignored, and the previous path is kept.
     */
    public void setFilePath(String path) {
        if (path != null && path.length() > 0)
            filePath = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRight(int right) {
        this.right = right;
    }
    
    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setItems(List<ManifestItem> items) {
        this.items = items;
    }

    public void updateBounds() {
        bounds = new RectF(left, top, right, bottom);
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRefSize(int width, int height){
        refWidth = width;
        refHeight= height;
    }

    /**
     * Null or empty input is ignored, and the previous shape is kept.
     */
    public void setShape(String shape) {
        if (shape != null && shape.length() > 0)
            this.shape = shape;
    }

    // Derives the type from the media type of a single item; several items (or none given) make a media tag
    public final void classifyType(List<ManifestItem> items) {
        String type = this.type;
        // An empty list yields none, which differs from a null list.
        if (items != null && items.size() == 0)
            type = "none";
        else if (items != null && items.size() == 1) {
            // Substrings are tested in this order and the first match wins; for example, video/mp4
            // gives video. A single item matching none of them keeps the current type.
            String str = items.get(0).getMediaType();
            if (str.indexOf("video") >= 0)
                type = "video";
            else if (str.indexOf("audio") >= 0)
                type = "audio";
            else if (str.indexOf("hsd") >= 0) {
                type = "hsd";
            } else if (str.indexOf("image") >= 0)
                type = "image";
            else if (str.indexOf("text") >= 0)
                type = "text";
            else if (str.indexOf("pdf") >= 0)
                type = "pdf";
            else if (str.indexOf("html") >= 0 || str.indexOf("x-url") >= 0)
                type = "html";
            else if (str.indexOf("x-mpegURL") >= 0)
                type = "m3u8";
            else if (str.indexOf("jaltetix/key") >= 0)
                type = "m3u8Key";
        } else {
            type = "media";
            iconResId = R.drawable.reader_media_tag;
        }
        this.type = type;
    }

    /**
     * Leaves bounds null, so the hotspot has no area until edges are set and updateBounds runs.
     */
    public Hotspot(List<ManifestItem> items) {
        this.items = items;
        classifyType(items);
    }

    /**
     * Leaves items and type null and bounds unset.
     */
    public Hotspot() {}

    public Hotspot(List<ManifestItem> items, int x1, int y1, int x2, int y2) {
        this.items = items;
        this.right = x2;
        this.bottom= y2;
        this.left  = x1;
        this.top   = y1;
        
        bounds = new RectF(x1, y1, x2, y2);
        classifyType(items);
    }
}
