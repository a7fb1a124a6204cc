/*
 * Image view that shows one bitmap through its own Matrix. Every change (fit, drag, pinch, rotate)
 * edits matrix and goes through applyMatrix, which sets the image matrix and redraws cropView so
 * the frame tracks the picture. Gestures restart from savedMatrix, copied when a finger goes down,
 * so each move applies the whole offset or scale since the gesture began rather than adding up per
 * event. CreatNewPhoto draws the same matrix into a new bitmap, so the output matches what is
 * shown.
 */
package com.fennozo.ematchbiz.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 裁剪页里的图片：单指拖动，双指缩放，按钮旋转（Matrix实现）。
 * 上面叠着的CropView只画裁剪框，手势都由这里处理。
 */
public class TouchImageView extends ImageView {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Bitmap bitmap;
	private CropView cropView;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private float startX, startY;
	private float oldDist;
	private float midX, midY;

	public TouchImageView(Context context) {
		super(context);
		// The MATRIX scale type makes ImageView use setImageMatrix; any other scale type would
		// replace that matrix.
		setScaleType(ScaleType.MATRIX);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		// fitCenter returns early before layout, while the size is still 0; onSizeChanged calls it
		// again once the size is known.
		fitCenter();
	}

	public void setCropView(CropView cropView) {
		this.cropView = cropView;
	}

	/**
	 * 旋转图片，正数向左（逆时针）转
	 */
	public void rotateDegrees(int degrees) {
		// On screen, positive Matrix angles turn clockwise, so the sign is flipped. The rotation
		// pivots on the view centre and keeps any earlier drag or zoom.
		matrix.postRotate(-degrees, getWidth() / 2f, getHeight() / 2f);
		applyMatrix();
	}

	/**
	 * 按当前显示（拖动、缩放、旋转后）的样子生成一张与本控件一样大的图片
	 */
	public Bitmap CreatNewPhoto() {
		// The output has the view's size, so parts of the image dragged outside are cut off and
		// uncovered areas stay black.
		Bitmap photo = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.BLACK);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		return photo;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			startX = event.getX();
			startY = event.getY();
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A finger spacing of 10 px or less is ignored, so a tiny oldDist cannot make the
			// scale jump.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				// The pivot stays fixed at the midpoint measured when the second finger went down.
				midX = (event.getX(0) + event.getX(1)) / 2;
				midY = (event.getY(0) + event.getY(1)) / 2;
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				// Example: a finger moving from (100,100) to (130,90) applies a translation of
				// (30,-10) on top of savedMatrix.
				matrix.postTranslate(event.getX() - startX, event.getY() - startY);
				applyMatrix();
			} else if (mode == ZOOM && event.getPointerCount() >= 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Example: fingers 100 px apart at the start and 150 px apart now give a scale
					// of 1.5 around the starting midpoint.
					float scale = newDist / oldDist;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, midX, midY);
					applyMatrix();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, and later moves are ignored until a new
			// ACTION_DOWN starts a drag.
			mode = NONE;
			break;
		}
		// Returning true consumes every event, so this view keeps receiving the rest of the
		// gesture.
		return true;
	}

	// 图片按比例缩放到控件内并居中
	private void fitCenter() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The smaller ratio makes the whole image fit. For example, 2000x1000 in a 1000x1000 view
		// scales by 0.5 to 1000x500 and is moved 250 px down.
		float scale = Math.min(getWidth() / (float) bitmap.getWidth(),
				getHeight() / (float) bitmap.getHeight());
		// reset also clears any rotation, drag or zoom, so a size change returns to the fitted
		// view.
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
				(getHeight() - bitmap.getHeight() * scale) / 2);
		applyMatrix();
	}

	private void applyMatrix() {
		setImageMatrix(matrix);
		if (cropView != null) {
			cropView.invalidate();
		}
	}

	private float spacing(MotionEvent event) {
		// Only pointers 0 and 1 are measured; a third finger is not counted.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

}
