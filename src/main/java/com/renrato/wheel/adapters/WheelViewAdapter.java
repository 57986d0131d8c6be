/*
 * Declares what a wheel needs from its item source: an item count, a possibly recycled view per
 * index, an empty filler view, and data-change observers.
 */
package com.renrato.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel items adapter interface
 */
public interface WheelViewAdapter {
    public View getItem(int index, View convertView, ViewGroup parent);
	public int getItemsCount(); 
	public View getEmptyItem(View convertView, ViewGroup parent);	
    public void registerDataSetObserver(DataSetObserver observer);
    public void unregisterDataSetObserver(DataSetObserver observer);
}
