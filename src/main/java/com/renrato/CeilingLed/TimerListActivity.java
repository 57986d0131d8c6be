/*
 * Shows and edits the timer list of the current ceiling light, keeping the local database, the
 * timers the light reports and every light in the multi-light control list in step. onCreate asks
 * each controlled light to adjust its time, loads and merges timers through getOrderTimeList, and
 * then builds the rows in updateList, which also enables or disables the add and delete buttons.
 * Toggling a row's slip button changes the shared orderTimeList entry, writes it to the database
 * for every controlled light and sends the whole list to each one. A timer-list message repeats
 * the load and refresh, and checkTimerTask polls the light periodically.
 */
package com.renrato.CeilingLed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo.OrderTimeInfo;
import com.renrato.CeilingLed.Device.CeilingLedTimerListDatabase;
import com.renrato.CeilingLed.Signaling.Signaling_0x86_CeilingLedTimer;
import com.renrato.CeilingLed.Signaling.Signaling_0x87_CeilingLedAjustTime;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.util.CeilintLedToolBar;
import com.renrato.util.CommonListViewAdapter;
import com.renrato.util.CommonListViewAdapter.ItemInfo;
import com.renrato.util.CommonListViewAdapter.OnSlipChangedListener;
import com.renrato.util.PageHeaderView;
import com.renrato.util.SlipButton;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimerListActivity extends BaseActivity {

	private ListView lv;
	private ScrollView sv;

	/**
	 * Adapter rows, rebuilt from scratch by updateList; each row's userObj is the OrderTimeInfo it
	 * shows, so a change made through a row changes orderTimeList directly.
	 */
	private List<ItemInfo> listInfo = new ArrayList<ItemInfo>();
	private CommonListViewAdapter mAdapter = null;
	private ImageButton btnAdd = null;
	private ImageButton btnDelete = null;

	/**
	 * Timers of the current device, sorted by timeMillis; getOrderTimeList replaces this object
	 * rather than refilling it, so no reference to an older instance stays current.
	 */
	private List<OrderTimeInfo> orderTimeList = new ArrayList<OrderTimeInfo>();

	/**
	 * Orders timers by ascending timeMillis, e.g. 27000 sorts before 30600 because 27000 - 30600
	 * is negative; equal times compare as 0.
	 */
	public static class ComparatorOrderTimeTime implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			OrderTimeInfo orderTimeInfo0 = (OrderTimeInfo) lhs;
			OrderTimeInfo orderTimeInfo1 = (OrderTimeInfo) rhs;

			if (orderTimeInfo0.timeMillis != orderTimeInfo1.timeMillis) {
				return (int) (orderTimeInfo0.timeMillis - orderTimeInfo1.timeMillis);
			} else {
				return 0;
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ceiling_timer);

		// 通知所有灯校准时间
		for (LedMark ledMark : BaseActivity.mutiLedControlList) {
			// Every controlled light, not only the current one, is asked to adjust its clock
			// before the list is shown.
			new Signaling_0x87_CeilingLedAjustTime(ledMark.macId,
					ledMark.subDeviceId, true).AddToSendingQueue();
		}

		// Loads the timers before the adapter is built; the rows themselves are produced later by
		// updateList.
		getOrderTimeList();

		// toolbar
		CeilintLedToolBar toolbar = (CeilintLedToolBar) this
				.findViewById(R.id.toolbar);

		// 刷新底部工具条按钮焦点
		Button btn_timer = toolbar.getBtn_timer();
		btn_timer.setFocusable(true);
		btn_timer.setFocusableInTouchMode(true);
		btn_timer.requestFocus();
		btn_timer.requestFocusFromTouch();

		// The timer button stands for this screen, so it is focused and disabled to mark it as the
		// current page.
		btn_timer.setEnabled(false);

		// 设置LIsteView
		lv = (ListView) this.findViewById(R.id.timer_list);

		mAdapter = new CommonListViewAdapter(this, listInfo);
		mAdapter.setShowCheckBox(false);
		mAdapter.setShowSlipButton(true);
		mAdapter.setOnSlipChangedListener(new OnSlipChangedListener() {

			@Override
			public void OnSlipChanged(SlipButton wiperSwitch, int position,
					boolean checkState) {
				// Guards the position against a list that has been rebuilt since the row was
				// drawn.
				if (listInfo != null && listInfo.size() > position) {
					ItemInfo itemInfo = listInfo.get(position);
					if (itemInfo != null && itemInfo.userObj != null) {
						itemInfo.slipStatus = checkState;
						OrderTimeInfo orderTimeInfo = (OrderTimeInfo) itemInfo.userObj;
						orderTimeInfo.enable = checkState;
						// 刷新UI
						updateList();
						// A timer the phone added automatically from a light's report becomes
						// CREATE_AUTO_BUT_HAND once the user toggles it; any other type is kept as
						// it is.
						int createType = orderTimeInfo.createType;
						if (createType == CeilingLedTimerListDatabase.ECreateType.CREATE_AUTO) {
							createType = CeilingLedTimerListDatabase.ECreateType.CREATE_AUTO_BUT_HAND;
						}

						// The same timer is written, and the full orderTimeList sent, for each
						// light in mutiLedControlList, so all lights end up with the same list.
						for (LedMark ledMark : mutiLedControlList) {
							CeilingLedTimerListDatabase.updateTimerInDataBase(
									ledMark.macId, ledMark.subDeviceId,
									orderTimeInfo, createType);
							// 发送信令
							// 通知所有灯同步设置
							new Signaling_0x86_CeilingLedTimer(ledMark.macId,
									ledMark.subDeviceId, orderTimeList)
									.AddToSendingQueue();
						}

					}

				}
			}
		});
		lv.setAdapter(mAdapter);

		// 设置scrollerView
		sv = (ScrollView) this.findViewById(R.id.timer_scroll_view);

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (listInfo != null && listInfo.size() > position) {
					ItemInfo itemInfo = listInfo.get(position);
					if (itemInfo != null && itemInfo.userObj != null) {
						// slipEnable is false only for a disabled timer while the enabled count is
						// at the maximum; such rows show the limit warning instead of opening the
						// editor.
						if (itemInfo.slipEnable) {

							OrderTimeInfo orderTimeInfo = (OrderTimeInfo) itemInfo.userObj;
							Intent intent = new Intent();
							// timeMillis is handled as seconds of the day: 27000 gives hour 27000
							// / 3600 = 7 and minute (27000 % 3600) / 60 = 30.
							intent.putExtra("hour",
									(int) (orderTimeInfo.timeMillis / 3600));
							intent.putExtra("minute",
									(int) (orderTimeInfo.timeMillis % 3600 / 60));
							intent.putExtra("onoff", (int) orderTimeInfo.onoff);
							intent.putExtra("repeatType",
									orderTimeInfo.repeatType);
							// The timer's timeMillis is passed as editId, since time is the key
							// this code uses to match timers.
							intent.putExtra("editId", orderTimeInfo.timeMillis);
							ChangeActivity(AddTimerActivity.class, intent);
						} else {

							String msgText = getString(R.string.timer_max_wraning1);
							msgText += CeilingLedDeviceInfo.ORDER_TIME_MAX_COUNT;
							msgText += getString(R.string.timer_max_wraning2);
							new AlertDialog.Builder(TimerListActivity.this)
									.setIcon(R.drawable.ic_launcher)
									.setTitle(R.string.warning)
									.setMessage(msgText).setCancelable(false)
									.setPositiveButton(R.string.alert_dialog_ok,
											null).show();

						}
					}

				}
			}

		});

		// 新建按钮
		btnAdd = (ImageButton) this.findViewById(R.id.add_btn);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangeActivity(AddTimerActivity.class);
			}

		});

		// 删除按钮
		PageHeaderView pageHeader = (PageHeaderView) this
				.findViewById(R.id.page_header);
		// If the header is absent, btnDelete stays null.
		if (pageHeader != null) {
			btnDelete = pageHeader.getRightButton();
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChangeActivity(DeleteTimerActivity.class);
				}

			});
		}

		sv.smoothScrollTo(0, 0);

		// Must run after btnAdd and btnDelete are assigned, because updateList enables or disables
		// both of them.
		updateList();

		// With more than one light and multi-light timer control not yet allowed, the user must
		// agree first; answering No closes the screen through the dialog's dismiss listener.
		if (mutiLedControlList.size() > 1
				&& CeilingLedDeviceInfo.bEnableTimerMutiLedControl == false) {
			// 如果不允许多灯单独控制，要先提示用户在操作
			showConformDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the timers from the database, overlays or appends the timers the light has reported,
	 * and sorts the result by time.
	 */
	public boolean getOrderTimeList() {
		orderTimeList.clear();

		// 1.从本地数据库读取定时器列表
		orderTimeList = CeilingLedTimerListDatabase.getOrderTimeListFromDatabase(
				getMacId(), getSubDeviceId());

		// A null result from the database ends with an empty list and skips both the merge and the
		// sort.
		if (orderTimeList != null) {

			// 2.如果列表中存在不在本地数据库中的定时器，合并进本地数据库
			CeilingLedDeviceInfo ceilingLedInfo = getCeilingLedInfo();
			if (ceilingLedInfo != null) {
				List<OrderTimeInfo> ledOrderTimeList = ceilingLedInfo
						.getOrderTimeList();
				List<OrderTimeInfo> ledOrderTimeListTmp = new ArrayList<OrderTimeInfo>();
				// The light's timers are copied with getData first, so the entries added below
				// never share objects with the device info.
				for (OrderTimeInfo ledOrderTimeInfo : ledOrderTimeList) {
					OrderTimeInfo newOrderTimeInfo = new OrderTimeInfo();
					newOrderTimeInfo.getData(ledOrderTimeInfo);
					ledOrderTimeListTmp.add(newOrderTimeInfo);
				}
				// 遍历led传过来的定时器列表
				for (OrderTimeInfo ledOrderTimeInfo : ledOrderTimeListTmp) {

					boolean isInDataBase = false;
					// 遍历本地数据库中的列表
					for (OrderTimeInfo phoneOrderTimeInfo : orderTimeList) {
						// Matching is by timeMillis only; a match takes the light's onoff,
						// repeatType and enable values and keeps every other field of the phone's
						// entry.
						if (ledOrderTimeInfo.timeMillis == phoneOrderTimeInfo.timeMillis) {
							// 如果本地数据库中存有，则把灯传下来的定时器属性赋给本地数据库的定时器
							isInDataBase = true;
							phoneOrderTimeInfo.onoff = ledOrderTimeInfo.onoff;
							phoneOrderTimeInfo.repeatType = ledOrderTimeInfo.repeatType;
							phoneOrderTimeInfo.enable = ledOrderTimeInfo.enable;
							break;
						}
					}
					// 如果本地数据库中不存在灯传下来的定时器,则插入
					if (isInDataBase == false) {
						OrderTimeInfo newOrderTimeInfo = new OrderTimeInfo();
						newOrderTimeInfo.getData(ledOrderTimeInfo);
						orderTimeList.add(newOrderTimeInfo);

						// A timer known only to the light is stored with -1 and an enable value of
						// 1, and tagged CREATE_AUTO, so a later toggle can tell it came from the
						// light.
						CeilingLedTimerListDatabase.insertTimerToDataBase(
								getMacId(), getSubDeviceId(), -1,
								newOrderTimeInfo.timeMillis,
								newOrderTimeInfo.onoff,
								newOrderTimeInfo.repeatType, 1, CeilingLedTimerListDatabase.ECreateType.CREATE_AUTO);
					}
				}
			}

			// 3.对列表进行排序
			ComparatorOrderTimeTime comparator = new ComparatorOrderTimeTime();
			Collections.sort(orderTimeList, comparator);

		}
		else
		{
			orderTimeList = new ArrayList<OrderTimeInfo>();
		}

		// Returns true on every path.
		return true;

	}

	/**
	 * Counts the entries whose enable flag is set; gives 0 for a null or empty list.
	 */
	public int getCurEnableTimerCount() {
		int curEnableTimerCount = 0;
		if (orderTimeList != null) {

			for (OrderTimeInfo tmpOrderTimeInfo : orderTimeList) {
				if (tmpOrderTimeInfo.enable == true) {
					curEnableTimerCount++;
				}
			}
		}

		return curEnableTimerCount;
	}

	public void updateAddBtn() {
		// 判断启用的定时器数量是否超限
		int curEnableTimerCount = getCurEnableTimerCount();
		// At ORDER_TIME_MAX_COUNT enabled timers the add button is disabled; one fewer enabled
		// timer enables it again.
		if (curEnableTimerCount >= CeilingLedDeviceInfo.ORDER_TIME_MAX_COUNT) {
			btnAdd.setEnabled(false);
		} else {
			btnAdd.setEnabled(true);
		}

	}

	public void updateDeleteBtn() {
		// 列表为空时禁用删除按钮
		if (orderTimeList != null && orderTimeList.size() > 0) {
			btnDelete.setEnabled(true);
		} else {
			btnDelete.setEnabled(false);
		}
	}

	/**
	 * Each row's title is the on or off label plus " HH:MM", its subtitle comes from repeatType
	 * and its slip state from enable; the buttons and the adapter are refreshed afterwards.
	 */
	public void updateList() {

		listInfo.clear();

		if (orderTimeList != null) {
			// Counted once before the loop, so every row's slipEnable is judged against the same
			// count.
			int curEnableTimerCount = getCurEnableTimerCount();

			Time time = new Time();

			for (OrderTimeInfo orderTimeInfo : orderTimeList) {
				// 转换为itemInfo
				ItemInfo itemInfo = new ItemInfo();

				if (orderTimeInfo.onoff != 0) {
					itemInfo.title = getString(R.string.on_led_time);
				} else {
					itemInfo.title = getString(R.string.off_led_time);
				}

				// 生成描叙
				switch (orderTimeInfo.repeatType) {
				case 0:
					itemInfo.subTitle = getString(R.string.no_repeat);
					break;
				case 31:
					itemInfo.subTitle = getString(R.string.work_day);
					break;
				case 96:
					itemInfo.subTitle = getString(R.string.weekend);
					break;
				case 127:
					itemInfo.subTitle = getString(R.string.every_day);
					break;
				// Other masks list each set day in bit order, e.g. 0x05 gives the week_1 label, a
				// comma and then the week_3 label; bit 0x40 maps to week_0 and comes last.
				default:
					itemInfo.subTitle = "";
					if ((orderTimeInfo.repeatType & 0x01) != 0) {
						itemInfo.subTitle = getRepeatText(itemInfo.subTitle,
								R.string.week_1);
					}

					if ((orderTimeInfo.repeatType & 0x02) != 0) {
						itemInfo.subTitle = getRepeatText(itemInfo.subTitle,
								R.string.week_2);
					}

					if ((orderTimeInfo.repeatType & 0x04) != 0) {
						itemInfo.subTitle = getRepeatText(itemInfo.subTitle,
								R.string.week_3);
					}

					if ((orderTimeInfo.repeatType & 0x08) != 0) {
						itemInfo.subTitle = getRepeatText(itemInfo.subTitle,
								R.string.week_4);
					}

					if ((orderTimeInfo.repeatType & 0x10) != 0) {
						itemInfo.subTitle = getRepeatText(itemInfo.subTitle,
								R.string.week_5);
					}

					if ((orderTimeInfo.repeatType & 0x20) != 0) {
						itemInfo.subTitle = getRepeatText(itemInfo.subTitle,
								R.string.week_6);
					}

					if ((orderTimeInfo.repeatType & 0x40) != 0) {
						itemInfo.subTitle = getRepeatText(itemInfo.subTitle,
								R.string.week_0);
					}
					break;
				}

				// For example, 45900 seconds gives " 12:45".
				itemInfo.title += String.format(" %02d:%02d", orderTimeInfo.timeMillis / 3600,
						orderTimeInfo.timeMillis % 3600 / 60);

				itemInfo.slipStatus = orderTimeInfo.enable;
				// An enabled timer can always be switched off; a disabled one can be switched on
				// only while fewer than ORDER_TIME_MAX_COUNT timers are enabled.
				itemInfo.slipEnable = orderTimeInfo.enable == true ? true
						: (curEnableTimerCount < CeilingLedDeviceInfo.ORDER_TIME_MAX_COUNT ? true
								: false);
				itemInfo.userObj = orderTimeInfo;
				listInfo.add(itemInfo);
			}

		}

		updateAddBtn();
		updateDeleteBtn();

		mAdapter.setList(listInfo);
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Adds a comma only when the text is already non-empty, so the first day label has no leading
	 * comma.
	 */
	public String getRepeatText(String repeatStr, int strResId) {
		String tmpString = repeatStr;
		if (tmpString.length() > 0) {
			tmpString += ",";
		}

		tmpString += getString(strResId);
		return tmpString;
	}

	/**
	 * Returns null both when no device info exists and when the light has not yet delivered its
	 * timer list, so callers only merge or send timers the light has reported.
	 */
	public CeilingLedDeviceInfo getCeilingLedInfo() {
		CeilingLedDeviceInfo ceilingLedInfo = CeilingLedDeviceInfo
				.getCeilingLedInfo(getMacId(), getSubDeviceId());
		if (ceilingLedInfo == null || !ceilingLedInfo.isbGetOrderTimeList()) {
			ceilingLedInfo = null;
		}
		return ceilingLedInfo;
	}

	private void showConformDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher).setTitle(R.string.warning)
				.setMessage(R.string.set_all_timer_the_same)
				.setCancelable(false).setNeutralButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes sends the current light's timers, sorted, to every controlled light
						// and then allows multi-light control; the flag is set even when no list
						// was available to send.
						CeilingLedDeviceInfo ceilingLedInfo = getCeilingLedInfo();
						if (ceilingLedInfo != null) {
							List<OrderTimeInfo> ledOrderTimeList = ceilingLedInfo
									.getOrderTimeList();
							if (ledOrderTimeList != null) {
								ComparatorOrderTimeTime comparator = new ComparatorOrderTimeTime();
								// Sorts the device info's own list in place.
								Collections.sort(ledOrderTimeList, comparator);

								for (LedMark ledMark : mutiLedControlList) {
									// 发送信令
									new Signaling_0x86_CeilingLedTimer(
											ledMark.macId, ledMark.subDeviceId,
											ledOrderTimeList)
											.AddToSendingQueue();
								}
							}
						}
						CeilingLedDeviceInfo.bEnableTimerMutiLedControl = true;

					}
				}).create();

		alertDialog.setCanceledOnTouchOutside(false);

		// Runs after either button; a flag that is still false here means No was chosen, so the
		// screen is left.
		alertDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mutiLedControlList.size() > 1
						&& CeilingLedDeviceInfo.bEnableTimerMutiLedControl == false) {
					backToPrevActivity();
				}
			}

		});

		alertDialog.show();

	}

	@Override
	public SignalingBase checkTimerTask(int scanTheadTick) {
		// Acts only on multiples of 100 while timer tasks are enabled: 300 or 600 returns a timer
		// query, 500 or 1000 a time adjustment, 1500 matches 300 first and returns a query, and
		// 100 matches neither and falls through to the base class.
		if (scanTheadTick % 100 == 0 && isEnableTimerTask()) {
			if (scanTheadTick % 300 == 0) {
				return new Signaling_0x86_CeilingLedTimer(getMacId(),
						getSubDeviceId());
			} else if (scanTheadTick % 500 == 0) {
				return new Signaling_0x87_CeilingLedAjustTime(getMacId(),
						getSubDeviceId(), true);
			}

		}
		return super.checkTimerTask(scanTheadTick);
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		// The light has reported its timers, so the list is merged into the database again and the
		// rows are rebuilt.
		case EventIdCollect.GET_CEILING2_ORDER_TIME_LIST:
			// 定时器列表更新，重新读取并刷新
			getOrderTimeList();
			updateList();
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

}
