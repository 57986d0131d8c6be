/*
 * Text adapter for the consecutive integers minValue to maxValue, where item i is minValue + i,
 * formatted with format when one is given.
 */
package com.renrato.wheel.adapters;

import android.content.Context;

/**
 * Adapter for the integers min..max, each formatted with an optional format such as "%02d".
 */
public class NumericWheelAdapter extends TextWheelAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// A reversed range counts as empty, never negative: min 5 and max 3 give 0 items, and
		// 0..59 gives 60.
		return Math.max(0, maxValue - minValue + 1);
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
