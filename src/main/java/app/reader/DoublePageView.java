package app.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.widget.ImageView;

import app.pagecache.PageCache;
import app.reader.hotspot.Hotspot;
import app.reader2.RectMath;
import com.ralrelix.assetreader.ReaderActivity;

import java.util.List;

/**
 * Spread view that shows two pages in one image. The left and right fields mean screen halves, and
 * the left half holds the page from getRightSpreadIndex.
 */
public class DoublePageView extends ZoomImageView {
	public List<Hotspot> leftMediaAreas;
	public List<Hotspot> rightMediaAreas;
	public float[] leftPageSize;
	public float[] rightPageSize;

	public DoublePageView(ReaderActivity readerActivity) {
		super(readerActivity);
	}

	/**
	 * Outlines every hotspot of both pages in blue. Hotspot bounds are in the page's reference
	 * units, so each page gets its own matrix that maps them onto the screen.
	 */
	public void drawMediaAreas(Canvas canvas) {
		
		//Paint used to draw a border around areas 
		Paint paint  = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		
		RectMath rm = new RectMath();
		
		// Where the entire image is composed of left page + right page
		RectF whole = rm.centerCrop(
				new RectF(0, 0, this.getDrawable().getIntrinsicWidth(),this.getDrawable().getIntrinsicHeight()),
				new RectF(0, 0, this.getWidth(), this.getHeight())
		);
		
		// Draw hotspot for left page 
		if (leftPageSize != null && leftMediaAreas != null && !leftMediaAreas.isEmpty()){
			// The save and restore pair is needed because setMatrix below replaces the canvas
			// matrix instead of adding to it.
			canvas.save();
			
			// Fit the left page's reference size into the view
			// The hotspots' reference size is used; the rendered page size is the fallback
			float w = leftMediaAreas.get(0).getRefWidth();
			float h = leftMediaAreas.get(0).getRefHeight();
			// A zero reference width means the hotspots carry no size. The first hotspot's size
			// stands for the whole list.
			if (w == 0){
				w = leftPageSize[0];
				h = leftPageSize[1];
			}
			RectF leftPage = rm.centerCrop(
					new RectF(0, 0, w,h),
					new RectF(0, 0, this.getWidth(), this.getHeight()));
			
			// Pin to top-left of image (including empty space)
			leftPage.offsetTo(whole.left, whole.top);
			
			Matrix matrix  = new Matrix();
			// One factor for both axes keeps the aspect ratio. For example, a reference width of
			// 600 fitted into 300 pixels gives 0.5.
			matrix.postScale(leftPage.width() / w, leftPage.width() / w);
			// Post operations apply in order: scale to pixels, move to the page's place, apply the
			// zoom, then the canvas's own matrix. Moving the translate before the scale would
			// scale the offset too.
			matrix.postTranslate(leftPage.left, leftPage.top);
			matrix.postConcat(getStatusMatrixForAll());
			matrix.postConcat(canvas.getMatrix());
			canvas.setMatrix(matrix);
			
			for (Hotspot hotspot : leftMediaAreas){
				canvas.drawRect(hotspot.getBounds(), paint);
			}
			
			canvas.restore();
		}
		
		// Draw hotspot for right page 
		if (rightPageSize != null && rightMediaAreas != null && !rightMediaAreas.isEmpty()){
			canvas.save();
			
			// Fit the right page's reference size into the view
			// The hotspots' reference size is used; the rendered page size is the fallback
			float w = rightMediaAreas.get(0).getRefWidth();
			float h = rightMediaAreas.get(0).getRefHeight();
			if (w == 0){
				w = rightPageSize[0];
				h = rightPageSize[1];
			}
			RectF rightPage = rm.centerCrop(
					new RectF(0, 0, w,h),
					new RectF(0, 0, this.getWidth(), this.getHeight()));
			
			// Pin to top-right of image (including empty space)
			rightPage.offsetTo(whole.right - rightPage.width(), whole.top);
			
			Matrix matrix  = new Matrix();
			matrix.postScale(rightPage.width() / w, rightPage.width() / w);
			matrix.postTranslate(rightPage.left, rightPage.top);
			matrix.postConcat(getStatusMatrixForAll());
			matrix.postConcat(canvas.getMatrix());
			canvas.setMatrix(matrix);
			
			for (Hotspot hotspot : rightMediaAreas){
				canvas.drawRect(hotspot.getBounds(), paint);
			}
			
			canvas.restore();
		}
	}
	
