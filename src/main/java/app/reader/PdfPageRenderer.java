/*
 * Turns a single page file into a Bitmap, either by rendering page 0 of a PDF through the Radaee
 * library or by decoding the file as an image, optionally after DRM decryption. loadBitmap picks
 * the path from ReaderConfig.isPdf. openAndRender keeps the open Document, Page and fit scale in
 * fields so that renderPageTo can later draw the same page at extra zoom, and close releases them.
 * Both paths retry with a plain, non-DRM read when a DRM decode throws an Exception. The two
 * render methods are synchronized because they share those fields.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;

import com.ralrelix.domain.AbstractDRMHelper;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.io.File;

import config.ReaderConfig;
import app.pagecache.PageCache;
import app.welderia.FileUtils;
import app.reader2.RectMath;

public class PdfPageRenderer {

    /**
     * When reduced is true, decoded images shrink to 80% in both dimensions.
     */
    public final boolean reduced;
    public final AbstractDRMHelper drmHelper;

    public Page page;
    public Document doc;
    public float scale;

    public PdfPageRenderer(boolean reduced, AbstractDRMHelper drmHelper) {
        this.reduced = reduced;
        this.drmHelper = drmHelper;
    }

    /**
     * Clears the fields after closing, so a second call does nothing. renderPageTo needs doc, so
     * it needs a new openAndRender after this.
     */
    public void close() {
        if (page != null) {
            page.Close();
        }
        if (doc != null) {
            doc.Close();
        }
        page = null;
        doc = null;
    }

    /**
     * Decodes the bytes twice, first for bounds only and then for pixels in RGB_565, and then
     * scales. With reduced, a 1000x1500 image becomes 800x1200. An Exception in DRM mode leads to
     * a retry that reads the file plainly. An Error is logged and the current result, possibly
     * null, is returned.
     */
    public Bitmap decodeScaledBitmap(File pagePdf, boolean withDrm) {
        Bitmap result = null;
        try {
            byte[] pdfImg;
            if (withDrm)
                pdfImg = drmHelper.convertFile(PageCache.tag, pagePdf.getAbsolutePath()).getData();
            else
                pdfImg = FileUtils.readBytes(new File(pagePdf.getAbsolutePath()));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;

            result = BitmapFactory.decodeByteArray(pdfImg, 0, pdfImg.length, options);
            // Although it is named for height, the same ratio scales the width too.
            float heightRatio = (float) (reduced ? 0.8 : 1);
            float heightFloat = options.outHeight * heightRatio;
            float widthFloat = options.outWidth * heightRatio;
            int width = (int) widthFloat;
            int height = (int) heightFloat;

            // Decode the pixels now that the size is known
            options.inJustDecodeBounds = false;
            Bitmap bigBitmap = BitmapFactory.decodeByteArray(pdfImg, 0, pdfImg.length, options);
            result = Bitmap.createScaledBitmap(bigBitmap, width, height, false);
        } catch (Exception e) {
            e.printStackTrace();
            if (withDrm)
                return decodeScaledBitmap(pagePdf, false);
        } catch (Error e) {
            e.printStackTrace();
        }
        return result;
    }

    public Bitmap loadBitmap(File pagePdf) {
        if (ReaderConfig.isPdf) {
            return openAndRender(pagePdf, true);
        } else {
            return decodeScaledBitmap(pagePdf, true);
        }
    }

    /**
     * Multiplies the fit scale from openAndRender by scale_apply. The matrix flips the y axis, and
     * x and y are scaled only by scale_apply, so they are offsets in fitted-bitmap pixels. For
     * example, with scale 0.5, scale_apply 2 and x 100, the result is scaled 1.0 and an x shift of
     * -200. If no page is open, the bitmap is returned unchanged.
     */
    public synchronized Bitmap renderPageTo(float x, float y, float scale_apply, Bitmap bitmap) {

        doc.GetPageWidth(0);
        float height = doc.GetPageHeight(0);
        float scaled = this.scale * scale_apply;

        Matrix mtx = new Matrix(scaled, -scaled, -x * scale_apply, height * scaled - y * scale_apply);

        if (page != null) {
            page.RenderToBmp(bitmap, mtx);
        }
        return bitmap;
    }

    /**
     * Fits page 0 to the screen via center crop and renders it on white. Returns null when the DRM
     * file does not exist or the page cannot be opened. Without a decrypt session (a book without
     * DRM leaves the tag null) the file is read plainly. Overwrites doc, page and scale, which
     * renderPageTo reuses.
     */
    public synchronized Bitmap openAndRender(File pagePdf, boolean withDrm) {
        byte[] pdfImg = null;
        if (withDrm && PageCache.tag != null) {
            if (pagePdf.exists())
                pdfImg = drmHelper.convertFile(PageCache.tag, pagePdf.getAbsolutePath()).getData();

        } else
            pdfImg = FileUtils.readBytes(new File(pagePdf.getAbsolutePath()));
        if (pdfImg == null)
            return null;
        doc = new Document();
        doc.OpenMem(pdfImg, null);
        page = doc.GetPage(0);
        boolean isPortrait = (ReaderConfig.screenHeight <= ReaderConfig.screenWidth);
        RectF view;
        if (!isPortrait)
            view = new RectF(0, 0, ReaderConfig.screenWidth, ReaderConfig.screenHeight);
        else
            view = new RectF(0, 0, ReaderConfig.screenWidth, ReaderConfig.screenHeight);
        float width = doc.GetPageWidth(0);
        float height = doc.GetPageHeight(0);
        RectF doc = new RectF(0, 0, width, height);
        RectMath rectMath = new RectMath();
        // scale maps the PDF width onto the crop width. A 600-point-wide page with a 1200-pixel
        // crop gives scale 2, and the bitmap is created at the crop's size.
        RectF crop = rectMath.centerCrop(doc, view);
        scale = crop.width() / width;
        if (page == null)
            return null;
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap((int) crop.width(), (int) crop.height(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            // Flips y and shifts by scale times page height so that the page's top lands on bitmap
            // row 0.
            Matrix mtx = new Matrix(scale, -scale, 0, this.scale * height + 0);
            System.currentTimeMillis();
            page.RenderToBmp(bitmap, mtx);
            System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            // A rendering Exception in DRM mode falls back to decoding the file plainly as an
            // image.
            if (withDrm)
                return decodeScaledBitmap(pagePdf, false);
        } catch (Error e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
