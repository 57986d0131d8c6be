/*
 * A round control that draws a bitmap rotated about its center so it follows a finger dragged
 * around that center. Angles are held as degrees times RATE and measured clockwise from straight
 * up. A press counts only if its angle lies within 5 degrees of the allowed range. After that,
 * each move and the release compute the angle with CalulateXYAnagle, clamp it to the range, store
 * it in dwRotatePos and report it to the listener. onDraw then reads dwRotatePos to rotate the
 * image.
 */
package com.renrato.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RotateButton extends View {
	
	/**
	 * Each constant is a degree count scaled by RATE, e.g. ANGLE_235 is 235 * 10000.
	 */
	public static final long ANGLE_235 = 2350000L;
	public static final long ANGLE_360 = 3600000L;
	public static final long ANGLE_180 = 1800000L;
	public static final long ANGLE_125 = 1250000L;
	
	/**
	 * Fixed-point scale for every angle: one degree is 10000 units, so 90 degrees is stored as
	 * 900000.
	 */
	public static final long RATE = 10000L;

	public RotateButton(Context context) {
		super(context);
	}

	public RotateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public interface OnRotateButtonChangeListener {
		public void onTrackingTouch(RotateButton seekBar, double progress_angle);

		public void onStopTrackingTouch(RotateButton seekBar, double progress_angle);
	}

	private int slip_btn_id = -1;
	private Bitmap slip_btn = null;
	/**
	 * Current angle in RATE units, written by touch or setDwRotatePos and used by onDraw as the
	 * rotation.
	 */
	private double dwRotatePos = 0;
	private double dwRotatePosMin = 0;
	/**
	 * The default range allows a full turn, 0 to 3600000.
	 */
	private double dwRotatePosMax = 360 * RATE;


	private OnRotateButtonChangeListener listener;
	public int getSlip_btn_id() {
		return slip_btn_id;
	}

	/**
	 * Decodes the drawable only when the id changes; -1 clears the bitmap.
	 */
	public void setSlip_btn_id(int slipId) {
		if (slip_btn_id != slipId) {
			slip_btn_id = slipId;
			if (slipId != -1) {
				slip_btn = BitmapFactory.decodeResource(getResources(), slip_btn_id);
			} else {
				slip_btn = null;
			}
			invalidate();
		}
	}

	public double getDwRotatePos() {
		return dwRotatePos;
	}

	/**
	 * Stored as given, without clamping to the min/max range.
	 */
	public void setDwRotatePos(double dwRotatePos) {
		this.dwRotatePos = dwRotatePos;
		invalidate();
	}
	
	public double getDwRotatePosMin() {
		return dwRotatePosMin;
	}


	public double getDwRotatePosMax() {
		return dwRotatePosMax;
	}

	/**
	 * Only touch input is clamped to this range; the current angle and the drawing are left
	 * unchanged.
	 */
	public void setDwRotatePosArea(double min, double max) {
		dwRotatePosMin = min;
		dwRotatePosMax = max;
	}


	/**
	 * True only for values strictly between -0.5 and 0.5.
	 */
	public static boolean isNearlyZero(double num) {
		return (num > -0.5) && (num < 0.5);
	}

	/**
	 * Returns the direction from start to end in RATE units, clockwise from screen-up: right
	 * 900000, down 1800000, left 2700000. Example: start (50,50) and end (100,0) give atan(50/50)
	 * = 45 degrees, and the up-right branch yields 90*RATE - 450000 = 450000. Equal points return
	 * 0.
	 */
	public static double CalulateXYAnagle(double startx, double starty, double endx, double endy) {
		double len_y = endy - starty;
		double len_x = endx - startx;
		// The axis-aligned cases return early, so the len_y / len_x division below never has a
		// zero divisor.
		if (len_y == 0) {
			if (len_x < 0)
				return 270 * RATE;
			else if (len_x > 0)
				return 90 * RATE;
			return 0;
		}
		if (len_x == 0) {
			// Screen y grows downward, so a positive len_y points down, which is 180 degrees.
			if (len_y >= 0) {
				return 180 * RATE;
			} else if (len_y < 0) {
				return 0;
			}
		}

		double tan = Math.atan(Math.abs(len_y / len_x));

		double anagle = tan * 180 * RATE / Math.PI;
		if (len_x > 0 && len_y < 0)// 第一象限
		{
			anagle = 90 * RATE - anagle;
		} else if (len_x < 0 && len_y < 0)// 第二象限
		{
			anagle = 270 * RATE + anagle;
		} else if (len_x < 0 && len_y > 0)// 第三象限
		{
			anagle = 270 * RATE - anagle;
		} else
		// 第四象限
		{
			anagle = 90 * RATE + anagle;
		}

		// 不允许大于360度
		if (anagle > 360 * RATE)
			anagle -= 360 * RATE;
		else if (anagle < 0) {
			anagle += 360 * RATE;
		}

		// Angles within 0.9 degree of either end snap to exactly 0 or 360*RATE, e.g. 5000 (half a
		// degree) becomes 0.
		double unit = RATE * 0.9;
		double sub_unit = 360 * RATE - unit;
		if (anagle < unit) {
			anagle = 0;
		}
		else if (anagle > sub_unit) {
			anagle = 360 * RATE;
		}
		
		return anagle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 捕获手按下的动作
			if (isEnabled() == false)
			{
				return true;
			}
			
			// 判断按下点的角度是否在允许范围内
			double dwRotatePosTmp = CalulateXYAnagle(getMeasuredWidth() / 2,
					getMeasuredHeight() / 2, event.getX(), event.getY());//RATE * 5 = 5度容差
			// Presses within 5 degrees (50000 units) of [min, max] are accepted; any other press
			// is consumed without pressing, so its later moves and release are ignored.
			if (dwRotatePosTmp + RATE * 5 >= dwRotatePosMin && dwRotatePosTmp - RATE * 5 <= dwRotatePosMax)
			{
				// The pressed state gates the MOVE and UP handling below.
				setPressed(true);// 滑块为按下状态
				break;
			}
			return true;

		case MotionEvent.ACTION_MOVE:// 捕获手滑动动作
			if(isPressed()) 			// 如果滑块为按下状态
	        {
	        	dwRotatePos = CalulateXYAnagle(getMeasuredWidth() / 2,
						getMeasuredHeight() / 2, event.getX(), event.getY());

	        	// The angle is clamped to the allowed range before it is stored and reported.
	        	if (dwRotatePos < dwRotatePosMin)
	        	{
	        		dwRotatePos = dwRotatePosMin;
	        	}
	        	else if (dwRotatePos > dwRotatePosMax)
	        	{
	        		dwRotatePos = dwRotatePosMax;
	        	}
	        	if (listener != null) {
					listener.onTrackingTouch(RotateButton.this, dwRotatePos);
				}
	        }
			break;

		case MotionEvent.ACTION_UP:// 捕获手抬起动作
		case MotionEvent.ACTION_CANCEL:// 捕获点击取消
			if(isPressed()) 
	        {
	        	dwRotatePos = CalulateXYAnagle(getMeasuredWidth() / 2,
						getMeasuredHeight() / 2, event.getX(), event.getY());
	        	
	        	if (dwRotatePos < dwRotatePosMin)
	        	{
	        		dwRotatePos = dwRotatePosMin;
	        	}
	        	else if (dwRotatePos > dwRotatePosMax)
	        	{
	        		dwRotatePos = dwRotatePosMax;
	        	}
	            // Clearing pressed ends the gesture, and onStopTrackingTouch receives the final
	            // clamped angle.
	            setPressed(false);
				if (listener != null) {
					listener.onStopTrackingTouch(RotateButton.this, dwRotatePos);
				}
			}
			break;
		default:
			// Other actions are consumed without a redraw.
			return true;
		}

		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Reloads the bitmap when an id is set but no bitmap is held.
		if (slip_btn == null && slip_btn_id != -1) {
			slip_btn = BitmapFactory.decodeResource(getResources(), slip_btn_id);
		}

		if (slip_btn != null) {
			RectF target = new RectF(0, 0, getMeasuredWidth(),
									getMeasuredHeight());

			// The canvas is rotated about the view center by dwRotatePos/RATE degrees, and
			// save/restore keeps that rotation from reaching later drawing.
			canvas.save();
			// rotate picture
			canvas.rotate( (float) (dwRotatePos / RATE), target.right / 2, target.bottom / 2);
			
			// A bitmap proportionally narrower than the view is fitted to full height and centered
			// horizontally; any other bitmap is stretched over the whole view. Example: a 100x200
			// bitmap in a 300x300 view gets width 150, spanning 75 to 225.
			RectF rectDst = new RectF(target);
			// 取图片比例
			if (slip_btn.getWidth() * target.bottom < target.right * slip_btn.getHeight())// 对无法匹配的图片scale，但是缩放比例相同
			{
				float realWidth = slip_btn.getWidth() * target.bottom
						/ (float) slip_btn.getHeight();// 调整相同的比例Width
				rectDst.left = (target.right - realWidth) / 2;
				rectDst.right = rectDst.left + realWidth;
			}
			
			canvas.drawBitmap(slip_btn, null, rectDst, null);
			canvas.restore();
		}
	}

	public void setOnRotateButtonChangeListener(OnRotateButtonChangeListener l) {
		listener = l;
	}
}