	/**
	 * Computes the visible part of the left and of the right page.
	 */
	public PageState[] getDoubleImageVisibleRect() {
		//The first page of the returned array is the left page
		//The second page of the returned array is the right page
		
		
		RectMath rm = new RectMath();
		//This RectF is a size of non blank image and where its location on screen
		//Left side is the left side of the image on screen
		//Right side is the right side of the image on screen
		RectF drawn = new RectF(0, 0, this.getDrawable().getIntrinsicWidth(),this.getDrawable().getIntrinsicHeight());
		// Map the drawable through the image matrix followed by the zoom matrix
		Matrix totalMatrix = new Matrix(this.getImageMatrix());
		// The zoom is applied after the image matrix, so drawn ends up in view pixels as currently
		// shown. Both page sizes are read without a null check and must be set before this runs.
		totalMatrix.postConcat(getStatusMatrixForAll());
		totalMatrix.mapRect(drawn);
		
		// Pixels of the page cut off past each view edge, or zero when that edge lies inside the
		// view.
		float left = 0;
		float right = 0;
		float top = 0;
		float bottom = 0;
		
		
		//**************************************************
		// This section does the maths on the left page
		//**************************************************
		RectF leftPage = rm.centerCrop(
				new RectF(0, 0, leftPageSize[0],leftPageSize[1]),
				new RectF(0, 0, this.getWidth()/2, this.getHeight()));
		// mapRect also moves the rect, but offsetTo below replaces the position, so only the
		// zoomed size is kept.
		getStatusMatrixForAll().mapRect(leftPage);
		
		// pin leftPage to left edge of drawn
		leftPage.offsetTo(drawn.left, drawn.top);
		
		// Now do calculations of visible area
	
		left = leftPage.left > 0 ? 0 : -leftPage.left;
		right = leftPage.right > this.getWidth() ? leftPage.right - this.getWidth() : 0;
		top = drawn.top > 0 ? 0 : -drawn.top;
		bottom = drawn.bottom > this.getHeight() ? drawn.bottom - this.getHeight() : 0;

		// Visible fraction of the page's width. For example, a 400 pixel page with 100 off the
		// left and 50 off the right gives 250/400 = 0.625.
		float xRatio = (leftPage.width() - left - right)/leftPage.width();
		float yRatio = (leftPage.height() - top - bottom)/leftPage.height();
		
		// Page units per screen pixel. For example, a page 800 units wide shown at 400 pixels
		// gives 2.
		float xRate = leftPageSize[0]/leftPage.width();
		float yRate = leftPageSize[1]/leftPage.height();
		
		
		
		
		// Visible part in page units. With the numbers above, left is 100*2 = 200 and right is
		// 800*0.625 + 200 = 700.
		RectF leftVisibleRect = new RectF(
				(left*xRate),
				(top*yRate),
				(leftPageSize[0]*xRatio) + (left*xRate),
				(leftPageSize[1]*yRatio) + (top*yRate));
		
		//If nothing of the page is visible, use an empty rect
		if (xRatio <= 0) {
			leftVisibleRect.set(0, 0, 0, 0);
		}
		// Width and height are the visible size in page units, and scaleX is the current zoom.
		PageState leftState = new PageState();
		leftState.leftBound = leftVisibleRect.left;
		leftState.rightBound = leftVisibleRect.top;
		leftState.offsetX = leftVisibleRect.left;
		leftState.offsetY = leftVisibleRect.top;
		leftState.scaleX = getScale();
		leftState.width = leftVisibleRect.width();
		leftState.height = leftVisibleRect.height();
		
		leftState.pageIndex = (int)leftPage.right;
		
		//**************************************************
		// This section does the maths on the right page
		//**************************************************

		RectF rightPage = rm.centerCrop(
				new RectF(0, 0, rightPageSize[0],rightPageSize[1]),
				new RectF(0, 0, this.getWidth()/2, this.getHeight()));
		getStatusMatrixForAll().mapRect(rightPage);

		// Pinned to the right edge of drawn, the mirror of the left page.
		rightPage.offsetTo(drawn.right - rightPage.width(), drawn.top);
		
		// Now do calculations of visible area
		left = rightPage.left > 0 ? 0 : -rightPage.left;
		right = rightPage.right > this.getWidth() ? rightPage.right - this.getWidth() : 0;
		top = drawn.top > 0 ? 0 : -drawn.top;
		bottom = drawn.bottom > this.getHeight() ? drawn.bottom - this.getHeight() : 0;

		xRatio = (rightPage.width() - left - right)/rightPage.width();
		yRatio = (rightPage.height() - top - bottom)/rightPage.height();
		
		xRate = rightPageSize[0]/rightPage.width();
		yRate = rightPageSize[1]/rightPage.height();
		
		RectF rightVisibleRect = new RectF(
				(left*xRate),
				(top*yRate),
				(rightPageSize[0]*xRatio) + (left*xRate),
				(rightPageSize[1]*yRatio) + (top*yRate));
		
		// A page entirely off screen gets a zero-width rect, and renderPair then skips it.
		if (xRatio <= 0) {
			rightVisibleRect.set(0, 0, 0, 0);
		}	
		PageState rightState = new PageState();
		// Places the visible part within the whole spread by adding the left page's width. For
		// example, a width of 800 with 200 hidden gives 1000.
		rightState.leftBound = leftPageSize[0]+ rightVisibleRect.left;
		rightState.rightBound = rightVisibleRect.top;
		rightState.offsetX = rightVisibleRect.left;
		rightState.offsetY = rightVisibleRect.top;
		rightState.scaleX = getScale();
		rightState.width = rightVisibleRect.width();
		rightState.height = rightVisibleRect.height();
		
		rightState.pageIndex = (int)(rightPage.right > getWidth() ? getWidth() - rightPage.left : rightPage.width());
		
		
		return new PageState[]{leftState, rightState};
		
	}

