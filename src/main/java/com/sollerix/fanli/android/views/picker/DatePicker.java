/*
 * A dialog with three wheels for year, month and day, plus a row of five weekday labels centred on
 * the chosen date. The constructor sets up the window, wires the two buttons and calls setDate.
 * setDate builds the wheel adapters, selects the starting items and registers change listeners.
 * When the year or month changes, the listeners rebuild the day adapter for the new month length
 * and pull the day back into range. Months are zero-based as in Calendar, while days are
 * one-based. Confirm dismisses the dialog and hands it to the listener, which reads the choice
 * through the getters; cancel restores the starting date.
 */
package com.sollerix.fanli.android.views.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollerix.fanli.android.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 滚动日期选择
 *
 */
public class DatePicker extends Dialog {
	/**
	 * listeners					
	 */
	private OnDateTimeSetListener listener;
	/**
	 * Year bounds of the year wheel; a wheel index i stands for year MIN_YEAR + i, so 1901 is
	 * index 0 and 2048 is index 147.
	 */
	private static int MIN_YEAR = 1901;
	private static int MAX_YEAR = 2048;

	/**
	 * Assigned in setDate rather than initViews, so the getters and updateWeekLabels need setDate
	 * to have run first, which the constructor ensures.
	 */
	private WheelView yearWheel, monthWheel, dayWheel;
	/**
	 * Five labels show the weekdays from two days before to two days after the selected date;
	 * weekText3 is the middle one.
	 */
	private TextView weekText1;
	private TextView weekText2;
	private TextView weekText3;
	private TextView weekText4;
	private TextView weekText5;
	private LinearLayout weekLayout;

	Context context;

	/**
	 * Called after the confirm button dismisses the dialog; the implementer reads the choice back
	 * through getSelectedYear, getSelectedMonth, getSelectedDay or getSelectedDate.
	 */
	public interface OnDateTimeSetListener {
		void onDateTimeSet(DatePicker picker);
	}

	public interface OnAbortPickerListener {
	}

