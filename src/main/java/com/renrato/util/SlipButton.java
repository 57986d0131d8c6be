/*
 * An on/off slider that draws a background bitmap and a thumb bitmap, with the thumb following the
 * finger while dragged. onTouch records the finger's x in nowX. On release the thumb snaps to the
 * left or right end, chosen by which half of the background the finger is in, and the listener is
 * told only if the state changed. onDraw places the thumb from onSlip, nowX and nowStatus, and
 * picks the on or off image by nowX.
 */
package com.renrato.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaldetor.R;

public class SlipButton extends View implements View.OnTouchListener {

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private boolean onSlip = false;
	private float downX;
	private float nowX;
	private boolean nowStatus = false;
	private Bitmap slip_on;
	private Bitmap slip_off;
	private Bitmap slip_bg;
	private OnChangedListener listener;

	/**
	 * Both drawing and touch handling read these three bitmaps, so this must run first.
	 */
	public void init() {
		slip_on = BitmapFactory.decodeResource(getResources(), R.drawable.slip_on);
		slip_off = BitmapFactory.decodeResource(getResources(), R.drawable.slip_off);
		slip_bg = BitmapFactory.decodeResource(getResources(), R.drawable.slip_bg);

		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		canvas.drawBitmap(slip_bg, matrix, paint);
		float x;
		// While dragging, the thumb is centered on the finger; at rest it sits at the left or
		// right end.
		if (onSlip) {
			if (nowX >= slip_bg.getWidth())
				x = slip_bg.getWidth() - slip_on.getWidth() / 2;
			else
				x = nowX - slip_on.getWidth() / 2;
		} else {
			if (nowStatus)
				x = slip_bg.getWidth() - slip_on.getWidth();
			else
				x = 0;
		}

		// Keeps the thumb inside the background; e.g. with a background 100 wide and a thumb 40
		// wide, a finger at 90 gives 70, clamped to 60.
		if (x < 0)
			x = 0;
		else if (x > slip_bg.getWidth() - slip_on.getWidth())
			x = slip_bg.getWidth() - slip_on.getWidth();

		if (nowX < (slip_bg.getWidth() / 2))
			canvas.drawBitmap(slip_off, x, 0, paint);
		else
			canvas.drawBitmap(slip_on, x, 0, paint);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		boolean result = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			break;
		case MotionEvent.ACTION_DOWN:
			// A press outside the background's bounds is not tracked, and false is returned.
			if (event.getX() > slip_bg.getWidth() || event.getY() > slip_bg.getHeight()) {
				return result;
			}
			onSlip = true;
			downX = event.getX();
			nowX = downX;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			boolean LastStatus = nowStatus;
			onSlip = false;
			// The release x alone decides the new state: at or past half the background width
			// means on.
			if (event.getX() >= (slip_bg.getWidth() / 2)) {
				nowX = slip_bg.getWidth() - slip_on.getWidth();
				nowStatus = true;
			} else {
				nowX = 0;
				nowStatus = false;
			}
			if (listener != null && LastStatus != nowStatus) {
				listener.OnChanged(this, nowStatus);
			}
			break;
		default:
			break;
		}

		invalidate();
		return true;
	}

	public interface OnChangedListener {
		void OnChanged(SlipButton button, boolean checkState);
	}

	public void setOnChangedListener(OnChangedListener l) {
		listener = l;
	}

	public void setChecked(boolean checked) {
		if (checked) {
			// A full-width nowX makes onDraw choose the on image; unlike a drag release, this does
			// not notify the listener.
			nowX = slip_bg.getWidth();
		} else {
			nowX = 0;
		}
		nowStatus = checked;
		invalidate();
	}
}
