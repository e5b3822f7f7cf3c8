package com.sollerix.fanli.android.views.picker;

/**
 * Wheel adapter 接口
 */
public interface WheelAdapter {
	
	/**
	 * @return 元素总数
	 */
	int getItemsCount();

	/**
	 * 需要显示的元素
	 * @param index the item index
	 * @return 元素文字
	 */
	String getItem(int index);
	
	/**
	 * @return 返回元素的最大长度
	 */
	int getMaximumLength();
}
