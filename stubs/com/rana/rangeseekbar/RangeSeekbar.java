// Stand-in for the range bar library's view (com.rana.rangeseekbar), which no registry serves:
// two thumbs from 0 to 100, the left never past the right; a touch moves the nearer one.
package com.rana.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekbar extends View {

	static final double MAX = 100;
	double m_left = 0;
	double m_right = MAX;
	boolean m_bLeftThumb;
	OnRangeChangeListener m_listener;
	final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRangeListener(OnRangeChangeListener listener) {
		m_listener = listener;
	}

	float radius() {
		return getHeight() / 4f;
	}

	float toX(double value) {
		return (float) (radius() + (getWidth() - 2 * radius()) * value / MAX);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double value = Math.max(0, Math.min(MAX, (event.getX() - radius()) * MAX / (getWidth() - 2 * radius())));
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			m_bLeftThumb = Math.abs(value - m_left) < Math.abs(value - m_right) || (value < m_left);
		if (m_bLeftThumb)
			m_left = Math.min(value, m_right);
		else
			m_right = Math.max(value, m_left);
		invalidate();
		if (m_listener != null)
			m_listener.setRangeChangeListener(this, m_left, m_right);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		m_paint.setStrokeWidth(radius() / 2);
		m_paint.setColor(Color.GRAY);
		canvas.drawLine(toX(0), y, toX(MAX), y, m_paint);
		m_paint.setColor(Color.rgb(0x2E, 0x9E, 0x44));
		canvas.drawLine(toX(m_left), y, toX(m_right), y, m_paint);
		m_paint.setColor(Color.WHITE);
		canvas.drawCircle(toX(m_left), y, radius(), m_paint);
		canvas.drawCircle(toX(m_right), y, radius(), m_paint);
	}
}
