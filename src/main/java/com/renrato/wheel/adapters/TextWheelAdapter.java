/*
 * Base for wheel adapters whose items are text. A subclass supplies the count and each item's
 * text. getItem and getEmptyItem both go through bindText, which reuses the given view or builds a
 * new one, then sets the text on it. Data-set observers are kept in a DataSetObservable.
 */
package com.renrato.wheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base for adapters whose items are text, shown in an inflated item layout or a plain TextView.
 */
public abstract class TextWheelAdapter implements WheelViewAdapter {
	protected final Context context;
	private final DataSetObservable observable = new DataSetObservable();
	private int itemResource = 0;
	private int itemTextResource = 0;

	protected TextWheelAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Text of the item at index, which is within 0..getItemsCount()-1
	 */
	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int layoutId) {
		itemResource = layoutId;
	}

	public void setItemTextResource(int textViewId) {
		itemTextResource = textViewId;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indexes give null, which WheelView replaces with the empty item, so
		// getItemText is only called with valid indexes.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return bindText(convertView, parent, getItemText(index));
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return bindText(convertView, parent, "");
	}

	private View bindText(View convertView, ViewGroup parent, CharSequence text) {
		View view = convertView;
		if (view == null) {
			// Reused views are returned as they are, so the layout and text id take effect only
			// for views created after they are set.
			if (itemResource != 0) {
				view = LayoutInflater.from(context).inflate(itemResource, parent, false);
			} else {
				TextView plain = new TextView(context);
				plain.setGravity(Gravity.CENTER);
				view = plain;
			}
		}
		// With a text view id the text goes to that child; if the child is missing or is not a
		// TextView, the view comes back without text.
		View textView = itemTextResource != 0 ? view.findViewById(itemTextResource) : view;
		if (textView instanceof TextView) {
			((TextView) textView).setText(text);
		}
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
