package com.sollerix.fanli.android.views.picker;

/**
 * 滚动监听事件
 */
public interface OnWheelChangedListener {
	/**
	 * 监听事件
	 * @param wheel 滚动事件的WheelView
	 * @param oldValue 滚动前的值
	 * @param newValue 滚动后的值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
