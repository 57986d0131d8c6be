package com.renrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.SetupActivity;
import com.renrato.util.CommonApi;
import com.renrato.util.ExpandableListViewAdapter.ItemInfo;
import com.zaldetor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.Lamp;
import standin.LampStandIn;

/**
 * Issue 6: the Setup screen of a ceiling lamp and the Wi-Fi screens it opens, against the stand-in lamps. The access
 * point and add-router tests are also issue 2's tests of LedWifiApActivity and RouterAddActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LampSetupTest {
	private LampStandIn lamps;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		lamps = LampStandIn.startDefault();
		app.launch();
		app.untilDiscovered();
		// Every test here starts on the all-lamps list.
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> app.current() instanceof LedListActivity, 5000);
	}

	@After
	public void stop() {
		lamps.close();
	}

	// ---- helpers ----

	private void until(Class<?> screen) {
		// Every screen wait in this class allows 15 s.
		app.until(() -> screen.isInstance(app.current()), 15000);
	}

	/** Flat position of the lamp list's row (a group, or a child of an expanded group) whose title is title, or -1. */
	private int flatPosition(String title) {
		View v = app.current().findViewById(R.id.led_list);
		// A screen without the lamp list gives -1, so tapRow keeps polling through screen changes.
		if (!(v instanceof ExpandableListView)) return -1;
		ExpandableListView list = (ExpandableListView) v;
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// A group's title is matched before its children's. Children of a collapsed group have
			// no flat position and are skipped.
			if (title.equals(((ItemInfo) a.getGroup(g)).title)) return list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
			for (int c = 0; list.isGroupExpanded(g) && c < a.getChildrenCount(g); c++) {
				if (title.equals(((ItemInfo) a.getChild(g, c)).title))
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
			}
		}
		return -1;
	}

	/** Taps the row of the lamp list whose title is title (a group row expands its sub-lamps). */
	private void tapRow(String title) {
		app.until(() -> flatPosition(title) >= 0, 15000);
		ExpandableListView list = (ExpandableListView) app.current().findViewById(R.id.led_list);
		// The position is read again after the wait, since the list may have changed meanwhile.
		int position = flatPosition(title);
		// Scrolling the row into view lets getChildAt find it after layout.
		list.setSelection(position);
		app.run(100);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		app.current().runOnUiThread(() -> list.performItemClick(row, position, 0));
		app.run(200);
	}

	/** From the lamp list: the lamp's control screen, then the toolbar's Setup tab. */
	private void openSetup(String... rows) {
		// Rows are tapped in order: a repeater's group row first, to show its sub-lamps. With no
		// rows, Setup opens from the control screen already shown.
		for (String row : rows) tapRow(row);
		until(CeilingLedActivity.class);
		app.click(R.id.btn_setup);
		until(SetupActivity.class);
	}

	/** From the lamp list: multi-lamp handling of every ceiling lamp (Ceiling 1, Ceiling 2, Repeater Ceiling), then Setup. */
	private void openSetupOfAllCeilingLamps() {
		app.until(() -> app.current().findViewById(R.id.multi_led_handle).isEnabled(), 10000);
		app.click(R.id.multi_led_handle);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(LedSelectActivity.class);
		app.until(() -> app.texts().contains("Ceiling 2"), 5000);
		app.click(R.id.all_select);
		app.click(R.id.handle);
		// These are Ceiling 1, Ceiling 2 and Repeater Ceiling. The plant lamps are left out.
		assertEquals(3, BaseActivity.mutiLedControlList.size());
		openSetup();
	}

	private void type(int id, String text) {
		((EditText) app.current().findViewById(id)).setText(text);
	}

	/** Each {ssid, key, message} typed into the form and submitted is refused with its message, and nothing reaches the lamp. */
	private void assertRefused(int ssidId, int keyId, int submitId, Lamp lamp, String[][] bad) {
		for (String[] b : bad) {
			type(ssidId, b[0]);
			type(keyId, b[1]);
			app.click(submitId);
			// Only the latest toast is read, so neighbouring cases need different messages for a
			// missing toast to be caught.
			assertEquals(b[2], toast());
		}
		// Waiting after all attempts gives a late send time to reach the lamp.
		app.run(700);
		assertTrue(wifiWrites(lamp).isEmpty());
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return app.current().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void back() {
		app.click(R.id.left_btn);
	}

	/** The Wi-Fi writes (0x04, [9] = 1) the lamp has received. */
	private static List<byte[]> wifiWrites(Lamp lamp) {
		List<byte[]> out = new ArrayList<byte[]>();
		// Requests grow while the lamp keeps receiving, so iteration holds the list's monitor.
		synchronized (lamp.requests) {
			for (byte[] q : lamp.requests) {
				if (q[8] == 0x04 && q[9] == 1) out.add(q);
			}
		}
		return out;
	}

	/** Whether each lamp at these addresses has received a frame with this id and [9] = rw. */
	private boolean frames(int id, int rw, String... addresses) {
		for (String a : addresses) {
			boolean got = false;
			synchronized (lamps.lampAt(a).requests) {
				// Ids are masked because bytes are signed: 0x84 is stored as -124 and would never
				// equal 132 unmasked.
				for (byte[] q : lamps.lampAt(a).requests) got |= (q[8] & 0xff) == id && q[9] == rw;
			}
			if (!got) return false;
		}
		return true;
	}

	private static String ssidOf(byte[] frame) {
		// The SSID length is at [12] and its bytes start at [13]. A length above 127 reads as
		// negative.
		return new String(frame, 13, frame[12]);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// ---- jobs ----

	@Test
	public void renameLampAndSubLamp() {
		openSetup("Ceiling 1");
		assertEquals("Ceiling 1", text(R.id.led_name));
		// The editors stay hidden until a row is tapped.
		assertFalse(shown(R.id.edit_led_name) || shown(R.id.edit_tip_name) || shown(R.id.tip_name_ok));
		app.click(R.id.led_name_layout);
		assertTrue(shown(R.id.edit_led_name) && shown(R.id.tip_name_ok));
		assertEquals("Ceiling 1", text(R.id.edit_led_name));
		type(R.id.edit_led_name, "Kitchen");
		app.click(R.id.tip_name_ok);
		assertEquals("Kitchen", text(R.id.led_name));
		assertFalse(shown(R.id.edit_led_name) || shown(R.id.tip_name_ok));
		Lamp ceiling = lamps.lampAt("127.0.0.11");
		app.until(() -> "Kitchen".equals(ceiling.name), 10000);
		back();
		// Two backs: Setup, then the control screen, lead to the list.
		back();
		until(LedListActivity.class);
		app.until(() -> app.texts().contains("Kitchen"), 5000);

		// a repeater's sub-lamp is renamed with 0x02
		openSetup("Repeater 1", "Repeater Ceiling");
		assertEquals("Repeater Ceiling", text(R.id.led_name));
		app.click(R.id.led_name_layout);
		type(R.id.edit_led_name, "Hall");
		app.click(R.id.tip_name_ok);
		Lamp repeater = lamps.lampAt("127.0.0.14");
		app.until(() -> "Hall".equals(repeater.sub(1).name), 10000);
		assertEquals("Repeater 1", repeater.name);
		back();
		back();
		until(LedListActivity.class);
		// Tapping the group expands it, so the sub-lamp's new name can show.
		tapRow("Repeater 1");
		app.until(() -> app.texts().contains("Hall"), 5000);
	}

	@Test
	public void remarkNameIsStoredAndShown() {
		openSetup("Ceiling 2");
		assertEquals(str(R.string.no_name) + "012", text(R.id.tip_name));
		app.click(R.id.tip_name_layout);
		assertTrue(shown(R.id.edit_tip_name) && shown(R.id.tip_name_ok));
		assertEquals("", text(R.id.edit_tip_name));
		// Surrounding spaces are dropped before the remark is stored.
		type(R.id.edit_tip_name, " 客厅灯 ");
		app.click(R.id.tip_name_ok);
		assertEquals("客厅灯", text(R.id.tip_name));
		assertFalse(shown(R.id.edit_tip_name) || shown(R.id.tip_name_ok));
		// an empty remark is not stored: the stored one stays
		app.click(R.id.tip_name_layout);
		assertEquals("客厅灯", text(R.id.edit_tip_name));
		// A remark of only spaces counts as empty.
		type(R.id.edit_tip_name, "  ");
		app.click(R.id.tip_name_ok);
		assertEquals("客厅灯", text(R.id.tip_name));
		// the lamp's title and the list show it; the lamp keeps its own name
		back();
		until(CeilingLedActivity.class);
		assertEquals("客厅灯", text(R.id.head_title));
		back();
		until(LedListActivity.class);
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Ceiling 2", "客厅灯")));
		// The remark stays in the app and is never sent as the lamp's name.
		assertEquals("Ceiling 2", lamps.lampAt("127.0.0.12").name);
	}

	@Test
	public void powerUpModeIsAskedShownAndSentToEverySelectedLamp() {
		openSetupOfAllCeilingLamps();
		app.click(R.id.pwrupmode_layout);
		AlertDialog d = dialog();
		assertEquals("请选择上电模式", shadowOf(d).getTitle().toString());
		assertEquals(Arrays.asList("上电关灯", "上电开灯", "上电恢复上次状态"), Arrays.asList(shadowOf(d).getItems()));
		// the stand-in lamps start in "last state"
		assertEquals(2, d.getListView().getCheckedItemPosition());
		// every selected lamp is asked (0x84 read)
		app.until(() -> frames(0x84, 0, "127.0.0.11", "127.0.0.12", "127.0.0.14"), 5000);
		// The list position equals the mode value: 0, 1, 2. Position 2 was "last state" above, so
		// item 1 is mode 1.
		shadowOf(d).clickOnItem(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The repeater is checked on its sub-lamp 1, the one selected.
		app.until(() -> lamps.lampAt("127.0.0.11").ceiling(0).powerUpMode == 1 && lamps.lampAt("127.0.0.12").ceiling(0).powerUpMode == 1
				&& lamps.lampAt("127.0.0.14").ceiling(1).powerUpMode == 1, 15000);
		assertFalse(d.isShowing());
	}

	@Test
	public void powerUpModeChosenIsTheOpenedSubLampsOwn() throws Exception {
		// a repeater whose first sub-lamp is a plant lamp, its ceiling sub-lamp second, powering up on
		Lamp repeater = Lamp.repeater("Repeater 2", "127.0.0.15", "02:52:52:00:00:15", new Lamp.PlantSub(1, "Sub Plant", 2),
				new Lamp.CeilingSub(2, "Sub Ceiling"));
		repeater.ceiling(2).powerUpMode = 1;
		try (LampStandIn second = new LampStandIn(List.of(repeater))) {
			app.click(R.id.search);
			// its two sub-lamps counted in the list
			app.until(() -> app.texts().contains("共搜索到7个设备"), 15000);
			tapRow("Repeater 2");
			tapRow("Sub Ceiling");
			until(CeilingLedActivity.class);
			// the control screen asks the lamp's info (0x81)
			app.until(() -> CeilingLedDeviceInfo.getCeilingLedInfo(repeater.mac, (byte) 2).getPwrUpMode() == 1, 20000);
			app.click(R.id.btn_setup);
			until(SetupActivity.class);
			app.click(R.id.pwrupmode_layout);
			assertEquals(1, dialog().getListView().getCheckedItemPosition());
		}
	}

	@Test
	public void lampAccessPointIsShownCheckedAndSent() {
		openSetup("Ceiling 1");
		app.click(R.id.wifi_ap_layout);
		until(LedWifiApActivity.class);
		Lamp lamp = lamps.lampAt("127.0.0.11");
		assertEquals("LED_0011", text(R.id.ssid));
		assertEquals("", text(R.id.password));
		assertEquals("0", text(R.id.auth_type));
		assertEquals("6", text(R.id.channel));
		// refused with their messages, nothing sent
		assertRefused(R.id.ssid, R.id.password, R.id.submit, lamp, new String[][] { { "", "abcdefgh", str(R.string.ap_cannot_be_null) },
				{ "MyLamp", "abcdefg", str(R.string.pwd_cannot_small_8) }, { "MyLamp", "abcdefghijklmnopq", str(R.string.pwd_cannot_big_16) } });
		type(R.id.ssid, "MyLamp");
		// At 16 characters, the upper bound is accepted.
		type(R.id.password, "abcdefghijklmnop");
		app.click(R.id.submit);
		until(SetupActivity.class);
		assertEquals(str(R.string.ap_setup_success), toast());
		byte[] frame = wifiWrites(lamp).get(0);
		// [10] is 2 for the access point and 0 for the router. The channel at [66] is the one
		// shown before.
		assertEquals(2, frame[10]); // the access point
		assertEquals(1, frame[11]);
		assertEquals("MyLamp", ssidOf(frame));
		assertEquals(6, frame[66]);
		assertEquals("MyLamp", lamp.ap.ssid);
		assertEquals("abcdefghijklmnop", lamp.ap.key);
		assertEquals("HomeWiFi", lamp.router.ssid);
	}

	// ---- routers ----

	private WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone: one configured network ("Office", also in range) and three scanned ones. */
	private void phoneNetworks() {
		WifiConfiguration office = new WifiConfiguration();
		// A configured SSID is quoted, while scan results carry it bare.
		office.SSID = "\"Office\"";
		office.preSharedKey = "office123";
		wifi().addNetwork(office);
		// Signal levels are -55, -40 and -80 dBm.
		shadowOf(wifi()).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Office", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -55, 2412),
				ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:02", "[ESS]", -40, 2437),
				ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -80, 2462)));
	}

	/** The phone's scan results are new. */
	private void scanned() {
		app.current().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		app.run(200);
	}

	private void openRouterList() {
		openSetup("Ceiling 1");
		app.click(R.id.router_layout);
		until(RouterListActivity.class);
	}

	private ListView routerList() {
		return (ListView) app.current().findViewById(R.id.router_list);
	}

	/** Position of the router row whose title is ssid. */
	private int routerPosition(String ssid) {
		ListView lv = routerList();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (ssid.equals(((RouterListActivity.RouterInfo) lv.getAdapter().getItem(i)).ssid)) return i;
		}
		throw new AssertionError("no router " + ssid + " in " + routerRows());
	}

	/** The row view on the screen. */
	private View routerRow(String ssid) {
		ListView lv = routerList();
		return lv.getChildAt(routerPosition(ssid) - lv.getFirstVisiblePosition());
	}

	private void tapRouter(String ssid) {
		int position = routerPosition(ssid);
		routerList().performItemClick(routerRow(ssid), position, position);
		app.run(100);
	}

	/** Rows as the list's adapter makes them: "ssid|subtitle|switch or icon". */
	private List<String> routerRows() {
		List<String> out = new ArrayList<String>();
		ListView lv = routerList();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			String state = row.findViewById(R.id.slipButton).getVisibility() == View.VISIBLE ? "switch"
					: row.findViewById(R.id.statusView).getVisibility() == View.VISIBLE ? "icon" : "?";
			out.add(((TextView) row.findViewById(R.id.titleText)).getText() + "|" + ((TextView) row.findViewById(R.id.subText)).getText()
					+ "|" + state);
		}
		return out;
	}

	/** Drags the row's switch from its left end to its right end (slip_bg is 64 x 28). */
	private static void slideOn(View slip) {
		long t = SystemClock.uptimeMillis();
		// x 4 is near the left end and 60 near the right of a 64-wide switch. y 14 is mid-height.
		slip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, 14, 0));
		slip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 14, 0));
	}

	@Test
	public void routerListJoinsSourcesAndItsSwitchJoinsThenRestarts() {
		phoneNetworks();
		openRouterList();
		// the lamp's router first (saved, not in range), then by the code's weights: in range + saved, then in range, stronger first
		app.until(() -> routerList().getAdapter().getCount() == 4, 5000);
		assertEquals(Arrays.asList("HomeWiFi|不在范围内|switch", "Office|加密网络|switch", "Cafe|开放网络|icon", "Neighbour|加密网络|icon"),
				routerRows());
		// the lamp's router is saved on the phone
		boolean saved = false;
		for (HashMap<String, Object> r : CommonApi.getRoutersFromList()) saved |= "HomeWiFi".equals(r.get("ssid"));
		assertTrue(saved);
		// a saved row offers forget and edit
		tapRouter("Office");
		assertEquals(Arrays.asList(str(R.string.lost_memory), str(R.string.edit)), Arrays.asList(shadowOf(dialog()).getItems()));
		dialog().dismiss();

		Lamp lamp = lamps.lampAt("127.0.0.11");
		slideOn(routerRow("Office").findViewById(R.id.slipButton));
		app.until(() -> "Office".equals(lamp.router.ssid), 10000);
		assertTrue(lamp.router.enabled);
		// The key comes from the phone's configuration of Office.
		assertEquals("office123", lamp.router.key);
		assertEquals(0, wifiWrites(lamp).get(0)[10]);
		app.until(() -> shadowOf(dialog()).getTitle() != null && shadowOf(dialog()).getTitle().toString().contains("Office"), 10000);
		assertEquals(str(R.string.add_to_router) + "\"Office\"" + str(R.string.success_restart), shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.until(() -> lamp.restarts > 0, 10000);
		until(LedListActivity.class);
		assertEquals("Ceiling 1" + str(R.string.restarting), toast());
	}

	@Test
	public void routerAddChecksSavesSendsAndComesBack() {
		phoneNetworks();
		openRouterList();
		app.until(() -> routerList().getAdapter().getCount() == 4, 5000);
		Lamp lamp = lamps.lampAt("127.0.0.11");
		// "+": an empty form
		app.click(R.id.add_btn);
		until(RouterAddActivity.class);
		assertEquals("", text(R.id.edit_ssid));
		assertTrue(app.current().findViewById(R.id.edit_ssid).isEnabled() && shown(R.id.password_layout));
		assertRefused(R.id.edit_ssid, R.id.edit_password, R.id.right_btn, lamp, new String[][] { { "", "garden123", str(R.string.ap_cannot_be_null) },
				{ "Garden", "garden", str(R.string.pwd_cannot_small_8) }, { "Garden", "garden12345678901", str(R.string.pwd_cannot_big_16) } });
		// Only the key is typed: the SSID field still holds "Garden" from the last refused case.
		type(R.id.edit_password, "garden123");
		app.click(R.id.right_btn);
		until(RouterListActivity.class);
		byte[] frame = wifiWrites(lamp).get(0);
		assertEquals(0, frame[10]); // the router
		assertEquals(1, frame[11]);
		assertEquals("Garden", ssidOf(frame));
		assertEquals("Garden", lamp.router.ssid);
		assertEquals("garden123", lamp.router.key);
		app.until(() -> routerList().getAdapter().getCount() == 5, 5000);
		// The newly set router comes first. HomeWiFi stays as a saved row.
		assertEquals("Garden|不在范围内|switch", routerRows().get(0));
		assertTrue(routerRows().contains("HomeWiFi|不在范围内|switch"));

		// a scanned open network: its ssid fixed, no password asked
		tapRouter("Cafe");
		until(RouterAddActivity.class);
		assertEquals("Cafe", text(R.id.edit_ssid));
		// An [ESS]-only scan result is open, so no key is asked and an empty key is sent.
		assertFalse(app.current().findViewById(R.id.edit_ssid).isEnabled() || shown(R.id.password_layout));
		app.click(R.id.right_btn);
		until(RouterListActivity.class);
		app.until(() -> "Cafe".equals(lamp.router.ssid), 5000);
		assertEquals("", lamp.router.key);

		// forgetting a saved router takes it off the list and the phone's store, also after the next scan
		app.until(() -> routerList().getAdapter().getCount() == 5, 5000);
		tapRouter("Garden");
		shadowOf(dialog()).clickOnItem(0);
		app.run(200);
		assertFalse(app.texts().contains("Garden"));
		for (HashMap<String, Object> r : CommonApi.getRoutersFromList()) assertFalse("Garden".equals(r.get("ssid")));
		scanned();
		// Garden was never in range, so a rescan does not bring it back.
		assertFalse(app.texts().contains("Garden"));
		// a network the phone keeps, forgotten: after the next scan it is only in range
		tapRouter("Office");
		shadowOf(dialog()).clickOnItem(0);
		scanned();
		assertTrue(routerRows().contains("Office|加密网络|icon"));
	}

	@Test
	public void restartAndResetEverySelectedLampAndReturnToTheList() {
		openSetupOfAllCeilingLamps();
		app.click(R.id.restart_layout);
		assertEquals(str(R.string.restart_conform), shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// (a frame can go out more than once while the app's main thread is busy opening a screen)
		app.until(() -> lamps.lampAt("127.0.0.11").restarts > 0 && lamps.lampAt("127.0.0.12").restarts > 0
				&& lamps.lampAt("127.0.0.14").restarts > 0, 15000);
		until(LedListActivity.class);
		// Only the ending is compared, since the toast starts with a lamp's name.
		assertTrue(toast(), toast().endsWith(str(R.string.restarting)));
		// This is the one default lamp not among the three selected.
		assertEquals(0, lamps.lampAt("127.0.0.13").restarts);

		// reset: the lamp goes back to its factory state
		Lamp lamp = lamps.lampAt("127.0.0.12");
		openSetup("Ceiling 2");
		app.click(R.id.reset_layout);
		assertEquals(str(R.string.reset_conform), shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.until(() -> lamp.resets > 0, 10000);
		until(LedListActivity.class);
		assertEquals("Ceiling 2" + str(R.string.reset_success), toast());
		// A reset of Ceiling 2 must not reach Ceiling 1.
		assertEquals(0, lamps.lampAt("127.0.0.11").resets);
	}
}