	public List<Hotspot> getLeftMediaAreaList() {
		return leftMediaAreas;
	}

	public float[] getLeftPageSize() {
		return leftPageSize;
	}

	public List<Hotspot> getRightMediaAreaList() {
		return rightMediaAreas;
	}
	
	public float[] getRightPageSize() {
		return rightPageSize;
	}

	/**
	 * Render new image. Cancels previous render requests that are still running
	 * Starts a new task to perform the render
	 */
	@Override
	public void startRender() {

		// Cancelling first keeps an older task, computed from stale bounds, from delivering its
		// result after this one.
		cancelRenders();
		
		PageState[] bounds = getDoubleImageVisibleRect();

		RenderTask task;
		task = new RenderTask(this);
		
		// Registering the task lets a later cancelRenders reach it.
		this.getPartialPDFTaskList().add(task);
		// doInBackground expects exactly two bounds, left half first.
		task.execute(bounds[0],bounds[1]);
	}

	public void setLeftMediaAreaList(List<Hotspot> mediaAreaPointList) {
		leftMediaAreas = mediaAreaPointList;
	}

	public void setLeftPageSize(float[] pageSize) {
		leftPageSize = pageSize;
	}

	public void setRightMediaAreaList(List<Hotspot> mediaAreaPointList) {
		rightMediaAreas = mediaAreaPointList;
	}

	public void setRightPageSize(float[] pageSize) {
		rightPageSize = pageSize;
	}

	/**
	 * Inner class RenderTask renders both visible pages in the background
	 */
	public class RenderTask extends ZoomImageView.RenderTask {

		public RenderTask(ImageView imgView) {
			super(imgView);

		}

