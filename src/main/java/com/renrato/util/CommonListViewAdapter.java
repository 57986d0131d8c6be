/*
 * Binds a list of ItemInfo to rows inflated from item_listview_common, reusing row views through a
 * Holder stored in each view's tag. Each row shows a title and, if non-empty, a subtitle. It can
 * also show a SlipButton and a CheckBox, switched on or off for all rows by two adapter flags.
 * When a control is toggled, its listener first writes the new state into the ItemInfo at that
 * position and then calls the caller's listener, so recycled rows show the stored state when bound
 * again.
 */
package com.renrato.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldetor.R;

import java.util.ArrayList;
import java.util.List;

// ListView项通用适配器
public class CommonListViewAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	// 存放项数据
	private List<ItemInfo> list = new ArrayList<ItemInfo>();
	// 是否显示滑动按钮
	private boolean showSlipButton = true;
	// 是否显示选择框
	private boolean showCheckBox = true;

	// 滑动按钮改变监听器
	private OnSlipChangedListener slipChangedListener = null;
	// 选择框改变监听器
	private OnCheckChangedListener checkChangedListener = null;

	/**
	 * The list is kept by reference, so the caller's later edits show on the next rebind. A null
	 * list gives a count of 0.
	 */
	public CommonListViewAdapter(Context context, List<ItemInfo> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public ItemInfo getItem(int position) {
		// A position outside the list throws from List.get.
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item that moves.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Only newly inflated rows look up their views; recycled rows get them from the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_listview_common, null);
			holder.slipButton = (SlipButton) convertView
					.findViewById(R.id.slipButton);
			holder.title = (TextView) convertView.findViewById(R.id.titleText);
			holder.subTitle = (TextView) convertView.findViewById(R.id.subText);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}

		if (list != null) {
			final ItemInfo itemInfo = list.get(position);
			if (itemInfo != null) {
				
				holder.title.setText(itemInfo.title);
				
				// subTitle must not be null. An empty subtitle hides the view with GONE, so it
				// takes no space.
				if (itemInfo.subTitle.length() > 0) {
					holder.subTitle.setVisibility(View.VISIBLE);
					holder.subTitle.setText(itemInfo.subTitle);
				} else {
					holder.subTitle.setVisibility(View.GONE);
				}

				if (showSlipButton) {
					holder.slipButton.setVisibility(View.VISIBLE);
					holder.slipButton.setEnabled(itemInfo.slipEnable);
					
					if (slipChangedListener != null) {
						holder.slipButton
								.setOnChangedListener(new SlipButton.OnChangedListener() {
									@Override
									public void OnChanged(SlipButton slipButton,
											boolean checkState) {
										// position was captured when the row was bound, so the
										// state is written to the item that row showed at that
										// time.
										ItemInfo itemInfo = list.get(position);
										if (itemInfo != null) {
											itemInfo.slipStatus = checkState;
										}
										slipChangedListener.OnSlipChanged(slipButton, position,
												checkState);
									}
								});
					}
					holder.slipButton.setChecked(itemInfo.slipStatus);
				} else {
					holder.slipButton.clearAnimation();
					holder.slipButton.setVisibility(View.GONE);
				}

				if (showCheckBox) {
					holder.checkBox.setVisibility(View.VISIBLE);
					// Checked with no listener attached (a recycled row still holds its old row's),
					// so binding does not report the bound state as the user's change.
					holder.checkBox.setOnCheckedChangeListener(null);
					holder.checkBox.setChecked(itemInfo.checkStatus);

					// With no check listener set, no listener is attached, so a user toggle is not
					// saved to checkStatus and the next bind restores the stored value.
					if (checkChangedListener != null) {
						holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {

										// The state is stored before the callback runs, so the
										// listener sees an ItemInfo that is already updated.
										ItemInfo itemInfo = list.get(position);
										if (itemInfo != null) {
											itemInfo.checkStatus = isChecked;
										}

										checkChangedListener.OnCheckChanged(
												buttonView, position, isChecked);
									}
								});
					}

				} else {
					holder.checkBox.clearAnimation();
					holder.checkBox.setVisibility(View.GONE);
				}

			}
		}

		return convertView;
	}

	public List<ItemInfo> getList() {
		return list;
	}
	
	/**
	 * The new list appears only when getView runs again; notifyDataSetChanged is not called here.
	 */
	public void setList(List<ItemInfo> list) {
		this.list = list;
	}

	public boolean isShowSlipButton() {
		return showSlipButton;
	}

	/**
	 * Like the checkbox flag, this applies to every row on the next bind.
	 */
	public void setShowSlipButton(boolean showSlipButton) {
		this.showSlipButton = showSlipButton;
	}

	public boolean isShowCheckBox() {
		return showCheckBox;
	}

	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}

	public void setOnSlipChangedListener(OnSlipChangedListener listener) {
		this.slipChangedListener = listener;
	}

	public void setOnCheckChangedListener(OnCheckChangedListener listener) {
		this.checkChangedListener = listener;
	}

	// 滑动按钮改变监听器
	public interface OnSlipChangedListener {
		/**
		 * position indexes the adapter's list, and the item's slipStatus is already updated when
		 * this is called.
		 */
		public void OnSlipChanged(SlipButton slipButton, int position, boolean checkState);
	}
	
	// 选择框改变监听器
	public interface OnCheckChangedListener {
		public void OnCheckChanged(CompoundButton buttonView, int position, boolean isChecked);
	}

	// 项数据
	public static class ItemInfo {
		// 滑动按钮状态
		public boolean slipStatus = false;
		// 滑动按钮是否可用
		public boolean slipEnable = true;
		// 标题
		public String title = "";
		// 副标题
		public String subTitle = "";
		// 选择框状态
		public boolean checkStatus = false;
		// 自定义数据
		public Object userObj = null;
	}

	/**
	 * Holds one inflated row's views so getView can rebind a recycled row without calling
	 * findViewById again.
	 */
	protected class Holder {
		public SlipButton slipButton;
		public TextView title;
		public TextView subTitle;
		public CheckBox checkBox;
	}

}
