/*
 * Holds one drawn shape: its points, the Paint used to render it, and its index, size, depth, name
 * and label. Subclasses supply draw, addPoint and getType; this base class sets the default paint
 * and turns the point list into text.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;

import com.ralrelix.domain.TimedRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class Stroke extends TimedRecord {
	/**
	 * Shared and mutable: getPoints returns this same list, so callers who change it change the
	 * stroke.
	 */
	public List<PointF> points = new ArrayList<PointF>();
	public Paint paint;
	public int index;
	public int size;
	public int depth;
	public String name;
	public String label;
	
	public enum StrokeType {
		CURVE(0),
		STRAIGHT(1);
		public int value;
		
		private StrokeType(int v) {
			value = v;
		}
	}
	
	/**
	 * Defaults to a red, anti-aliased, round-capped outline 5 pixels wide; the layer argument
	 * becomes depth.
	 */
	public Stroke(int idx, int size, int layer, String name) {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5f);
		paint.setColor(Color.RED);
		index = idx;
		this.size = size;
		depth = layer;
		this.name = name;
	}
	
	/**
	 * Expects alpha from 0 to 1; 0.5 gives (int)127.5 = 127, and getAlpha then reports 127/255 ≈
	 * 0.498, so the round trip is not exact.
	 */
	public void setAlpha(float alpha) {
		paint.setAlpha((int)(255 * alpha));
	}
	
	public void setColor(int color) {
		paint.setColor(color);
	}
	
	/**
	 * Also forces the colour to gray and the width to 5, so colour or width set earlier is
	 * replaced.
	 */
	public void setDashed() {
		PathEffect pe = new DashPathEffect(new float[] {5, 10}, 0);
		paint.setPathEffect(pe);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(5f);
	}

	public void setStrokeWidth(float width) {
		paint.setStrokeWidth(width);
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public float getAlpha() {
		return paint.getAlpha() / 255f;
	}

	public String getName() {
		return name;
	}
	
	public int getColor() {
		return paint.getColor();
	}
	
	/**
	 * Formats the ARGB int as eight hex digits and drops the first two, the alpha byte; Color.RED
	 * gives "ffff0000", which becomes "#ff0000".
	 */
	public String getColorHex() {
      String colorStr = String.format("%08x", paint.getColor());
      colorStr = colorStr.substring(2);
	  return "#" + colorStr;
	}
	
	public int getSize() {
		return size;
	}

	public int getDepth() {
		return depth;
	}
	
	public int getIndex() {
		return index;
	}
	
	public List<PointF> getPoints() {
		return points;
	}
	
	/**
	 * Truncates each coordinate to int and ends every pair with a semicolon: (10.7, 3.2) and (4,
	 * 5) give "10,3;4,5;". An empty list gives an empty string.
	 */
	public String serializePoints() {
		String r = "";
		if (points != null) {
			for (int i = 0; i < points.size(); i++) {
				r += (int)points.get(i).x + "," + (int)points.get(i).y + ";";
			}				
		}
		return r;
	}
	
	/**
	 * Wraps each truncated pair in braces with semicolons only between pairs: the same points give
	 * "{10,3};{4,5}".
	 */
	public String encodePoints() {
		String r = "";
		if (points != null) {
			for (int i = 0; i < points.size(); i++) {
				r += "{" + (int)points.get(i).x + "," + (int)points.get(i).y + "}";
				if (i < points.size() - 1) {
					r += ";";
				}
			}			
		}
		return r;
	}
	
	public float getStrokeWidth() {
		return paint.getStrokeWidth();
	}

	public String getLabel() {
		return label;
	}
	
	public abstract void draw(Canvas canvas);
	public abstract void addPoint(float x, float y);
	public abstract StrokeType getType();
}
