/*
 * Custom View that holds a speed value; setSpeed can be called from any thread because it uses
 * postInvalidate. onDraw paints with two Paints kept as fields. textPaint switches between a
 * blurred outer glow and a sharp fill by changing its mask filter, and strokePaint outlines a
 * circle centred in the view. onDraw changes textPaint's size and filter, so it sets both again
 * before each use.
 */
package com.tordera.taxi.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class SpeedometerView extends View {

	private float mSpeed = 0;
	
	private Paint strokePaint;
	private MaskFilter textMaskFilter;
	private Paint textPaint;
	
	public SpeedometerView(Context context) {
		this(context, null);
	}
	
	public SpeedometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SpeedometerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// With OUTER, only the glow outside each shape is drawn, using a blur radius of 10.
		textMaskFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER);
		
		textPaint = new Paint();
		textPaint.setMaskFilter(textMaskFilter);
		textPaint.setColor(Color.rgb(62, 110, 174));
		textPaint.setTextSize(100);
		textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
		textPaint.setAntiAlias(true);
		
		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(62, 110, 174));
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	}
	
	public void setSpeed(float speed) {
		mSpeed = speed;
		postInvalidate();
	}
	
	public float getSpeed() {
		return mSpeed;
	}
	
	protected void onDraw(Canvas canvas) {
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();

		String text = "5р";

		// The same text is drawn twice, first blurred and then without a filter, which gives sharp
		// text with a glow around it.
		textPaint.setMaskFilter(textMaskFilter);
		textPaint.setTextSize(100);
		canvas.drawText(text, 100, 100, textPaint);

		textPaint.setMaskFilter(null);
		canvas.drawText(text, 100, 100, textPaint);
		
		Rect r = new Rect();
		// Bounds cover only the first character (index 0 to 1). The rect is then moved so its left
		// edge is at x 100 and its bottom sits on the text baseline at y 100.
		textPaint.getTextBounds(text, 0, 1, r);
		int rheight = r.height();

		textPaint.setMaskFilter(textMaskFilter);
		Rect r1 = new Rect(r);
		r1.offsetTo(100, 100 - rheight);
		canvas.drawRect(r1, textPaint);

		Path path = new Path();
		// Circle of radius 100 around the view's centre; the small text below is drawn along this
		// path before the outline is stroked.
		path.addCircle(width / 2, height / 2, 100, Path.Direction.CW);
		
		textPaint.setTextSize(14);
		textPaint.setMaskFilter(null);
		canvas.drawTextOnPath("this is circle", path, 0, 0, textPaint);
		
		canvas.drawPath(path, strokePaint);
	}
}
