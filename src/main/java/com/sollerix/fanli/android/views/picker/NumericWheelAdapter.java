/*
 * Supplies the text for each row of a wheel showing the consecutive integers minValue to maxValue,
 * where row i shows minValue + i. The display format is chosen by the number of items, not by the
 * values themselves. Twelve rows get a "月" suffix, 13 to 31 rows get two digits and "日", 24, 60 or
 * 366 rows get two digits, and any other count gets "年". A format string, when given, replaces the
 * suffix.
 */
package com.sollerix.fanli.android.views.picker;

public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;
    private boolean noPadding = false;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

	public NumericWheelAdapter() {
		// With no arguments the wheel covers the digits 0 to 9, which is ten items and so falls to
		// the "年" branch.
		this(0, 9);
    }

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

	@Override
	public int getItemsCount() {
		// Both bounds are inclusive, so 1901 to 2048 gives 148 items and 1 to 12 gives 12.
		return maxValue - minValue + 1;
    }

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			// Because the branch depends only on the count, any twelve-value range is shown as a
			// month: (1, 12) at index 0 gives "1月".
			if (getItemsCount() == 12) {
				return format != null ? String.format(format, value) : value
						+ "月";
			} else if (getItemsCount() == 24) {
				return noPadding ? value + "" : format != null ? String
                        .format(format, formatTwoDigits(value)) : formatTwoDigits(value);
			} else if (getItemsCount() == 60) {
				return noPadding ? value + "" : format != null ? String
                        .format(format, formatTwoDigits(value)) : formatTwoDigits(value);
			} else if (getItemsCount() > 12 && getItemsCount() < 32) {
				return format != null ? String.format(format,
                        formatTwoDigits(value)) : (formatTwoDigits(value) + "日");
			} else if (getItemsCount() == 366) {
				if (noPadding) {
					return value + "";
				}
				// Without noPadding, as for 24 and 60 items, values below 10 get a leading zero.
				return format != null ? String.format(format, formatTwoDigits(value)) : formatTwoDigits(value);
            }
            // The fallback covers the year wheel, for example 1901 to 2048, where index 0 gives
            // "1901年".
            return format != null ? String.format(format, value) : value
                    + "年";
        }
        return null;
    }

	/**
	 * ensure the value of day and month is two digits
	 * 
	 * @param value the value to format
	 * @return the value with a leading zero when below 10
	 */
	public static final String formatTwoDigits(int value) {
		// Only the value is padded; 10 and above, and negative numbers, come back unchanged.
		if (value < 10) {
			return "0" + value;
        }
        return value + "";
	}

	@Override
	public int getMaximumLength() {
		// Counts the digits of the bound with the larger magnitude and adds one place for a minus
		// sign; (-5, 12) gives 2 digits plus 1, which is 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
        if (minValue < 0) {
            maxLen++;
        }
        return maxLen;
    }

}
