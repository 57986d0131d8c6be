/*
 * Drives the app under Robolectric through AppDriver, against lamps that LampStandIn serves over
 * UDP loopback, and checks discovery, the lamp list, per-type control screens, multi-lamp control,
 * rooms and the handling of raw replies. Each test gets fresh lamps, launches the app and waits
 * for discovery before its steps, and closes the lamps afterwards. Helpers such as openList,
 * tapRow, openRoom and back move between screens. assertControls reads
 * BaseActivity.mutiLedControlList to see which lamps a screen controls. wifiOff and wifiBack
 * silence the lamps and broadcast connectivity changes, and reply injects frames straight to the
 * app's port.
 */
package com.renrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RadioButton;

import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.Common.Socket.UDPClient;
import com.renrato.Renrato.AddLedActivity;
import com.renrato.Renrato.RoomActivity;
import com.renrato.plantled.PlantLedActivity;
import com.renrato.util.ExpandableListViewAdapter;
import com.renrato.util.ExpandableListViewAdapter.ItemInfo;
import com.renrato.util.GridViewForRoomAdapter.RoomStatus;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.zaldetor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Lamp;
import standin.LampStandIn;

@RunWith(RobolectricTestRunner.class)
public class LampListTest {
	/**
	 * Started anew for each test; lamp(name) gives the lamp-side object whose fields a test sets
	 * before the app asks or reads after the app writes.
	 */
	private LampStandIn lamps;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		// The lamps start before the app launches, so they are already listening when discovery
		// begins; untilDiscovered then waits for the app's list.
		lamps = LampStandIn.startDefault();
		app.launch();
		app.untilDiscovered();
	}

	@After
	public void stop() {
		lamps.close();
	}

	/**
	 * Searches the app's static LedApplication.DeviceInfoList by exact deviceName and returns the
	 * first match; an absent lamp fails the test with its name as the message.
	 */
	private DeviceInfo device(String name) {
		for (DeviceInfo d : LedApplication.DeviceInfoList) {
			if (d.deviceName.equals(name)) return d;
		}
		throw new AssertionError(name);
	}

	@Test
	public void discoveryFindsEveryLampWithItsDetails() {
		DeviceInfo ceiling = device("Ceiling 1");
		assertEquals(3, ceiling.deviceType);
		assertEquals("127.0.0.11", ceiling.ip);
		// Only the app's copy is trimmed before the comparison.
		assertEquals(lamps.lamp("Ceiling 1").ap.ssid, ceiling.apInfo.getSsid().trim());
		assertTrue(ceiling.getSubDeviceInfo((byte) 0) instanceof CeilingLedDeviceInfo);
		assertTrue(device("Plant 1").getSubDeviceInfo((byte) 0) instanceof plantledDeviceInfo);
		// a repeater's sub-lamps come as the classes of their types, with their names
		DeviceInfo repeater = device("Repeater 1");
		SubDeviceInfo sub1 = repeater.getSubDeviceInfo((byte) 1), sub2 = repeater.getSubDeviceInfo((byte) 2);
		assertTrue(sub1 instanceof CeilingLedDeviceInfo);
		assertTrue(sub2 instanceof plantledDeviceInfo);
		assertEquals("Repeater Ceiling", sub1.subDeviceName);
		assertEquals("Repeater Plant", sub2.subDeviceName);
		// and the state of each: the ceiling sub-lamp is on, powering up to its last state
		app.until(() -> ((CeilingLedDeviceInfo) sub1).getOnoff() == 1 && ((CeilingLedDeviceInfo) sub1).getPwrUpMode() == 2, 5000);
	}

	@Test
	public void repeaterPlantOpensWithItsState() {
		Lamp.PlantSub plant = lamps.lamp("Repeater 1").plant(2);
		// Set before the screen opens, so these are the values the lamp reports when the plant
		// screen asks. The expected text below is 30 °C, and 30 × 9 / 5 + 32 = 86 °F.
		plant.temperature = 30f;
		plant.customEnabled = true;
		openList();
		tapRow("Repeater Plant");
		// "20/2" is the repeater's last MAC byte, 20, and sub-lamp id 2.
		assertControls(PlantLedActivity.class, "20/2");
		// the waiting dialog closes, and the screen shows the sub-lamp's temperature and mode
		app.until(() -> !ShadowDialog.getLatestDialog().isShowing()
				&& app.texts().contains("30.00℃（86.00℉）")
				&& ((RadioButton) app.current().findViewById(R.id.radio_custom)).isChecked(), 20000);
	}

	@Test
	public void allLampsListShowsEveryLampAndSearches() throws Exception {
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> app.current() instanceof LedListActivity, 3000);
		// Gives the list time to fill before its texts are read; the texts' toString is the
		// failure message.
		app.run(500);
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(
				"所有灯具", "共搜索到5个设备", "Ceiling 1", "Ceiling 2", "Plant 1", "Repeater 1")));
		assertTrue(app.current().findViewById(R.id.multi_led_handle).isEnabled());
		app.click(R.id.search);
		// The searching text appears as soon as search is clicked, before any answer comes back.
		assertTrue(app.texts().contains("正在搜索…"));
		// Wi-Fi off: the list is emptied and the warning tells Wi-Fi is off
		wifiOff();
		assertTrue(app.texts().contains("共搜索到0个设备"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Wi-Fi未打开"));
		wifiBack();
	}

	/** The phone leaves the Wi-Fi: no lamp can be reached. */
	private void wifiOff() throws Exception {
		// Lamps go silent before the connectivity change, so no late answer re-adds a lamp after
		// the list is emptied.
		for (Lamp lamp : lamps.lamps()) lamp.silent = true;
		AppDriver.wifi(false);
		connectivity(NetworkInfo.State.DISCONNECTED);
		// Lets the app handle the broadcast before the caller asserts.
		app.run(300);
	}

	/** The app's send thread lives as long as the JVM and scans with the client that started it: give it Wi-Fi back. */
	private void wifiBack() throws Exception {
		for (Lamp lamp : lamps.lamps()) lamp.silent = false;
		AppDriver.wifi(true);
		connectivity(NetworkInfo.State.CONNECTED);
		app.run(300);
	}

	@Test
	public void silentLampIsDroppedAndWifiBackFindsLampsAgain() throws Exception {
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> app.current() instanceof LedListActivity, 3000);
		// Only Plant 1 stops answering searches; the other lamps keep answering.
		lamps.setAnswersSearch("Plant 1", false);
		// each search counts a missed answer; the fourth drops the lamp
		for (int i = 0; i < 5 && app.texts().contains("Plant 1"); i++) {
			app.click(R.id.search);
			app.run(1500);
		}
		assertFalse(app.texts().contains("Plant 1"));
		assertTrue(app.texts().contains("Ceiling 1"));
		lamps.setAnswersSearch("Plant 1", true);
		wifiOff();
		// Leaving Wi-Fi empties the app's shared device list, not just the screen.
		assertEquals(0, LedApplication.DeviceInfoList.size());
		wifiBack();
		app.until(() -> app.texts().contains("Plant 1") && app.texts().contains("Ceiling 2"), 10000);
	}

	private void openList() {
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> app.current() instanceof LedListActivity, 3000);
	}

	/** Taps the lamp list's row with this title, groups expanded. */
	private void tapRow(String title) {
		ExpandableListView list = (ExpandableListView) app.current().findViewById(R.id.led_list);
		// Every group is expanded so child rows get flat positions; getCount then counts groups
		// and their children together.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) list.expandGroup(g);
		app.run(100);
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(((ItemInfo) list.getItemAtPosition(i)).title)) {
				// getChildAt takes an index relative to the first visible row, so the tapped row
				// must be on screen.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				app.run(300);
				return;
			}
		}
		throw new AssertionError(title + " not in " + app.texts());
	}

	private void assertControls(Class<?> screen, String... macAndSub) {
		// Waits up to 5000 ms for the expected screen. Each mark is macId[5] + "/" + subDeviceId,
		// with the byte printed as signed decimal, so "17/0" is last MAC byte 17 and sub-lamp 0.
		// The order matters, since the lists are compared with equals.
		app.until(() -> screen.isInstance(app.current()), 5000);
		List<String> marks = new ArrayList<String>();
		for (BaseActivity.LedMark mark : BaseActivity.mutiLedControlList) marks.add(mark.macId[5] + "/" + mark.subDeviceId);
		assertEquals(Arrays.asList(macAndSub), marks);
	}

	@Test
	public void eachLampRowOpensTheScreenOfItsType() {
		openList();
		tapRow("Ceiling 1");
		assertControls(CeilingLedActivity.class, "17/0");
		// Each tap starts from the list, so the test goes back to it between lamps.
		back(LedListActivity.class);
		tapRow("Repeater Ceiling");
		assertControls(CeilingLedActivity.class, "20/1");
		back(LedListActivity.class);
		// back from a lamp, the list shows that lamp's type: all lamps again from the main screen
		back(LedMainActivity.class);
		openList();
		tapRow("Plant 1");
		assertControls(PlantLedActivity.class, "19/0");
	}

	@Test
	public void severalLampsOfATypeAreControlledTogether() {
		openList();
		app.click(R.id.multi_led_handle);
		// both types are there: the ceiling lamps are chosen
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		app.until(() -> app.current() instanceof LedSelectActivity, 3000);
		app.click(R.id.all_select);
		app.click(R.id.handle);
		// Selecting all ceiling lamps gives both standalone lamps and the repeater's sub-lamp 1,
		// in that order.
		assertControls(CeilingLedActivity.class, "17/0", "18/0", "20/1");
		assertTrue(app.texts().contains("多灯控制"));
	}

	@Test
	public void lampPutInARoomShowsThereAndOnTheMainScreen() {
		openRoom(0);
		app.click(R.id.add_led_btn);
		app.until(() -> app.current() instanceof AddLedActivity, 3000);
		tapRow("Ceiling 2");
		app.click(R.id.handle);
		app.until(() -> app.current() instanceof RoomActivity, 3000);
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.one_led_layout).getVisibility());
		// These texts come from the lamp's state as the lamp reports it.
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Ceiling 2", "状态:  开", "亮度:  80%", "色温:  50%")));
		// the main screen shows the room lit
		back(LedMainActivity.class);
		assertEquals(RoomStatus.LED_ON, room(0).roomStatus);
		// the panel opens the lamp, which is switched off there: the room shows dark
		openRoom(0);
		app.click(R.id.one_led_layout);
		assertControls(CeilingLedActivity.class, "18/0");
		app.click(R.id.onoff_led);
		// Polls the lamp's own state, so the switch-off is known to have reached the lamp before
		// the room's status is checked.
		app.until(() -> !lamps.lamp("Ceiling 2").ceiling(0).on, 5000);
		back(RoomActivity.class);
		back(LedMainActivity.class);
		assertEquals(RoomStatus.LED_OFF, room(0).roomStatus);
		// and the lamp leaves the room after the confirm dialog
		openRoom(0);
		app.click(R.id.del_led_btn);
		// The positive button confirms removal; the short run lets the room swap to its empty
		// layout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(100);
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.no_led_layout).getVisibility());
	}

	private void openRoom(int position) {
		GridView grid = (GridView) app.current().findViewById(R.id.room_list);
		// The position serves as both position and id, and getChildAt(position) counts from the
		// first visible cell.
		grid.performItemClick(grid.getChildAt(position), position, position);
		app.until(() -> app.current() instanceof RoomActivity, 3000);
	}

	private void back(Class<?> to) {
		// Calls the activity's onKeyDown directly with a null event, then waits up to 3000 ms for
		// the target screen.
		app.current().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		app.until(() -> to.isInstance(app.current()), 3000);
	}

	/**
	 * The room adapter's ItemInfo is fully qualified because the import of ItemInfo names the lamp
	 * list's class.
	 */
	private com.renrato.util.GridViewForRoomAdapter.ItemInfo room(int position) {
		return (com.renrato.util.GridViewForRoomAdapter.ItemInfo) ((GridView) app.current().findViewById(R.id.room_list)).getItemAtPosition(position);
	}

	private static void connectivity(NetworkInfo.State state) {
		// Builds Wi-Fi NetworkInfo marked available. CONNECTED maps to DetailedState.CONNECTED and
		// any other state to DISCONNECTED.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		// Sent through the application, so every receiver registered for CONNECTIVITY_ACTION gets
		// it.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** Sends the app a reply frame from the lamp with this MAC: the id at [8], the payload from [9]. */
	private static void reply(byte[] mac, int id, int... payload) throws Exception {
		// With three payload bytes the frame is 13 bytes: f[0] = 12, the MAC at 1–6, f[7] = 0, the
		// id at 8, the payload at 9–11 and a last byte left 0.
		byte[] f = new byte[10 + payload.length];
		f[0] = (byte) (f.length - 1);
		System.arraycopy(mac, 0, f, 1, 6);
		f[8] = (byte) id;
		for (int i = 0; i < payload.length; i++) f[9 + i] = (byte) payload[i];
		try (DatagramSocket s = new DatagramSocket()) {
			// Sent from a fresh socket to the loopback address on APP_PORT, the port the app
			// listens on for lamp replies.
			s.send(new DatagramPacket(f, f.length, InetAddress.getLoopbackAddress(), LampStandIn.APP_PORT));
		}
	}

	@Test
	public void repliesTheAppHasNoRoomForLeaveItListening() throws Exception {
		DeviceInfo plant = device("Plant 1"), repeater = device("Repeater 1");
		// programs for 4 channels, one point each, from the 3-channel Plant 1
		reply(plant.macId, 0x92, 0, 0, 4, 1, 6, 0, 10, 1, 7, 0, 20, 1, 8, 0, 30, 1, 9, 0, 40);
		reply(plant.macId, 0x93, 0, 0, 4, 1, 1, 6, 0, 10, 1, 7, 0, 20, 1, 8, 0, 30, 1, 9, 0, 40);
		// the repeater's sub-lamp 1 is now a plant lamp, its sub-lamp 2 a ceiling lamp; then sub-lamp 1's state
		int[] subs = new int[39]; // a count, then id, type, name length, name[16] for each
		// subs[0] is the count and subs[20] the second entry's id, while subs[1] and subs[2] are
		// the first entry's id and type.
		subs[0] = subs[20] = 2;
		subs[1] = subs[2] = 1;
		subs[21] = 3;
		reply(repeater.macId, 0x03, subs);
		reply(repeater.macId, 0x91, 1, 0, 0, 25, 0, 0, 0, 0, 0, 0, 10, 20, 30, 0, 0, 1, 2, 50, 60);
		// Replies are handled asynchronously, so the test polls until the type change and the
		// state both show.
		app.until(() -> repeater.getSubDeviceInfo((byte) 1) instanceof plantledDeviceInfo
				&& ((plantledDeviceInfo) repeater.getSubDeviceInfo((byte) 1)).getCurTemp() == 25f, 5000);
		assertTrue(repeater.getSubDeviceInfo((byte) 2) instanceof CeilingLedDeviceInfo);
		// The third channel's first point must hold the value from the replies above, showing the
		// app still parsed them and kept listening.
		plantledDeviceInfo.PwmInfo[] custom = plantledDeviceInfo.getPlantledInfo(plant, (byte) 0).getCustomModePwmInfo();
		assertEquals(30, custom[2].timePointInfoList.get(0).pwmValue);
	}

	@Test
	public void leftLampListStopsItsSearchTextLoop() throws Exception {
		openList();
		// A reference is kept so the destroyed activity's private fields can be read after
		// leaving.
		LedListActivity list = (LedListActivity) app.current();
		back(LedMainActivity.class);
		assertTrue(list.isDestroyed());
		// Reflection reaches the private handler and runnable. No pending callback after destroy
		// means the search text stops updating.
		Field handler = LedListActivity.class.getDeclaredField("handlerUpdateSearchText"), loop = LedListActivity.class.getDeclaredField("runnableUpdateSearchText");
		handler.setAccessible(true);
		loop.setAccessible(true);
		assertFalse(((Handler) handler.get(list)).hasCallbacks((Runnable) loop.get(list)));
	}

	@Test
	public void sendingThreadStartsAgainAfterItStopped() {
		UDPClient client = ((LedApplication) RuntimeEnvironment.getApplication()).client;
		client.stopSendingThead();
		// Counted after stopping, so any rise can only come from the restarted thread.
		int requests = lamps.lamp("Ceiling 1").requests.size();
		client.Active();
		app.until(() -> lamps.lamp("Ceiling 1").requests.size() > requests, 5000);
	}

	@Test
	public void recycledRowLeavesTheTickOfTheRowItShowed() {
		List<ItemInfo> items = new ArrayList<ItemInfo>();
		for (int g = 0; g < 2; g++) {
			ItemInfo group = new ItemInfo(), child = new ItemInfo();
			// Group 0 and its child start ticked, and group 1 and its child unticked.
			group.checkStatus = child.checkStatus = g == 0;
			group.subList = new ArrayList<ItemInfo>(Arrays.asList(child));
			items.add(group);
		}
		ExpandableListViewAdapter adapter = new ExpandableListViewAdapter(app.current(), items);
		// The listener ignores changes; only the items' checkStatus is checked afterwards.
		adapter.setOnCheckChangedListener((box, group, child, isChild, checked) -> {});
		// Group 0's view is passed back as the convertView for group 1, and the same is done for
		// the children, so the adapter rebinds views that last showed ticked rows.
		adapter.getGroupView(1, false, adapter.getGroupView(0, false, null, null), null);
		adapter.getChildView(1, 0, true, adapter.getChildView(0, 0, true, null, null), null);
		assertTrue(items.get(0).checkStatus && items.get(0).subList.get(0).checkStatus);
	}
}
