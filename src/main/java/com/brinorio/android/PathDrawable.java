/*
 * Draws a SerializablePath, replaced by setPath or refilled by loadSvg, by mapping its recorded
 * width and height into the bounds with one uniform scale, so the drawing keeps its proportions.
 * The stroke width is scaled with it, so lines thicken as the scale grows.
 */
package com.brinorio.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a SerializablePath in black, scaled to fit the bounds and centred.
 */
public class PathDrawable extends Drawable {
	private SerializablePath path = new SerializablePath();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PathDrawable() {
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void loadSvg(String svg) {
		path.loadSvg(svg);
		invalidateSelf();
	}

	public void setPath(SerializablePath path) {
		this.path = path;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float width = path.getWidth();
		float height = path.getHeight();
		// A path with no recorded size cannot be scaled, so nothing is drawn.
		if (width <= 0 || height <= 0) {
			return;
		}
		// Example: a 200x100 path in 400x400 bounds gets scale 2, is drawn 400x200, and is moved
		// down 100 to sit centred.
		float scale = Math.min(bounds.width() / width, bounds.height() / height);
		canvas.save();
		canvas.translate(bounds.left + (bounds.width() - width * scale) / 2, bounds.top + (bounds.height() - height * scale) / 2);
		canvas.scale(scale, scale);
		canvas.drawPath(path.toPath(), paint);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
