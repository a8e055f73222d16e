package com.dalrotor.androsensor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view of the main list and of DeviceInfo's list. It scrolls as usual; a horizontal swipe
 * longer than threshold shows the screen's toolbar (to the right) or hides it (to the left).
 */
public class androsensorMainScrollView extends ScrollView {
	/**
	 * Set by SensorActivity and DeviceInfo to 30% of the screen width, at most 300 px.
	 */
	public static int threshold = 300;
	private float downX, downY;

	public androsensorMainScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				AndroSensorToolbar toolbar = getContext() instanceof DeviceInfo ? DeviceInfo.settingsLayout : SensorActivity.settingsLayout;
				if (dx > 0) {
					toolbar.show();
				} else {
					toolbar.hide();
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
