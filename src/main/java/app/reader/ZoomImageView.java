/*
 * Shows one page as a zoomable image. The page bitmap is drawn through a zoom-and-pan matrix
 * (fullMatrix), which is combined with a crop matrix in crop mode. A high-resolution tile,
 * rendered off the UI thread, is drawn on top, followed by pen, memo and media overlays. Each
 * touch goes first to a scale detector and a gesture detector: double taps run stepwise zoom
 * animations that re-post themselves, pinches scale the matrix directly, and drags and flings
 * translate it within the limits set by clampTranslation. Every transform is applied to both
 * fullMatrix and statusMatrixAfterCrop and tracked in scale. For cover PDFs, a finished movement
 * calls startRender, whose result becomes the drawn tile.
 */
package app.reader;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import app.gesture.Annotation;
import app.gesture.TouchHandler;
import app.pagecache.PageCache;
import app.reader.hotspot.Hotspot;
import app.reader.hotspot.PageLayout;
import app.reader2.RectMath;
import com.ralrelix.assetreader.ReaderActivity;
import drawing.DrawListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with all four listener roles in the constructor, so every touch, pinch, tap and
 * fling reaches this class.
 */
public class ZoomImageView extends ImageView
        implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    public boolean hasFullText;
    public ReloadListener reloader;
    /**
     * The view-space page rectangle used for crop-mode clamping. getCurrentRect overwrites it and
     * clips it to the view bounds on every crop-mode call.
     */
    public RectF displayRect;
    /**
     * A copy of the matrix passed to enterCropMode. getCurrentRect maps through it in crop mode,
     * so it must be set before any crop-mode clamping. exitCropMode sets it back to null.
     */
    public Matrix initialMatrix;
    public int viewWidth;
    /**
     * A copy of the image matrix taken on the first onDraw after setImageBitmap, which clears it.
     */
    public Matrix cachedImageMatrix;
    /**
     * Receives every zoom and pan that fullMatrix receives. onDraw maps cropRect through it. It
     * stays null until enterCropMode, exitCropMode or resetZoom replaces it, which is why each
     * update checks it for null.
     */
    public Matrix statusMatrixAfterCrop;
    /**
     * Together with lastTouchY, holds the last finger position, which drag deltas are measured
     * from.
     */
    public float lastTouchX;
    public float lastTouchY;
    public Bitmap thumb;
    public int position;
    /**
     * The most recently rendered high-resolution region. A finished RenderTask sets it, onDraw
     * draws it only while bigPage is set, and zooming out or pinching back below minScale outside
     * crop mode clears it.
     */
    public PageState tile;
    /**
     * Composed into the image matrix for each onDraw pass in crop mode and then undone with its
     * inverse.
     */
    public Matrix cropMatrix;
    public RectF cropRect;
    public int pageNumber;
    public DrawListener lightPenController;
    public PageLayout mediaAreaController;
    public TouchHandler memoController;
    public boolean hasMedia;
    public boolean scaleMode;
    /**
     * The zoom factor tracked alongside fullMatrix. Animations move it between minScale and
     * maxScale, while pinching limits only the upper end.
     */
    public float scale;
    public boolean panEnabled;
    public boolean editMode = false;
    /**
     * Set to 1 normally and to the crop scale in crop mode. onScaleEnd resets the zoom when scale
     * ends a pinch below this value.
     */
    public float minScale;
    public boolean cropMode;
    public boolean deleteLightPen;
    /**
     * Set while the full page image is shown and cleared by showThumb. It gates double-tap
     * zoom-in, pinch start, tile drawing and all overlays.
     */
    public boolean bigPage;
    /**
     * Set by drags and fling frames; reloadIfNeeded uses it up.
     */
    public boolean needsRefresh;
    /**
     * Records that onScaleBegin switched edit mode off, so that onScaleEnd can switch it back on.
     */
    public boolean editModeSuspended = false;
    public final float maxScale = 3.0f;
    /**
     * While true, finished RenderTasks throw away their bitmap. Double tap sets it; ACTION_DOWN
     * and the end of a zoom animation clear it.
     */
    public boolean renderCancelled = false;
    /**
     * atRightEdge and atLeftEdge are set by a fling that begins with the page flush against that
     * edge. The next fast fling in that direction turns the page. ACTION_UP clears a flag once the
     * page is no longer flush.
     */
    public boolean atRightEdge = false;
    public boolean atLeftEdge = false;
    public ReaderActivity readerActivity;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /**
     * The zoom and pan applied on top of the image matrix. resetZoom, enterCropMode and
     * exitCropMode reset it to identity.
     */
    public Matrix fullMatrix;
    /**
     * RenderTasks that are still running. startRender adds one task, and cancelRenders cancels
     * every task and empties the list.
     */
    public List<RenderTask> partialPdfTasks;
    /**
     * Holds the posted runnables for the next zoom step and also serves as the lock for the zoom
     * methods. Double tap removes these runnables from the message queue before starting a new
     * zoom.
     */
    public List<Runnable> pendingAnimations;

    /**
     * Callback invoked by reloadMedia; it is installed through
     * setReaderImageViewMediaAreaReloader.
     */
    public interface ReloadListener {
        void reload();
    }

    /**
     * Empty hook that onSingleTapConfirmed calls when a tap resolves to a memo.
     */
    public final void onMemoSelected(Annotation memo) {

    }

    /**
     * Starts at scale 1 with bigPage set and no crop. Until enterCropMode, exitCropMode or
     * resetZoom runs, statusMatrixAfterCrop stays null.
     */
    public ZoomImageView(ReaderActivity activity) {
        super(activity);
        scaleMode = false;
        scale = 1.0f;
        panEnabled = true;
        editMode = false;
        minScale = 1.0f;
        cropMode = false;
        editModeSuspended = false;
        deleteLightPen = false;
        bigPage = true;
        needsRefresh = false;
        readerActivity = activity;
        gestureDetector = new GestureDetector(activity, this);
        // The double-tap listener has to be registered separately; otherwise onDoubleTap and
        // onSingleTapConfirmed are never called.
        gestureDetector.setOnDoubleTapListener(this);
        this.setOnTouchListener(this);
        // MATRIX scale type makes the view draw through its image matrix, and onDraw composes that
        // matrix with the crop and zoom matrices.
        setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(activity, this);
        fullMatrix = new Matrix();
        partialPdfTasks = new ArrayList<RenderTask>();
        pendingAnimations = new ArrayList<Runnable>();

    }

    /**
     * Renders the visible part of the page at the current zoom into a bitmap on a background
     * thread, then hands the bitmap to the view as the new tile.
     */
    public class RenderTask extends AsyncTask<PageState, Integer, Bitmap> {
        public final WeakReference viewRef;
        /**
         * The PageState passed to doInBackground, kept so that onPostExecute can attach the bitmap
         * to it.
         */
        public PageState tile;

        public RenderTask(ImageView view) {
            this.viewRef = new WeakReference(view);
        }

        @Override
        public Bitmap doInBackground(PageState... params) {
            Bitmap result = null;
            // If the view is gone, null is returned without rendering.
            if (this.viewRef == null || (ZoomImageView) this.viewRef.get() == null) {
                return result;
            }
            PageState page = params[0];
            try {
                tile = page;
                // Both dimensions are multiplied by scaleX. For example, a 400x300 region at scale
                // 3 gives a 1200x900 bitmap.
                result = Bitmap.createBitmap((int) (page.getWidth() * page.getScaleX()), (int) (page.getHeight() * page.getScaleX()), Bitmap.Config.ARGB_8888);
                result.eraseColor(Color.WHITE);
                // If rendering throws after the bitmap is allocated, null is returned and nothing
                // is shown. Out-of-memory errors return null, and then nothing is
                // shown.
                result = PageCache.getInstance().getLoader(pageNumber).renderPageTo(page.getOffsetX(), page.getOffsetY(), page.getScaleX(), result);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // A null result is dropped. So is any result that arrives after renderCancelled was
            // set, for example by a double tap during the render.
            if (this.viewRef != null && bitmap != null && !renderCancelled) {
                ImageView imageView = (ImageView) this.viewRef.get();
                if (imageView == null) {
                    return;
                }

                // The bitmap is attached to the region it was rendered for, so onDraw can place it
                // using that region's bounds and scale.
                tile.setThumb(bitmap);
                ZoomImageView.this.tile = tile;
                ZoomImageView.this.invalidate();
            }
        }
        
    }

    /**
     * Displays the low-resolution thumbnail and clears bigPage, which turns off zoom-in, the tile
     * and all overlays.
     */
    public void showThumb() {
        setImageBitmap(this.thumb);
        this.bigPage = false;
    }

    /**
     * Performs one step of the animated zoom-in. Each call moves scale 30% of the way toward 3 and
     * moves the focus point 30% of the way toward the view centre, then posts itself with the new
     * point. Starting from scale 1, the steps go 1.6, 2.02, 2.314, and so on, until scale is
     * within 0.1 of 3 and snaps to 3.
     */
    public void zoomInAt(final float dx, final float dy) {
        // Holding the lock keeps the pending list from changing while onDoubleTap removes queued
        // steps.
        synchronized (pendingAnimations) {

            if (!cropMode) {
                readerActivity.onBookLoaded();
            }
            float newScale = approachScale(scale, 3.0f, 0.3f);
            // Snapping once scale is within 0.1 makes the sequence end instead of creeping toward
            // 3 indefinitely.
            if(3.0f - newScale < 0.1f){
                newScale = 3.0f;
            }

            // For example, a tap at x=100 in a 1000-pixel-wide view moves to 100 + (500 − 100) ×
            // 0.3 = 220.
            float newShiftX = approachPosition(dx, getWidth() / 2, 0.3f);
            float newShiftY = approachPosition(dy, getHeight() / 2, 0.3f);
            if(getWidth() - newShiftX < 0.1){
                newShiftX = getWidth() / 2;
            }
            if(getHeight() - newShiftY < 0.1){
                newShiftY = getHeight() / 2;
            }

            // Scaling by the ratio of new to old scale, about the old focus point, keeps that
            // point fixed on screen. statusMatrixAfterCrop receives the same transform so the two
            // matrices stay in step.
            this.fullMatrix.postScale(newScale / scale, newScale / scale, dx, dy);
            if (this.statusMatrixAfterCrop != null) {
                this.statusMatrixAfterCrop.postScale(newScale / scale, newScale / scale, dx, dy);
            }
            scale = newScale;

            // Moves the old focus point to its new position. The shift is limited so the page
            // still covers the view, or is centred on any axis where it is smaller than the view.
            float[] leftTop = clampTranslation(newShiftX - dx, newShiftY - dy);
            this.fullMatrix.postTranslate(leftTop[0], leftTop[1]);
            if (this.statusMatrixAfterCrop != null) {
                this.statusMatrixAfterCrop.postTranslate(leftTop[0], leftTop[1]);
            }

            invalidate();
            // The animation stops only at full scale with no shift remaining. Renders are then
            // allowed again, and for cover PDFs a high-resolution render is started.
            if (scale == 3.0f && leftTop[0] == 0 && leftTop[1] == 0) {
                readerActivity.onPageReady();
                renderCancelled = false;
                if(readerActivity.isCoverPdf()){
                    startRender();
                }
            }
            else{
                final float finalShiftX = newShiftX;
                final float finalShiftY = newShiftY;
                Runnable nextStepAnimation = new Runnable() {
                    public void run() {
                        ZoomImageView.this.zoomInAt(finalShiftX, finalShiftY);
                    }
                };
                // The step is recorded before it is posted so that a later double tap can remove
                // it from the queue.
                pendingAnimations.add(nextStepAnimation);
                post(nextStepAnimation);
                
            }
        }
    }

    /**
     * Mirrors zoomInAt, moving scale toward 1. Once scale drops below 1.1, it resets the zoom
     * completely instead of posting another step.
     */
    public void zoomOutAt(final float dx, final float dy) {
        synchronized (pendingAnimations) {

            if (!cropMode) {
                readerActivity.onBookLoaded();
            }
            float newScale = approachScale(scale, 1.0f, 0.3f);

            float newShiftX = approachPosition(dx, getWidth() / 2, 0.3f);
            float newShiftY = approachPosition(dy, getHeight() / 2, 0.3f);
            if(getWidth() - newShiftX < 0.1){
                newShiftX = getWidth() / 2;
            }
            if(getHeight() - newShiftY < 0.1){
                newShiftY = getHeight() / 2;
            }

            this.fullMatrix.postScale(newScale / scale, newScale / scale, dx, dy);
            if (this.statusMatrixAfterCrop != null) {
                this.statusMatrixAfterCrop.postScale(newScale / scale, newScale / scale, dx, dy);
            }
            scale = newScale;

            float[] leftTop = clampTranslation(newShiftX - dx, newShiftY - dy);
            this.fullMatrix.postTranslate(leftTop[0], leftTop[1]);
            if (this.statusMatrixAfterCrop != null) {
                this.statusMatrixAfterCrop.postTranslate(leftTop[0], leftTop[1]);
            }

            // resetZoom restores minScale, replaces both matrices with identity and re-enables
            // scrolling, which ends the animation.
            if(scale < 1.1f){
                resetZoom();
                invalidate();
                return;
            }

            invalidate();
            if (scale != 1.0f) {
                final float finalShiftX = newShiftX;
                final float finalShiftY = newShiftY;
                Runnable nextStepAnimation = new Runnable() {
                    public void run() {
                        ZoomImageView.this.zoomOutAt(finalShiftX, finalShiftY);
                    }
                };
                pendingAnimations.add(nextStepAnimation);
                post(nextStepAnimation);
            }
            else{
                renderCancelled = false;
            }
        }
    }

    /**
     * Moves curr toward target by ratio of the remaining distance. It returns target when the
     * values are equal, when the step is under 0.0001, or when the step would overshoot. For
     * example, (1, 3, 0.3) gives 1.6 and (1.2, 1, 0.3) gives 1.14.
     */
    public final float approachScale(float curr, float target, float ratio){
        if(curr == target)
            return target;
        float next = curr + (target - curr) * ratio;
        if(Math.abs(next - curr)<0.0001f){
            return target;
        }
        if(next == curr){
            return target;
        }
        if( curr > target  && next < target){
            return target;
        }
        if( curr < target && next > target){
            return target;
        }
        return next;
    }

    /**
     * Works like approachScale but snaps once the step is under 0.1 pixel. For example, (100, 500,
     * 0.3) gives 220, while (499.9, 500, 0.3) takes a step of 0.03 and returns 500.
     */
    public final float approachPosition(float curr, float target, float ratio){
        if(curr == target)
            return target;
        float next = curr + (target - curr) * ratio;
        if(Math.abs(next - curr)<0.1f){
            return target;
        }
        if(next == curr){
            return target;
        }
        if( curr > target  && next < target){
            return target;
        }
        if( curr < target && next > target){
            return target;
        }
        return next;
    }


    public boolean getBigPage() {
        return this.bigPage;
    }

    /**
     * Reports the controller's canUndo. This requires lightPenController to have been set.
     */
    public boolean isLightPenActive() {
        return lightPenController.canUndo();
    }

    /**
     * Returns a copy, so changes made by the caller do not affect drawing.
     */
    public Matrix getCropMatrix() {
        return new Matrix(cropMatrix);
    }

    /**
     * Computes which part of the drawable is on screen, in the drawable's own pixel units, as a
     * PageState for RenderTask. It maps the drawable bounds to the screen, measures how far they
     * overhang each view edge and converts that overhang back. For example, width 1000 mapped to
     * −500..2500 in a 1000-pixel view gives visibleLeft 500 × 1000/3000 ≈ 166.7 and width 333.3.
     */
    public PageState getImageVisibleRect() {

        RectF original = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // This local matrix is separate from the field of the same name. The image, crop and zoom
        // matrices are concatenated in the same order onDraw uses.
        Matrix statusMatrixAfterCrop = new Matrix(getImageMatrix());
        if (this.cropMode) {
            statusMatrixAfterCrop.postConcat(this.cropMatrix);
        }
        statusMatrixAfterCrop.postConcat(fullMatrix);
        
        
        statusMatrixAfterCrop.mapRect(original);

        float x_l_over = 0;
        // An edge that lies inside the view contributes no overhang on that side.
        if (original.left > 0){
            x_l_over = 0;
        } else{
            x_l_over = -original.left;
        }

        float x_r_over = 0;
        if(original.right > getWidth()){
            x_r_over = original.right - getWidth();
        } else{
            x_r_over = 0;
        }

        float y_l_over = 0;
        if(original.top > 0){
            y_l_over = 0;
        } else{
            y_l_over = -original.top;
        }

        float y_r_over = 0;
        if(original.bottom > getHeight()){
            y_r_over = original.bottom - getHeight();
        } else{
            y_r_over = 0;
        }

        float visibleWidthRatio = (original.width() - x_l_over - x_r_over) / original.width();
        float visibleHeightRatio = (original.height() - y_l_over - y_r_over) / original.height();
        float widthFactor = getDrawable().getIntrinsicWidth() / original.width();
        float heightFactor = getDrawable().getIntrinsicHeight() / original.height();

        float visibleLeft = x_l_over * widthFactor;
        float visibleTop = y_l_over * heightFactor;
        RectF visibleRect = new RectF(visibleLeft, visibleTop,
                getDrawable().getIntrinsicWidth() * visibleWidthRatio + visibleLeft, getDrawable().getIntrinsicHeight() * visibleHeightRatio + visibleTop);
        
        PageState page = new PageState();
        page.leftBound = visibleRect.left;
        // rightBound receives the top coordinate, and onDraw reads getRightBound as the top. The
        // two places must change together.
        page.rightBound = visibleRect.top;
        page.offsetX = visibleRect.left;
        page.offsetY = visibleRect.top;
        // The current zoom becomes the render scale, so the tile matches screen resolution at this
        // zoom.
        page.scaleX = this.scale;
        page.width = visibleRect.width();
        page.height = visibleRect.height();
        return page;
    }

    public DrawListener getLightPenController() {
        return this.lightPenController;
    }

    public TouchHandler getMemoController() {
        return this.memoController;
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public List<RenderTask> getPartialPDFTaskList() {
        return this.partialPdfTasks;
    }

    public int getPosition() {
        return this.position;
    }

    public float getScale() {
        return this.scale;
    }

    public Matrix getStatusMatrixAfterCrop() {
        return this.statusMatrixAfterCrop;
    }

    public Matrix getStatusMatrixForAll() {
        return new Matrix(fullMatrix);
    }

    /**
     * Reports the controller's canRedo.
     */
    public boolean isLightPenEnabled() {
        return this.lightPenController.canRedo();
    }

    public void cancelRenders() {
        if (this.partialPdfTasks != null) {
            for (RenderTask task : this.partialPdfTasks) {
                // cancel(true) also asks the task to interrupt its thread. The list is then
                // cleared, so startRender tracks only the new task.
                task.cancel(true);
            }
            this.partialPdfTasks.clear();
        }
    }  

    public void clearTile() {
        this.tile = null;
    }

    /**
     * Adjusts a proposed shift against the page rectangle from getCurrentRect. On an axis where
     * the page is larger than the view, no gap may open at either edge; on an axis where it is
     * smaller, the page is centred. For example, in a 1000-pixel view with the page at −200..1800,
     * dx=300 becomes 200. A page 800 wide centred at 450 gets dx=50 whatever the input.
     */
    public final float[] clampTranslation(float dx, float dy) {

        RectF current = getCurrentRect();

        // Above scale 3, the proposed shift is returned unchanged.
        if (scale <= 3.0f) {
            if (current.width() > getWidth()) {
                if (current.left + dx > 0) {
                    dx = -current.left;
                }
                else if (current.right + dx < getWidth()) {
                    dx = getWidth() - current.right;
                }
            }
            else {
                dx = getWidth() / 2 - current.centerX();
            }

            if (current.height() > getHeight()) {
                if (current.top + dy > 0) {
                    dy = -current.top;
                }
                else if (current.bottom + dy < getHeight()) {
                    dy = getHeight() - current.bottom;
                }
            }
            else {
                dy = getHeight() / 2 - current.centerY();
            }
        }

        return new float[] { dx, dy };

    }

    public boolean getHasFullText() {
        return this.hasFullText;
    }

    public boolean getHasMedia() {
        return this.hasMedia;
    }

    public boolean isCropMode() {
        return this.cropMode;
    }

    public boolean isDeletePenMode() {
        return this.deleteLightPen;
    }

    /**
     * Returns false in edit mode, or in crop mode at minimum scale. Otherwise it zooms out from
     * the tap point if zoomed in, or zooms in if bigPage is set. Queued steps are removed first so
     * two animations never interleave. renderCancelled keeps tiles that arrive during the
     * animation from being shown.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (editMode) {
            return false;
        }
        if (cropMode && scale == minScale) {
            return false;
        }
        renderCancelled = true;
        if (scale > 1.0f) {
            // Drops the high-resolution tile so it is not drawn over the shrinking page.
            tile = null;
            synchronized (pendingAnimations) {
                for (Runnable runnable : pendingAnimations) {
                    removeCallbacks(runnable);
                }
                pendingAnimations.clear();
            }
            zoomOutAt(e.getX(), e.getY());
        } else {
            if (!bigPage) {
                return false;
            }
            scaleMode = true;
            readerActivity.setScrollEnabled(false);
            readerActivity.hideMenu();
            synchronized (pendingAnimations) {
                for (Runnable runnable : pendingAnimations) {
                    removeCallbacks(runnable);
                }
                pendingAnimations.clear();
            }
            zoomInAt(e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // In edit mode, taps go only to the memo controller and are always consumed, even when no
        // memo is hit.
        if (editMode) {
            if (memoController != null) {
                Annotation memo = memoController.onTouch(this, e);
                // If the tap did not return a memo and nothing is being edited, the controller
                // looks for an existing memo at that point.
                if (memo == null && !memoController.isEditing()) {
                    memo = memoController.findMemoAt(this, e);
                }
                if (memo != null && !memoController.isEditing()) {
                    onMemoSelected(memo);
                }
            }
            return true;
        }
        // Outside edit mode, a memo takes priority over a media hotspot, and the toolbars are
        // toggled only when neither is hit.
        if (memoController != null) {
            Annotation memo = memoController.onTouch(this, e);
            if (memo != null) {
                onMemoSelected(memo);
                return true;
            }
        }
        if (mediaAreaController != null) {
            Hotspot hotspot = mediaAreaController.findPageAt(e.getX(), e.getY(), this);
            if (hotspot != null) {
                readerActivity.onNavigateToItem(hotspot);
                return true;
            }
        }
        readerActivity.toggleToolBars();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Changes the matrix returned by getImageMatrix in place for one pass. Crop and zoom are
     * concatenated, the image and tile are drawn, and then both inverses are applied to restore
     * it. Overlays are drawn after the restore.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        // The clip maps cropRect through statusMatrixAfterCrop, which enterCropMode always sets up
        // alongside cropRect.
        if (cropRect != null) {
            RectF clip = new RectF();
            statusMatrixAfterCrop.mapRect(clip, cropRect);
            canvas.clipRect(clip);
        }
        // apply crop and zoom to the image matrix for this pass, undone below
        if (cropMode) {
            getImageMatrix().postConcat(cropMatrix);
        }
        getImageMatrix().postConcat(fullMatrix);
        canvas.drawColor(Color.BLACK);
        super.onDraw(canvas);
        if (cachedImageMatrix == null) {
            cachedImageMatrix = new Matrix(getImageMatrix());
        }
        // Pre-scaling by 1/s and pre-translating by s × bound places tile pixel p at drawable
        // point p/s + bound. For example, with s=3 and leftBound=200, tile pixel 600 lands at
        // drawable x=400.
        if (tile != null && bigPage) {
            RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            getImageMatrix().mapRect(bounds);
            Matrix tileMatrix = new Matrix(getImageMatrix());
            tileMatrix.preScale(1.0f / tile.getScaleX(), 1.0f / tile.getScaleX(), 0.0f, 0.0f);
            float leftBound = tile.getLeftBound();
            float translateX = tile.getScaleX() * leftBound;
            // getRightBound holds the top coordinate, as set in getImageVisibleRect.
            float topBound = tile.getRightBound();
            tileMatrix.preTranslate(translateX, tile.getScaleX() * topBound);
            Paint tilePaint = new Paint();
            tilePaint.setFilterBitmap(true);
            canvas.drawBitmap(tile.getThumb(), tileMatrix, tilePaint);
        }
        // The zoom inverse is applied before the crop inverse because the crop was concatenated
        // first.
        Matrix inverse = new Matrix();
        fullMatrix.invert(inverse);
        getImageMatrix().postConcat(inverse);
        if (cropMode) {
            Matrix cropInverse = new Matrix();
            cropMatrix.invert(cropInverse);
            getImageMatrix().postConcat(cropInverse);
        }
        if (bigPage && lightPenController != null) {
            lightPenController.drawStrokes(canvas, this, viewWidth);
        }
        if (bigPage && memoController != null) {
            memoController.draw(canvas, this, viewWidth);
        }
        if (bigPage && mediaAreaController != null) {
            mediaAreaController.drawPages(canvas, this, viewWidth);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Dividing pixels per second by densityDpi gives inches per second. For example, −4000
        // px/s at 480 dpi is −8.33, which passes the −8 threshold.
        float flingSpeed = velocityX / readerActivity.getResources().getDisplayMetrics().densityDpi;
        if (getScaleMode() && !getEditMode()) {
            // a fast fling past an edge that was already reached turns the page
            if (flingSpeed < -8.0f && atRightEdge) {
                zoomOutAt(300.0f, 100.0f);
                readerActivity.goNext();
                return true;
            }
            if (flingSpeed > 8.0f && atLeftEdge) {
                zoomOutAt(0.0f, 100.0f);
                readerActivity.goPrevious();
                return true;
            }
            // The edge flags are recorded before this fling moves the page. A fling that starts
            // flush against an edge therefore only pans, and the next fast fling that way turns
            // the page.
            RectF currentRect = getCurrentRect();
            atLeftEdge = currentRect.left == 0.0f;
            atRightEdge = currentRect.right == getWidth();
            if (getScaleMode()) {
                // The distance travelled is 0.3 × velocity, limited once against the page position
                // at the start of the fling.
                float[] distance = clampTranslation(velocityX * 0.3f, velocityY * 0.3f);
                int distanceX = (int) distance[0];
                int distanceY = (int) distance[1];
                ArrayList<Animator> animators = new ArrayList<>();
                // The animators report cumulative values, so each listener applies only the
                // difference from its previous value. The total shift then equals the limited
                // distance.
                ValueAnimator animatorX = ValueAnimator.ofInt(0, distanceX);
                animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public int lastValue = 0;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        fullMatrix.postTranslate(value - lastValue, 0.0f);
                        if (statusMatrixAfterCrop != null) {
                            statusMatrixAfterCrop.postTranslate(value - lastValue, 0.0f);
                        }
                        lastValue = value;
                    }
                });
                animators.add(animatorX);
                ValueAnimator animatorY = ValueAnimator.ofInt(0, distanceY);
                animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public int lastValue = 0;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Only the Y listener redraws and marks the view for refresh; the X
                        // listener relies on it because both run together in each frame.
                        int value = (Integer) animation.getAnimatedValue();
                        fullMatrix.postTranslate(0.0f, value - lastValue);
                        if (statusMatrixAfterCrop != null) {
                            statusMatrixAfterCrop.postTranslate(0.0f, value - lastValue);
                        }
                        invalidate();
                        lastValue = value;
                        needsRefresh = true;
                    }
                });
                animators.add(animatorY);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                set.setInterpolator(new LinearOutSlowInInterpolator());
                set.setDuration(500L);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the fling settles, a high-resolution render starts for cover PDFs
                        // if the page moved.
                        reloadIfNeeded();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {}

                    @Override
                    public void onAnimationStart(Animator animation) {}
                });
                set.start();
            }
        }
        // Returning false lets onTouch carry on to its ACTION_UP handling for this event.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor;
        // Limits the factor so scale never exceeds maxScale. For example, at scale 2.5 a factor of
        // 1.5 would give 3.75, so the factor becomes 1.2. There is no lower limit here.
        if (detector.getScaleFactor() * scale > maxScale) {
            factor = maxScale / scale;
        } else {
            factor = detector.getScaleFactor();
        }
        scale *= factor;
        fullMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        if(statusMatrixAfterCrop != null){
            statusMatrixAfterCrop.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false makes the detector ignore the pinch while only the thumbnail is shown.
        if (!bigPage) {
            return false;
        }
        if (!editMode) {
            readerActivity.onPageReady();
        }
        if (editMode) {
            // leave edit mode while scaling, restored in onScaleEnd
            lightPenController.finish();
            editMode = false;
            editModeSuspended = true;
        }
        scaleMode = true;
        readerActivity.setScrollEnabled(false);
        readerActivity.hideMenu();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Edit mode is restored before setScrollEnabled(!editMode) reads it.
        if (editModeSuspended) {
            editModeSuspended = false;
            editMode = true;
        }
        // A pinch that ends below minScale resets the zoom. Crop mode then re-renders at the crop
        // scale; otherwise the tile is dropped.
        if (scale < minScale) {
            resetZoom();
            if (!isCropMode()) {
                tile = null;
            } else {
                startRender();
            }
            readerActivity.setScrollEnabled(!editMode);
            if (!cropMode) {
                readerActivity.onBookLoaded();
            }
        }
        invalidate();
    }

    public void reloadMedia() {
        if (reloader != null) {
            reloader.reload();
        }       
    }
    
    /**
     * Returns the page rectangle in view coordinates at the current zoom. It starts from
     * RectMath.centerCrop of the drawable and view bounds. In crop mode that rectangle is mapped
     * through initialMatrix, clipped to the view, stored in displayRect and then mapped by
     * statusMatrixAfterCrop; otherwise it is mapped by fullMatrix.
     */
    private RectF getCurrentRect() {

        if (cropMode) {
            RectF cropRect = new RectMath().centerCrop(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()));
            
            this.displayRect = cropRect;
            this.initialMatrix.mapRect(displayRect, displayRect);

            if (displayRect.left < 0) {
                displayRect.left = 0;
            }
            if (displayRect.top < 0) {
                displayRect.top = 0;
            }
            if (displayRect.right > getWidth()) {
                displayRect.right = getWidth();
            }
            if (displayRect.bottom > getHeight()) {
                displayRect.bottom = getHeight();
            }
        }

        RectF rect = null;
        if (isCropMode()) {
            // Works on a copy so that the mapping below does not change displayRect.
            rect = new RectF(this.displayRect);
        }
        else {
            rect = new RectMath().centerCrop(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()));
        }

        Matrix currentImgMatrix = new Matrix();

        if (isCropMode()) {
            currentImgMatrix.postConcat(this.statusMatrixAfterCrop);
        }
        else{
            currentImgMatrix.postConcat(this.fullMatrix);
        }

        currentImgMatrix.mapRect(rect, rect);

        return rect;
    }

    public boolean getEditMode() {
        return this.editMode;
    }

    public boolean getScaleMode() {
        return this.scaleMode;
    }

    /**
     * Cancelling first means only the newest region's render can reach the screen.
     * AsyncTask.execute has to be called on the UI thread, and a drawable must already be set.
     */
    public void startRender() {

        this.cancelRenders();// cancel pending renders
        PageState pageBound = this.getImageVisibleRect();
        RenderTask task = new RenderTask(this);
        this.partialPdfTasks.add(task);
        task.execute(new PageState[] { pageBound });        
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event. If the gesture detector consumes an event, the drag
        // and edge handling below is skipped.
        scaleDetector.onTouchEvent(event);
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears renderCancelled, so renders started after this point are
                // shown.
                renderCancelled = false;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_UP: {
                RectF currentRect = getCurrentRect();
                // Edge flags survive only while the page is still flush with that edge.
                if (currentRect.left != 0.0f) {
                    atLeftEdge = false;
                }
                if (currentRect.right != getWidth()) {
                    atRightEdge = false;
                }
                reloadIfNeeded();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Pans only in scale mode. The last point still advances by the full delta even
                // when the shift was limited, so the next move is measured from the finger's
                // actual position.
                float dx = event.getX() - lastTouchX;
                float dy = event.getY() - lastTouchY;
                if (scaleMode) {
                    float[] clamped = clampTranslation(dx, dy);
                    fullMatrix.postTranslate(clamped[0], clamped[1]);
                    if (statusMatrixAfterCrop != null) {
                        statusMatrixAfterCrop.postTranslate(clamped[0], clamped[1]);
                    }
                    needsRefresh = true;
                }
                lastTouchX += dx;
                lastTouchY += dy;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;

            // getAction is not masked, so pointer index bits stay in the value. This case matches
            // only when pointer 0 lifts, and index 1 is then the finger that remains.
            case MotionEvent.ACTION_POINTER_UP:
                lastTouchX = event.getX(1);
                lastTouchY = event.getY(1);
                break;

            // Because the action is unmasked, a second finger going down arrives as this value
            // rather than ACTION_POINTER_DOWN.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
        }
        // Redraws after every event the gesture detector did not consume.
        invalidate();
        return true;
    }

    public void setDeleteLightPenMode(boolean deleteLightPen) {
        this.deleteLightPen = deleteLightPen;
        // Requires lightPenController to have been set.
        lightPenController.setDeleteMode(deleteLightPen);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        lightPenController.refresh();
    }

    public void setHasFullText(boolean hasFullText) {
        this.hasFullText = hasFullText;
    }

    public void setHasMedia(boolean hasMedia) {
        this.hasMedia = hasMedia;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Cleared so the next onDraw captures the image matrix for the new bitmap.
        cachedImageMatrix = null;
        super.setImageBitmap(bitmap);
    }

    public void setLightPenController(DrawListener lightPenController) {
        this.lightPenController = lightPenController;
    }

    public void setMediaAreaController(PageLayout mediaAreaController) {
        this.mediaAreaController = mediaAreaController;
    }

    public void setMemoController(TouchHandler memoController) {
        this.memoController = memoController;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setReaderImageViewMediaAreaReloader(ReloadListener listener) {
        this.reloader = listener;
    }

    public void setScaleMode(boolean scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setSetBigPage(boolean bigPage) {
        this.bigPage = bigPage;
    }

    /**
     * Unlike showThumb, this leaves bigPage unchanged.
     */
    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
        setImageBitmap(thumb);
    }

    /**
     * scale starts at cropScale, which also becomes minScale, so pinching below the crop scale
     * resets to it. The zoom matrices start as identity, and scale mode stays off until a zoom
     * begins.
     */
    public void enterCropMode(final Matrix iniMatrix, final float cropScale, final RectF cropRect) {
        this.initialMatrix = new Matrix(iniMatrix);
        this.scale = cropScale;
        scaleMode = false;

        statusMatrixAfterCrop = new Matrix();
        fullMatrix = new Matrix();
        this.cropMatrix = new Matrix(iniMatrix);
        this.minScale = cropScale;
        this.cropRect = new RectF(cropRect);
        this.cropMode = true;       
    }

    /**
     * Returns to scale 1 with identity matrices. For cover PDFs it starts a render of the
     * uncropped page.
     */
    public void exitCropMode() {
        this.minScale = 1;
        this.scale = 1;
        statusMatrixAfterCrop = new Matrix();
        fullMatrix = new Matrix();

        this.cropMatrix = null;
        this.cropMode = false;
        scaleMode = false;
        this.cropRect = null;
        this.initialMatrix = null;
        if(readerActivity.isCoverPdf()){
            this.startRender();
        }
        invalidate();       
    }

    /**
     * x is stored as viewWidth for the overlay draw calls. y and position size the controllers,
     * and pen and memo are sized only when both controllers are set.
     */
    public void updateLayout(int x, int y) {
        this.viewWidth = x;
        if (this.lightPenController != null && this.memoController != null) {
            lightPenController.setSize(y, this.position);
            memoController.setSize(y, this.position);
        }

        if (this.mediaAreaController != null) {
            mediaAreaController.setViewSize(y, this.position);
        }       
    }

    /**
     * Does not invalidate; each caller decides when to redraw.
     */
    public void resetZoom() {
        scale = minScale;
        scaleMode = false;
        readerActivity.setScrollEnabled(true);
        statusMatrixAfterCrop = new Matrix();
        fullMatrix = new Matrix();
    }

    public final void reloadIfNeeded() {
        if(readerActivity.isCoverPdf() && needsRefresh){
            // The flag is cleared before rendering, so a single movement triggers one render.
            needsRefresh = false;
            startRender();
        }
    }


}
