package com.renrato.wheel.adapters;

import android.content.Context;

/**
 * Adapter for the items of an array, shown by their toString().
 */
public class ArrayWheelAdapter<T> extends TextWheelAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		// A null array gives an empty wheel.
		return items != null ? items.length : 0;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = items[index];
		// A null element is shown as empty text.
		return item != null ? item.toString() : "";
	}
}
