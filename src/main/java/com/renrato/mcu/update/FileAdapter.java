/*
 * Binds each row map to an icon and a title view: "image" holds a drawable resource id and "text"
 * holds the label. Row views are reused through a holder stored as the view tag. The caller marks
 * one position as selected, and getView paints that row's title with a blue background while every
 * other row gets a light grey one.
 */
package com.renrato.mcu.update;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetor.R;

import java.util.List;
import java.util.Map;

public class FileAdapter extends ArrayAdapter<Map<String, Object>> {
	private List<Map<String, Object>> items;
	private LayoutInflater mInflater = null;
	/**
	 * -1 marks no selection, since no row position can equal it.
	 */
	private int selectedItem = -1;

	public FileAdapter(Context context, int textViewResourceId,
			List<Map<String, Object>> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		mInflater = LayoutInflater.from(context);

	}

	public void setSelectedItem(int index) {
		selectedItem = index;
	}

	public final int getSelectedItem() {
		return selectedItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A recycled view already carries its holder in the tag, so the lookups by id run only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.file_list_text, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.filelist_img);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.filelist_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleText.setTextColor(Color.BLACK);
		holder.titleText.setText((String) items.get(position).get("text"));
		holder.image.setBackgroundResource((Integer) items.get(position).get(
				"image"));

		if (position == selectedItem) {
			holder.titleText.setBackgroundColor(Color.rgb(0x36, 0xac, 0xea));
		} else {
			holder.titleText.setBackgroundColor(Color.rgb(239, 239, 247));
		}
		return convertView;
	}

	public final class ViewHolder {
		public ImageView image;
		public TextView titleText;
	}
}