	/**
	 * 设置时间选择器监听
	 *
	 * @param listener 选择监听
	 * @return DatePicker
	 */
	public DatePicker setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		// Returns this so the call can be chained after the constructor.
		this.listener = listener;
		return this;
	}

	/**
	 * 日期选择器的构造方法
	 *
	 * @param context 上下文
	 * @param year    初始化年
	 * @param month   初始化月
	 * @param day     初始化日
	 */
	public DatePicker(Context context, int year, int month, int day) {
		super(context);
		this.context = context;
		initViews(year, month, day);
	}

	/**
	 * 初始化UI
	 *
	 * @param year  初始化年
	 * @param month 初始化月
	 * @param day   初始化日
	 */
	private void initViews(final int year, final int month, final int day) {
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.picker_date_layout);

		// 底部弹出设置
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// Asks for a full-width window of content height, anchored to the bottom of the screen.
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wl.gravity = Gravity.BOTTOM;

		weekText1 = findViewById(R.id.week_text1);
		weekText2 = findViewById(R.id.week_text2);
		weekText3 = findViewById(R.id.week_text3);
		weekText4 = findViewById(R.id.week_text4);
		weekText5 = findViewById(R.id.week_text5);
		weekLayout = findViewById(R.id.week_layout);
		//按钮响应
		findViewById(R.id.negative_button).setOnClickListener(view -> onCancelClick(year, month, day, view));
		findViewById(R.id.positive_button).setOnClickListener(view -> onPositiveClick(view));

		// This must run after setContentView, because setDate looks up the wheel views by id.
		setDate(year, month, day);
	}
	
	/**
	 * 取消按钮的响应事件
	 *
	 * @param year  初始化年
	 * @param month 初始化月
	 * @param day   初始化日
	 * @param view  被点击的视图
	 */
	private void onCancelClick(int year, int month, int day, View view) {
		// Resets the wheels to the starting date, so the next show starts from that date and not
		// from the abandoned choice.
		setDate(year, month, day);
		dismiss();
	}

	/**
	 * 确认按钮的响应事件
	 *
	 * @param view 被点击的视图
	 */
	private void onPositiveClick(View view) {
		// The wheels still hold their values after dismiss, so the listener can read them back
		// through the getters.
		dismiss();
		if (listener != null) {
			listener.onDateTimeSet(this);
		}
	}

	/**
	 * 设置日期
	 *
	 * @param year  初始化年
	 * @param month 初始化月
	 * @param day   初始化日
	 */
	public void setDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);

		// The month numbers are one-based strings and are compared with String.valueOf(month + 1);
		// month 1 (February) gives "2", which is in neither list and so falls through to the
		// leap-year branch.
		String[] longMonths = {"1", "3", "5", "7", "8", "10", "12"};
		String[] shortMonths = {"4", "6", "9", "11"};
		List<String> longMonthList = Arrays.asList(longMonths);
		List<String> shortMonthList = Arrays.asList(shortMonths);

		// year
		yearWheel = findViewById(R.id.year);
		yearWheel.setVisibility(View.VISIBLE);
		yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
		yearWheel.setCyclic(false);
		// The year is converted to its wheel index, so 2024 selects index 2024 - 1901 = 123.
		yearWheel.setCurrentItem(year - MIN_YEAR);

		// month
		monthWheel = findViewById(R.id.month);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		// The zero-based Calendar month is used directly as the index, so 0 shows "1月".
		monthWheel.setCurrentItem(month);
		monthWheel.setCyclic(true);

		// day
		dayWheel = findViewById(R.id.day);
		dayWheel.setCyclic(true);
		if (longMonthList.contains(String.valueOf(month + 1))) {
			NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 31);
			dayWheel.setAdapter(numericWheelAdapter);
		} else if (shortMonthList.contains(String.valueOf(month + 1))) {
			NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 30);
			dayWheel.setAdapter(numericWheelAdapter);
		} else {
			// Gregorian leap-year rule: 2000 is a leap year because it divides by 400, 2024 is one
			// because it divides by 4 but not by 100, and 2023 gets 28 days.
			if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
				NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 29);
				dayWheel.setAdapter(numericWheelAdapter);
			} else {
				NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, 28);
				dayWheel.setAdapter(numericWheelAdapter);
			}
		}
		// The day is one-based and the wheel index is zero-based, so day 15 selects index 14.
		dayWheel.setCurrentItem(day - 1);
		updateWeekLabels();

		// 年监听事件
		OnWheelChangedListener yearListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The year is recovered from the index the same way getSelectedYear does it,
				// because the wheel has not been read yet.
				int currentYear = newValue + MIN_YEAR;

				if (longMonthList.contains(String.valueOf(monthWheel
						.getCurrentItem() + 1))) {
					NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
							1, 31);
					dayWheel.setAdapter(numericWheelAdapter);
				} else if (shortMonthList.contains(String.valueOf(monthWheel
						.getCurrentItem() + 1))) {
					NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
							1, 30);
					dayWheel.setAdapter(numericWheelAdapter);
				} else {
					if ((currentYear % 4 == 0 && currentYear % 100 != 0)
							|| (currentYear % 400 == 0)) {
						NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
								1, 29);
						dayWheel.setAdapter(numericWheelAdapter);
					} else {
						NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
								1, 28);
						dayWheel.setAdapter(numericWheelAdapter);
					}
				}

				// With a twelve-item month adapter and an index from 0 to 11, this clamp only
				// changes the month if its index ends up out of range.
				if (monthWheel.getCurrentItem() >= monthWheel.getAdapter()
						.getItemsCount()) {
					monthWheel.setCurrentItem(monthWheel.getAdapter()
							.getItemsCount() - 1, true);
				}
				// Clamps a day that no longer exists: if 29 February 2024 is shown and the year
				// moves to 2023, index 28 is at least the 28 items, so the day becomes index 27,
				// the 28th.
				if (dayWheel.getCurrentItem() >= dayWheel.getAdapter()
						.getItemsCount()) {
					dayWheel.setCurrentItem(dayWheel.getAdapter()
							.getItemsCount() - 1, true);
				}
				updateWeekLabels();

			}
		};
		// Listeners are added every time setDate runs, so calling it again adds further copies
		// alongside the earlier ones.
		yearWheel.addChangingListener(yearListener);

		// 月监听事件
		OnWheelChangedListener monthListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The wheel index is zero-based, while the month lists hold one-based numbers.
				int currentMonth = newValue + 1;

				if (longMonthList.contains(String.valueOf(currentMonth))) {
					NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
							1, 31);
					dayWheel.setAdapter(numericWheelAdapter);
				} else if (shortMonthList.contains(String
						.valueOf(currentMonth))) {
					NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
							1, 30);
					dayWheel.setAdapter(numericWheelAdapter);
				} else {
					// Uses the year currently on the wheel, not the year passed to setDate, so
					// February follows any later year change.
					if (((yearWheel.getCurrentItem() + MIN_YEAR) % 4 == 0 && (yearWheel
							.getCurrentItem() + MIN_YEAR) % 100 != 0)
							|| ((yearWheel.getCurrentItem() + MIN_YEAR) % 400 == 0)) {
						NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
								1, 29);
						dayWheel.setAdapter(numericWheelAdapter);
					} else {
						NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
								1, 28);
						dayWheel.setAdapter(numericWheelAdapter);
					}
				}
				// Switching from 31 January to February moves the day down to the last valid
				// index, 28 or 27.
				if (dayWheel.getCurrentItem() >= dayWheel.getAdapter()
						.getItemsCount()) {
					dayWheel.setCurrentItem(
							dayWheel.getAdapter().getItemsCount() - 1, true);
				}
				updateWeekLabels();
			}
		};
		monthWheel.addChangingListener(monthListener);
		
		// A day change only shifts the weekday row, because the day adapter depends on year and
		// month alone.
		OnWheelChangedListener dayListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateWeekLabels();
			}
		};
		dayWheel.addChangingListener(dayListener);
	}

	public static final String getWeekText(int day) {
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday, "日") to 7 (Saturday, "六"), so slot 0 only
		// fills the gap.
		String[] weekDays = {"", "日", "一", "二", "三", "四", "五", "六"};
		return "周" + weekDays[day];
	}
	
	private void updateWeekLabels() {
		int y = getSelectedYear();
		int m = getSelectedMonth();
		int d = getSelectedDay();
		Calendar selected = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		selected.set(y, m, d);
		// Only year, month and day are compared, so the time of day taken from getInstance does
		// not matter.
		if(selected.get(Calendar.YEAR) == today.get(Calendar.YEAR) && 
			selected.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
			selected.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
			weekText3.setText("今天");
		} else {
			weekText3.setText(getWeekText(selected.get(Calendar.DAY_OF_WEEK)));
		}
		// Works on clones so that selected keeps its value; add rolls across month and year ends,
		// so the labels before 1 January show the weekdays of 31 and 30 December of the year
		// before.
		Calendar day = (Calendar)selected.clone();
		day.add(Calendar.DAY_OF_MONTH, -1);
		weekText2.setText(getWeekText(day.get(Calendar.DAY_OF_WEEK)));
		day.add(Calendar.DAY_OF_MONTH, -1);
		weekText1.setText(getWeekText(day.get(Calendar.DAY_OF_WEEK)));
		day = (Calendar)selected.clone();
		day.add(Calendar.DAY_OF_MONTH, 1);
		weekText4.setText(getWeekText(day.get(Calendar.DAY_OF_WEEK)));
		day.add(Calendar.DAY_OF_MONTH, 1);
		weekText5.setText(getWeekText(day.get(Calendar.DAY_OF_WEEK)));
	}

	/**
	 * 获取选中的年
	 *
	 * @return 选中的年
	 */
	public int getSelectedYear() {
		return yearWheel.getCurrentItem() + MIN_YEAR;
	}

	/**
	 * 获取选中的月
	 *
	 * @return 选中的月
	 */
	public int getSelectedMonth() {
		// Returns the zero-based index, which is the month form that Calendar.set expects.
		return monthWheel.getCurrentItem();
	}

	/**
	 * 获取选中的日
	 *
	 * @return 选中的日
	 */
	public int getSelectedDay() {
		return dayWheel.getCurrentItem() + 1;
	}
	
	/**
	 * 获取选中的日期
	 * @return Calendar 选中的日期
	 */
	public Calendar getSelectedDate() {
		Calendar cl = Calendar.getInstance();
		// The selected date with hour and minute set to zero.
		cl.set(getSelectedYear(), getSelectedMonth(), getSelectedDay(),0,0);
		return cl;
	}
}