		/**
		 * Returns null when the view is gone, when the bounds count is not two, or when rendering
		 * throws. Each rect is left, top, right and bottom in page units.
		 */
		@Override
		public Bitmap doInBackground(PageState... bounds) {
			Bitmap tileBitmap = null;
			if (viewRef != null && viewRef.get() != null && bounds.length == 2) {
				
				PageState leftTile = bounds[0];
				PageState rightTile = bounds[1];
				float[] leftRect = new float[4];
				leftRect[0] = leftTile.getOffsetX();
				leftRect[1] = leftTile.getOffsetY();
				leftRect[2] = leftTile.getOffsetX() + leftTile.getWidth();
				leftRect[3] = leftTile.getOffsetY() + leftTile.getHeight();

				float[] rightRect = new float[4];
				rightRect[0] = rightTile.getOffsetX();
				rightRect[1] = rightTile.getOffsetY();
				rightRect[2] = rightTile.getOffsetX() + rightTile.getWidth();
				rightRect[3] = rightTile.getOffsetY() + rightTile.getHeight();
				
				//Compute what pages these are
				int leftPageNumber = readerActivity.computeSpreadIndex(position, true);
				int rightPageNumber = readerActivity.computeSpreadIndex(position, false);
				
				//Do the rendering
				try{
					tileBitmap = renderPair(leftPageNumber, rightPageNumber, leftRect, rightRect, leftTile.getScaleX());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The result is placed by the left bounds, unless nothing of the left page is
				// visible.
				tile = leftTile;
				
				
				if (leftTile.getWidth() == 0) {
					tile = rightTile;
				}
			}
			
			return tileBitmap;
		}
		

		
		/**
		 * Renders the visible parts of both pages and joins them side by side
		 * @param left
		 * @param right
		 * @param leftRect
		 * @param rightRect
		 * @param scale
		 * @return
		 */
		public final synchronized Bitmap renderPair(int left, int right, float[] leftRect, float[] rightRect, float scale) {

			Bitmap leftBitmap = null;
			
			if (leftRect[0] != leftRect[2] && leftRect[2]-leftRect[0] > 0) {
				RectF leftHalfScreen = new RectF(leftRect[0], leftRect[1], leftRect[2], leftRect[3]);
				
				// Pixel size is the page-unit size times the zoom, truncated. For example, 300
				// units at scale 2 gives 600 pixels.
				leftBitmap = Bitmap.createBitmap((int) (leftHalfScreen.width() * scale),
						(int) (leftHalfScreen.height() * scale), Bitmap.Config.ARGB_8888);

				// Index -1 means no page on this side, so the area is filled black instead of
				// rendered.
				if (left != -1) {

					// erase the background, only if we just created it
					leftBitmap.eraseColor(Color.WHITE);
					leftBitmap = PageCache.getInstance().getLoader(left).renderPageTo(leftHalfScreen.left, leftHalfScreen.top, scale, leftBitmap);
				}
				else {
					leftBitmap.eraseColor(Color.BLACK);
				}
			}

			Bitmap rightBitmap = null;
			if (rightRect[0] != rightRect[2] && rightRect[2]-rightRect[0] > 0) {
				RectF rightHalfScreen = new RectF(rightRect[0], rightRect[1], rightRect[2], rightRect[3]);
				
				rightBitmap = Bitmap.createBitmap((int) (rightHalfScreen.width() * scale),
										(int) (rightHalfScreen.height() * scale), Bitmap.Config.ARGB_8888);
				if (right != -1) {

					// erase the background, only if we just created it
					rightBitmap.eraseColor(Color.WHITE);

					rightBitmap = PageCache.getInstance().getLoader(right).renderPageTo(rightHalfScreen.left, rightHalfScreen.top, scale, rightBitmap);
				}
				else {
					rightBitmap.eraseColor(Color.BLACK);
				}
			}

			int leftWidth = 0;
			if (leftBitmap != null) {
				leftWidth = leftBitmap.getWidth();
			}
			
			int rightWidth = 0;
			if (rightBitmap != null) {
				rightWidth = rightBitmap.getWidth();
			}
			
			// Height comes from the left part when it exists, otherwise from the right part.
			int height = leftBitmap == null ? rightBitmap.getHeight() : leftBitmap.getHeight();
			
			System.gc();
			
			// RGB_565 has no alpha and takes 2 bytes per pixel, half the size of ARGB_8888.
			Bitmap tile = Bitmap.createBitmap(leftWidth + rightWidth, height, Bitmap.Config.RGB_565);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			Canvas canvas = new Canvas(tile);
			
			
			if (leftBitmap != null) {
				canvas.drawBitmap(leftBitmap, 0, 0, null);
			}

			if (rightBitmap != null) {
				// The right part starts where the left part ends, so the two halves join with no
				// gap.
				canvas.drawBitmap(rightBitmap, (float) leftWidth, 0, null);
			}

			return tile;

		}

	} // end RenderTask


}
