/*
 * Lists the Wi-Fi routers an LED device can join, and lets the user enable one for the device,
 * forget a saved one or open the add screen. getRouterListData merges three sources into sorted
 * RouterInfo rows: entries saved through CommonApi, the phone's configured networks and the latest
 * scan. updateList then redraws those rows through RouterListAdapter once the device's route info
 * has arrived. Scan broadcasts, the periodic timer and GET_LOUTER_INFO messages each rebuild part
 * of that data. Toggling a row, or forgetting the enabled router, sends a
 * Signaling_0x04_WifiRouter to every entry of mutiLedControlList.
 */
package com.renrato;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter.WifiModeCollect;
import com.renrato.Common.Signaling.Signaling_0x05_RestartWifi;
import com.renrato.util.CommonApi;
import com.renrato.util.SlipButton;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RouterListActivity extends BaseActivity {

	// 控件
	private ListView lv = null;
	private ScrollView sv = null;
	private RouterListAdapter mAdapter = null;
	private ImageButton btnAdd = null;
	/**
	 * Rows from CommonApi.getRoutersFromList, each read by its "ssid" and "pwd" keys. They are
	 * reloaded only when DB_ROUTER is requested or a router is forgotten; otherwise the last copy
	 * is reused.
	 */
	private ArrayList<HashMap<String, Object>> routers = null;
	// 数据
	private List<WifiConfiguration> configList = null;
	private List<ScanResult> scanList = null;
	/**
	 * The list the adapter shows. getRouterListData replaces it as a whole with a freshly sorted
	 * list, so the adapter reads this field on each call instead of holding its own reference.
	 */
	private List<RouterInfo> routerInfoList = new ArrayList<RouterInfo>();
	/**
	 * SSID the device reports as enabled, trimmed; empty means none. A non-empty value forces a
	 * matching row into the list with bParaEn set.
	 */
	private String curSsid = "";
	private WifiManager mWifiManager = null;
	private WifiScanReceiver wifiScanReceiver = null;

	protected class RouterHolder {
		TextView title;
		TextView subTitle;
		SlipButton slipButton;
		ImageView statusView;
	}

	/**
	 * One merged row. type is 0 when the SSID was not in the last scan, 1 when its capabilities
	 * mention WEP, PSK or EAP, and 2 otherwise. level is the scan signal in dBm, bConfig marks a
	 * saved password and bParaEn marks the router enabled on the device.
	 */
	protected class RouterInfo {
		public String ssid;
		public String pwd;
		public boolean bParaEn;
		public boolean bConfig;
		public int type;
		public int level;

		public RouterInfo() {
			ssid = "";
			pwd = "";
			bParaEn = false;
			bConfig = false;
			type = 0;
			level = 0;
		}

		public void CopyFrom(RouterInfo routerInfo) {
			ssid = routerInfo.ssid.toString();
			pwd = routerInfo.pwd.toString();
			bParaEn = routerInfo.bParaEn;
			bConfig = routerInfo.bConfig;
			type = routerInfo.type;
			level = routerInfo.level;
		}
	}

	public class RouterListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public RouterListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return routerInfoList != null ? routerInfoList.size() : 0;
		}

		@Override
		public RouterInfo getItem(int position) {
			return routerInfoList != null ? routerInfoList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RouterHolder holder;
			// Inflates and caches the child views only for a new row; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new RouterHolder();
				convertView = inflater.inflate(R.layout.item_listview_router, null);
				holder.title = ((TextView) convertView.findViewById(R.id.titleText));
				holder.subTitle = ((TextView) convertView.findViewById(R.id.subText));
				holder.slipButton = ((SlipButton) convertView.findViewById(R.id.slipButton));
				holder.statusView = ((ImageView) convertView.findViewById(R.id.statusView));
				convertView.setTag(holder);
			} else {
				holder = (RouterHolder) convertView.getTag();
			}
			if (routerInfoList != null) {
				RouterInfo itemInfo = routerInfoList.get(position);
				if (itemInfo != null) {
					holder.title.setText(itemInfo.ssid);
					holder.subTitle.setVisibility(View.VISIBLE);
					switch (itemInfo.type) {
					case 0: // 非周围热点
						holder.subTitle.setText(R.string.not_in_area);
						break;
					case 1: // 有密码热点
						holder.subTitle.setText(R.string.password_avilable_net);
						break;
					case 2: // 无密码热点
						holder.subTitle.setText(R.string.open_avilable_net);
						break;
					default:
						holder.subTitle.setVisibility(View.GONE);
						break;
					}
					// Rows that are neither enabled nor saved show a signal icon instead of the
					// switch. The bucket is |level|/25: -30 dBm gives 1 and the second icon, while
					// -80 dBm gives 3 and falls to the fourth. Open networks (type 2) use the
					// unlocked icon set.
					if (!itemInfo.bParaEn && !itemInfo.bConfig) {
						holder.slipButton.clearAnimation();
						holder.slipButton.setVisibility(View.GONE);
						holder.statusView.setVisibility(View.VISIBLE);
						switch (Math.abs(itemInfo.level) / 25) {
						case 0:
							holder.statusView.setBackgroundResource((itemInfo.type == 2) ? R.drawable.wifi_1 : R.drawable.wifi_lock_1);
							break;
						case 1:
							holder.statusView.setBackgroundResource((itemInfo.type == 2) ? R.drawable.wifi_2 : R.drawable.wifi_lock_2);
							break;
						case 2:
							holder.statusView.setBackgroundResource((itemInfo.type == 2) ? R.drawable.wifi_3 : R.drawable.wifi_lock_3);
							break;
						default:
							holder.statusView.setBackgroundResource((itemInfo.type == 2) ? R.drawable.wifi_4 : R.drawable.wifi_lock_4);
							break;
						}
					} else {
						holder.slipButton.setVisibility(View.VISIBLE);
						holder.statusView.clearAnimation();
						holder.statusView.setVisibility(View.GONE);
						// The listener captures position, so it re-checks the list first, because
						// a rebuild may have shortened or reordered it since this row was drawn.
						holder.slipButton.setOnChangedListener(new SlipButton.OnChangedListener() {
							@Override
							public void OnChanged(SlipButton slipButton, boolean checkState) {
								if (routerInfoList == null || position >= routerInfoList.size()) {
									updateList(null);
									return;
								}
								RouterInfo slipItemInfo = routerInfoList.get(position);
								if (slipItemInfo == null) {
									return;
								}
								slipItemInfo.bParaEn = checkState;
								// Turning one router on clears bParaEn on every other row, so at
								// most one row stays enabled.
								if (checkState) {
									for (RouterInfo orherItemInfo : routerInfoList) {
										if (orherItemInfo.bParaEn && orherItemInfo != slipItemInfo) {
											orherItemInfo.bParaEn = false;
										}
									}
								}
								updateList(null);
								// The waiting dialog is shown only when a single device is being
								// controlled.
								if (mutiLedControlList.size() == 1) {
									showWaitingDialog(R.string.please_wait, R.string.wait_for_response);
								}
								// Station mode with routing mode 1 and zero auth, crypt and
								// channel is queued for each controlled device. para_en carries
								// the switch state, so the same signaling both enables and
								// disables.
								byte para_en = (byte) (slipItemInfo.bParaEn ? 1 : 0);
								byte routeMode = 1;
								String ssid = slipItemInfo.ssid;
								String apKey = slipItemInfo.pwd;
								byte wifiMode = WifiModeCollect.WIFI_MODE_STA;
								byte authType = 0;
								byte cryptType = 0;
								byte ch = 0;
								for (LedMark ledMark : mutiLedControlList) {
									new Signaling_0x04_WifiRouter(ledMark.macId, routeMode, para_en, ssid, apKey, wifiMode, authType, cryptType, ch)
											.AddToSendingQueue();
								}

							}
						});
						holder.slipButton.setChecked(itemInfo.bParaEn);
					}
				}
			}
			return convertView;
		}
	}

	// 路由器列表显示对比算法
	public static class ComparatorRouter implements Comparator {
		/**
		 * Sorts in descending order of a weight: 1000 if enabled, 500 if seen in the scan, 200 if
		 * saved, minus |level| % 100. An enabled, scanned router at -40 dBm scores 1460 and a
		 * saved, unseen one scores 200, so the first is listed first. Among scanned rows, a
		 * stronger signal loses less weight.
		 */
		public int compare(Object arg0, Object arg1) {
			RouterInfo routerInfo0 = (RouterInfo) arg0;
			RouterInfo routerInfo1 = (RouterInfo) arg1;
			int weight0 = 0, weight1 = 0;
			// 使能路由优先
			weight0 += (routerInfo0.bParaEn ? 1000 : 0);
			weight1 += (routerInfo1.bParaEn ? 1000 : 0);
			// 周围路由优先
			weight0 += (routerInfo0.type != 0 ? 500 : 0);
			weight1 += (routerInfo1.type != 0 ? 500 : 0);
			// 保存过密码
			weight0 += (routerInfo0.bConfig ? 200 : 0);
			weight1 += (routerInfo1.bConfig ? 200 : 0);
			// 信号强度次之
			weight0 -= Math.abs(routerInfo0.level) % 100;
			weight1 -= Math.abs(routerInfo1.level) % 100;
			return weight1 - weight0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_router_list);
		DeviceInfo deviceInfo = LedApplication.getDeviceInfo(getMacId());
		// 获取路由器信息
		if (deviceInfo != null && deviceInfo.routeInfo != null) {
			if (1 == deviceInfo.routeInfo.getParaEn()) {
				curSsid = String.valueOf(deviceInfo.routeInfo.getSsid().trim());
			}
		}
		// 初始化wifi管理器
		mWifiManager = (WifiManager) CommonApi.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The first merge uses ALL, which loads the saved list before any later partial update
		// reuses it.
		getRouterListData(deviceInfo, RouterUpdateType.ALL);
		// 初始化视图
		lv = ((ListView) findViewById(R.id.router_list));
		mAdapter = new RouterListAdapter(this);
		lv.setAdapter(mAdapter);
		sv = (ScrollView) findViewById(R.id.router_scroll_view);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if (routerInfoList != null && routerInfoList.size() > position) {
					RouterInfo itemInfo = routerInfoList.get(position);
					if (itemInfo != null) {
						String apSsid = itemInfo.ssid.toString();
						String key = itemInfo.pwd.toString();
						// Saved routers open the forget/edit dialog with a copy, and the forget
						// path finds the list row again by SSID. Other routers open the add screen
						// with the SSID fixed, and with the password fixed too for open networks.
						if (itemInfo.bConfig) {
							RouterInfo itemInfoCopy = new RouterInfo();
							itemInfoCopy.CopyFrom(itemInfo);
							showDeleteOrEditDialog(itemInfoCopy);
						} else {
							Intent intentHTP = new Intent();
							intentHTP.putExtra("ssid", apSsid);
							intentHTP.putExtra("constSsid", true);
							intentHTP.putExtra("password", key);
							if (itemInfo.type == 2) {
								intentHTP.putExtra("constPwd", true);
							}
							ChangeActivity(RouterAddActivity.class, intentHTP);
						}
					}
				}
			}
		});
		btnAdd = ((ImageButton) findViewById(R.id.add_btn));
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentHTP = new Intent();
				intentHTP.putExtra("ssid", "");
				intentHTP.putExtra("password", "");
				ChangeActivity(RouterAddActivity.class, intentHTP);
			}
		});
		sv.smoothScrollTo(0, 0);
		updateList(deviceInfo);
		// 查询路由器信息
		if (deviceInfo != null && deviceInfo.routeInfoStatus == 0) {
			deviceInfo.routeInfoStatus = 1;
			new Signaling_0x04_WifiRouter(deviceInfo.macId, (byte) WifiModeCollect.WIFI_MODE_STA).AddToSendingQueue();
		}
		// 扫描wifi列表
		if (mWifiManager != null) {
			mWifiManager.startScan();
		}
		// The receiver is created here but registered only in onResume and unregistered in
		// onPause, so scan results arrive only while this screen is in front.
		wifiScanReceiver = new WifiScanReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(wifiScanReceiver);
	}

	@Override
	protected void onResume() {
		registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		super.onResume();
	}

	// 广播接收wifi信号强度列表
	private final class WifiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			DeviceInfo deviceInfo = LedApplication.getDeviceInfo(getMacId());
			if (deviceInfo != null) {
				getRouterListData(deviceInfo, RouterUpdateType.SCAN_LIST);
				updateList(deviceInfo);
			}
		}
	}

	// 弹出删除编辑对话框
	public void showDeleteOrEditDialog(final RouterInfo itemInfo) {
		String[] strActionType = new String[] { getString(R.string.lost_memory), getString(R.string.edit) };
		new AlertDialog.Builder(this).setTitle(itemInfo.ssid).setItems(strActionType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 忘记密码
					CommonApi.deleteFromRoutersList(itemInfo.ssid);
					routers = CommonApi.getRoutersFromList();
					// System configs usually store the SSID in quotes, so both forms are matched.
					// configList is then cleared so the next merge reloads it without the removed
					// network.
					if (itemInfo.bConfig && configList != null && mWifiManager != null) {
						for (WifiConfiguration configRouter : configList) {
							// 系统配置中的SSID通常带引号
							if (configRouter.SSID != null && (itemInfo.ssid.equals(configRouter.SSID)
									|| ("\"" + itemInfo.ssid + "\"").equals(configRouter.SSID))) {
								mWifiManager.removeNetwork(configRouter.networkId);
								configList = null;
								break;
							}
						}
					}
					// 删除路由器
					RouterInfo routerInfo = checkTheSameRouter(routerInfoList, itemInfo.ssid);
					if (routerInfo != null && routerInfoList != null) {
						routerInfoList.remove(routerInfo);
					}
					updateList(null);
					// Forgetting the router the device currently uses also queues a disable
					// (para_en 0) for each controlled device.
					if (itemInfo.ssid.contentEquals(curSsid)) {
						if (mutiLedControlList.size() == 1) {
							showWaitingDialog(R.string.please_wait, R.string.wait_for_response);
						}
						byte para_en = 0;
						byte Routingmode = 1;
						byte Auth_Mode_Info = 0;
						byte Encrypt_Type_Info = 0;
						byte wifiMode = WifiModeCollect.WIFI_MODE_STA;
						byte ch = 0;
						for (LedMark ledMark : mutiLedControlList) {
							new Signaling_0x04_WifiRouter(ledMark.macId, Routingmode, para_en, itemInfo.ssid, itemInfo.pwd, wifiMode, Auth_Mode_Info,
									Encrypt_Type_Info, ch).AddToSendingQueue();
						}
					}
					break;
				case 1: // 编辑
					Intent intentHTP = new Intent();
					intentHTP.putExtra("ssid", itemInfo.ssid.toString());
					intentHTP.putExtra("password", itemInfo.pwd);
					ChangeActivity(RouterAddActivity.class, intentHTP);
					break;
				}
			}
		}).show();
	}

	public class RouterUpdateType {
		public static final int NONE = 0x00;
		public static final int LED_ROUTER = 0x01;
		public static final int SCAN_LIST = 0x02;
		public static final int DB_ROUTER = 0x04;
		public static final int ALL = 0xff;
	}

	// 刷新获取到的数据
	public void updateList(DeviceInfo deviceInfo) {
		// With a null argument the device is looked up again; if it is gone, the screen returns to
		// the LED list.
		if (deviceInfo == null) {
			deviceInfo = LedApplication.getDeviceInfo(getMacId());
			if (deviceInfo == null) {
				ChangeActivity(LedListActivity.class);
				return;
			}
		}
		// Only routeInfoStatus 2 refreshes the rows and closes the dialog; any other status shows
		// the waiting dialog.
		if (deviceInfo.routeInfoStatus == 2) {
			mAdapter.notifyDataSetChanged();
			closeWaitingDialog();
		} else {
			showWaitingDialog(R.string.get_led_info, R.string.please_wait);
		}
	}

	// 检查路由器列表是否有某个路由
	private RouterInfo checkTheSameRouter(List<RouterInfo> routerList, String ssid) {
		// Linear search by exact SSID. It returns the first match, or null when nothing matches or
		// when the list or ssid is null.
		if (routerList != null && ssid != null) {
			for (RouterInfo routerInfo : routerList) {
				if (ssid.equals(routerInfo.ssid)) {
					return routerInfo;
				}
			}
		}
		return null;
	}

	// 汇总本地保存、系统配置及扫描到的路由器
	private boolean getRouterListData(DeviceInfo deviceInfo, int routerUpdateType) {
		// Builds into a temporary list and swaps it in at the end. routerUpdateType is a bitmask
		// of RouterUpdateType flags, and ALL sets every bit.
		List<RouterInfo> routerInfoListTmp = new ArrayList<RouterInfo>();
		// 查找本地保存的路由器
		if ((routerUpdateType & RouterUpdateType.DB_ROUTER) != 0) {
			routers = CommonApi.getRoutersFromList();
		}
		// Saved entries are added first, so they are kept when a configured or scanned network has
		// the same SSID.
		for (HashMap<String, Object> router : routers) {
			RouterInfo routerInfo = new RouterInfo();
			routerInfo.ssid = router.get("ssid").toString();
			routerInfo.pwd = router.get("pwd").toString();
			routerInfo.bConfig = true;
			routerInfoListTmp.add(routerInfo);
		}
		// 扫描附近热点
		if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
			if (mWifiManager == null) {
				mWifiManager = (WifiManager) CommonApi.getApplication().getSystemService(Context.WIFI_SERVICE);
			}
			if (configList == null) {
				configList = mWifiManager.getConfiguredNetworks();
			}
			if ((routerUpdateType & RouterUpdateType.SCAN_LIST) != 0) {
				scanList = mWifiManager.getScanResults();
			}
			if (configList != null) {
				for (WifiConfiguration configRouter : configList) {
					if (configRouter.SSID != null) {
						String ssid = configRouter.SSID.toString();
						// Strips surrounding quotes, so a configured SSID stored as Home inside
						// quotes becomes Home and matches the saved and scanned names.
						if (ssid.charAt(0) == '\"' && ssid.charAt(ssid.length() - 1) == '\"') {
							ssid = ssid.substring(1, ssid.length() - 1);
						}
						RouterInfo routerInfo = checkTheSameRouter(routerInfoListTmp, ssid);
						if (routerInfo == null) {
							routerInfo = new RouterInfo();
							routerInfo.ssid = ssid;
							if (configRouter.preSharedKey != null) {
								routerInfo.pwd = configRouter.preSharedKey.toString();
							}
							routerInfo.bConfig = true;
							routerInfoListTmp.add(routerInfo);
						}
					}
				}
			}
			// 通过热点扫描状态设置热点信息
			if (scanList != null) {
				// Scan results set type and level on rows already present and add unseen SSIDs as
				// unsaved rows. Rows missing from the scan keep type 0 and level 0.
				for (ScanResult scanRouter : scanList) {
					if (scanRouter.SSID != null) {
						String ssid = scanRouter.SSID.toString();
						RouterInfo routerInfo = checkTheSameRouter(routerInfoListTmp, ssid);
						if (routerInfo == null) {
							routerInfo = new RouterInfo();
							routerInfo.ssid = ssid;
							routerInfo.pwd = "";
							routerInfo.bConfig = false;
							routerInfoListTmp.add(routerInfo);
						}
						if (scanRouter.capabilities != null) {
							if (scanRouter.capabilities.contains("WEP") || scanRouter.capabilities.contains("PSK") || scanRouter.capabilities.contains("EAP")) {
								routerInfo.type = 1;
							} else {
								routerInfo.type = 2;
							}
						}
						routerInfo.level = scanRouter.level;
					}
				}
			}
		}
		// 查看设备中是否有使能的路由器.如果有该路由器，更新该路由器使能为true
		if ((routerUpdateType & RouterUpdateType.LED_ROUTER) != 0) {
			if (deviceInfo != null && deviceInfo.routeInfo != null && 1 == deviceInfo.routeInfo.getParaEn()) {
				curSsid = String.valueOf(deviceInfo.routeInfo.getSsid().trim());
			} else {
				curSsid = "";
			}
		}
		if (curSsid != null && !curSsid.isEmpty()) {
			boolean bListHaveEnRouter = false;
			for (RouterInfo routerInfo : routerInfoListTmp) {
				if (curSsid.equals(routerInfo.ssid)) {
					routerInfo.bParaEn = true;
					bListHaveEnRouter = true;
					break;
				}
			}
			// When the enabled SSID is missing from every source, it is added as a saved, enabled
			// row using the device's AP key, and it is also stored through CommonApi.
			if (!bListHaveEnRouter) {
				RouterInfo routerInfo = new RouterInfo();
				routerInfo.ssid = curSsid.toString();
				routerInfo.pwd = String.valueOf(deviceInfo.routeInfo.getApKey().trim());
				routerInfo.bParaEn = true;
				routerInfo.bConfig = true;
				byte channel = 0;
				byte authType = 0;
				byte cryptType = 0;
				CommonApi.insertRouterToList(routerInfo.ssid, routerInfo.pwd, authType, cryptType, channel);
				routerInfoListTmp.add(routerInfo);
			}
		}
		// 创建比较器
		Comparator comparator = new ComparatorRouter();
		// 使用排序算法来对wifi列表进行排序 Arrays,Collections类中都有排序算法,可以传入比较器对象
		Collections.sort(routerInfoListTmp, comparator);
		// The old list is emptied before the field is pointed at the new one.
		routerInfoList.clear();
		routerInfoList = routerInfoListTmp;
		return true;
	}

	// 定时任务
	@Override
	public SignalingBase checkTimerTask(int scanTheadTick) {
		// Acts on ticks divisible by 20. Multiples of 40 start a scan; the remaining multiples of
		// 60 (60, 180, 300) return a route query, while ticks like 120 scan instead. Unless a
		// query is returned, the parent's check runs as well.
		if (scanTheadTick % 20 == 0 && isEnableTimerTask()) {
			if (scanTheadTick % 40 == 0) { // 隔一段时间扫描wifi列表
				if (mWifiManager != null) {
					mWifiManager.startScan();
				}
			} else if (scanTheadTick % 60 == 0) { // 隔一段时间查询路由器
				return new Signaling_0x04_WifiRouter(getMacId(), (byte) WifiModeCollect.WIFI_MODE_STA);
			}
		}
		return super.checkTimerTask(scanTheadTick);
	}

	// 获取信令数据
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EventIdCollect.GET_LOUTER_INFO:
			// Skips the refresh while an identical query for this device is still waiting to be
			// sent.
			SignalingBase.SignalingQueryInfo[] queryInfo = { new SignalingBase.SignalingQueryInfo((byte) 4, 9, (byte) 1) };
			if (!SignalingBase.isWaitingForSending(getMacId(), queryInfo)) {
				DeviceInfo deviceInfo = LedApplication.getDeviceInfo(getMacId());
				if (deviceInfo != null) {
					if (deviceInfo.routeInfo != null) {
						if (1 == deviceInfo.routeInfo.getParaEn()) {
							curSsid = String.valueOf(deviceInfo.routeInfo.getSsid().trim());
						}
					}
					getRouterListData(deviceInfo, RouterUpdateType.LED_ROUTER);
					updateList(deviceInfo);
					// arg2 1 with one controlled device shows the restart prompt and stops there.
					if (msg.arg2 == 1 && mutiLedControlList.size() == 1) { // 设置成功弹出重启提示对话框
						showRestartConformDialog(deviceInfo.routeInfo.getParaEn(), deviceInfo.routeInfo.getSsid().trim());
						break;
					}
				}
			}
			// arg2 0 ends handling here. Any other arg2, including 1 when no prompt was shown,
			// falls through to the parent handler.
			if (msg.arg2 == 0) {
				break;
			}
			// 其余情况交给父类处理
		default:
			super.handleMessage(msg);
			break;
		}
	}

	// 重启确认对话框
	private void showRestartConformDialog(byte f_para_en, String strSsid) {
		String strTitle;
		// The title names the SSID and says it was added when para_en is 1, removed otherwise. OK
		// queues Signaling_0x05_RestartWifi for the current device.
		if (f_para_en == 1) {
			strTitle = getString(R.string.add_to_router) + "\"" + strSsid + "\"" + getString(R.string.success_restart);
		} else {
			strTitle = getString(R.string.remove_to_router) + "\"" + strSsid + "\"" + getString(R.string.success_restart);
		}
		new AlertDialog.Builder(RouterListActivity.this).setIcon(com.zaldetor.R.drawable.ic_launcher).setTitle(strTitle).setMessage(R.string.restart_conform)
				.setCancelable(false).setNeutralButton(R.string.alert_dialog_cancel, null)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Signaling_0x05_RestartWifi(getMacId()).AddToSendingQueue();
					}
				}).show();
	}
}
