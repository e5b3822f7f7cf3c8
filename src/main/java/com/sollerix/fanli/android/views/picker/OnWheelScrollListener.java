package com.sollerix.fanli.android.views.picker;

/**
 * 监听滚动状态接口
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开启时调用
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚动结束时调用
	 */
	void onScrollingFinished(WheelView wheel);
}
