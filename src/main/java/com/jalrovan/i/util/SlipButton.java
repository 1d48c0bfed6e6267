package com.jalrovan.i.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Slide on/off switch. setCheck only sets the state; the listener hears of a change only when the
 * user toggles it. It never takes focus, so a list row holding one still answers a tap on the row.
 */
public class SlipButton extends View {

	public interface OnChangedListener {
		void OnChanged(boolean CheckState);
	}

	private boolean isChecked;
	private OnChangedListener onChangedListener;
	private final Paint paint = new Paint();

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setFocusable(false);
	}

	public void setCheck(boolean isChecked) {
		this.isChecked = isChecked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		onChangedListener = listener;
	}

	@Override
	public boolean performClick() {
		isChecked = !isChecked;
		invalidate();
		if (onChangedListener != null) {
			onChangedListener.OnChanged(isChecked);
		}
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Green track with the knob on the right when on, grey with the knob on the left when off.
		int w = getWidth();
		int h = getHeight();
		paint.setColor(isChecked ? 0xFF2E7D32 : 0xFF9E9E9E);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(Color.WHITE);
		int left = isChecked ? w - h : 0;
		canvas.drawRect(left + 2, 2, left + h - 2, h - 2, paint);
	}
}
