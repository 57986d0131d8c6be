/*
 * Robolectric tests that drive the ceiling lamp screens through AppDriver from the app's launch,
 * against the lamps LampStandIn runs. Each test checks both what the screens show and what each
 * lamp then holds. A fresh LampStandIn is started before each test and closed after it. launch
 * waits until both ceiling lamps have reported their name, access point, router and timer list.
 * Helpers read and change a lamp's state while holding that lamp's monitor, and they send taps,
 * knob drags and wheel spins as MotionEvents dispatched straight to the views.
 */
package com.renrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.CeilingLed.AddTimerActivity;
import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.CeilingLed.DeleteTimerActivity;
import com.renrato.CeilingLed.SetupActivity;
import com.renrato.CeilingLed.TimerListActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.Device.CeilingLedTimerListDatabase;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.util.CommonListViewAdapter;
import com.renrato.util.PageHeaderView;
import com.renrato.util.RotateButton;
import com.renrato.wheel.WheelView;
import com.zaldetor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Lamp;
import standin.LampStandIn;

/** The ceiling lamp's screens (issue 5), each job run from the app's start against the stand-in lamps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes: the rows of a full timer list fit as on a phone
public class CeilingLedTest {
	/**
	 * Replaced before every test; the lamp helpers look lamps up by name in it.
	 */
	private LampStandIn lamps;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		lamps = LampStandIn.startDefault();
	}

	@After
	public void stop() {
		lamps.close();
	}

	/**
	 * Ceiling sub-device 0 of the named lamp, where these tests preset and read the light, clock
	 * and timers.
	 */
	private Lamp.CeilingSub sub(String lamp) {
		return lamps.lamp(lamp).ceiling(0);
	}

	/**
	 * Appends to the lamp's own timer list; tests call it before launch, so the app reads these as
	 * the lamp's timers.
	 */
	private void timers(String lamp, Lamp.Timer... timers) {
		synchronized (lamps.lamp(lamp)) {
			sub(lamp).timers.addAll(Arrays.asList(timers));
		}
	}

	/** The lamp's timers as "HH:MM on|off repeat", in its order. */
	private List<String> timers(String lamp) {
		List<String> out = new ArrayList<String>();
		synchronized (lamps.lamp(lamp)) {
			for (Lamp.Timer t : sub(lamp).timers) {
				// For example, Timer(7, 30, 31, true) gives "07:30 on 31".
				out.add(String.format("%02d:%02d %s %d", t.hour, t.minute, t.on ? "on" : "off", t.repeat));
			}
		}
		return out;
	}

	/** The lamp's light as "dim colour" in hundredths of a percent. */
	private String light(String lamp) {
		synchronized (lamps.lamp(lamp)) {
			return sub(lamp).dim + " " + sub(lamp).colour;
		}
	}

	/** The lamp's clock date, and the phone's (the test's clock here), as y-m-d. */
	private String clock(String lamp) {
		synchronized (lamps.lamp(lamp)) {
			Lamp.Clock k = sub(lamp).clock;
			return k.year + "-" + k.month + "-" + k.day;
		}
	}

	private static String phoneDate() {
		Time t = new Time();
		t.setToNow();
		// Time.month counts from 0, so 1 is added; like clock(), no part is zero-padded, so the
		// two strings can be compared directly.
		return t.year + "-" + (t.month + 1) + "-" + t.monthDay;
	}

	private DeviceInfo device(String name) {
		for (DeviceInfo d : LedApplication.DeviceInfoList) {
			if (d.deviceName.equals(name)) return d;
		}
		return null;
	}

	/** Launches the app and waits until both ceiling lamps are known with their state and timers. */
	private void launch() throws Exception {
		app.launch();
		app.until(() -> known("Ceiling 1") && known("Ceiling 2"), 20000);
	}

	private boolean known(String name) {
		DeviceInfo d = device(name);
		// Known means status 2 for name, access point and router, plus a timer list received for
		// ceiling sub-device 0; a missing sub-device counts as not known.
		if (d == null || d.deviceNameStatus != 2 || d.apInfoStatus != 2 || d.routeInfoStatus != 2) return false;
		CeilingLedDeviceInfo c = CeilingLedDeviceInfo.getCeilingLedInfo(d, (byte) 0);
		return c != null && c.isbGetOrderTimeList();
	}

	private BaseActivity cur() {
		return app.current();
	}

	private View view(int id) {
		return cur().findViewById(id);
	}

	private String title() {
		return ((PageHeaderView) view(R.id.page_header)).getHeaderTitleView().getText().toString();
	}

	private void openList() {
		// The all-lamps list is reached from the main screen through the more menu.
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> cur() instanceof LedListActivity, 5000);
	}

	/** Opens one lamp from the all-lamps list; its title is its name. */
	private void open(String name) {
		openList();
		tapRow(R.id.led_list, name);
		app.until(() -> cur() instanceof CeilingLedActivity && !cur().isWaitingDialogShowing(), 10000);
		assertEquals(name, title());
	}

	/** Opens several ceiling lamps: multi_led_handle, the lamp type, tick, handle. */
	private void openMulti(String... names) {
		openList();
		app.click(R.id.multi_led_handle);
		// The first entry of the type dialog leads to LedSelectActivity, where each named lamp is
		// ticked before handle opens them together.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		app.until(() -> cur() instanceof LedSelectActivity, 5000);
		for (String name : names) tapRow(R.id.led_list, name);
		app.click(R.id.handle);
		app.until(() -> cur() instanceof CeilingLedActivity && !cur().isWaitingDialogShowing(), 10000);
	}

	/** Taps the row whose title starts with text. */
	private void tapRow(int listId, String text) {
		ListView list = (ListView) view(listId);
		// Rows appear as lamps answer, so it waits up to 5 s for the row; the click runs on the UI
		// thread, then 100 ms pass for its effects.
		app.until(() -> row(list, text) != null, 5000);
		View row = row(list, text);
		int position = list.getPositionForView(row);
		cur().runOnUiThread(() -> list.performItemClick(row, position, list.getItemIdAtPosition(position)));
		app.run(100);
	}

	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only the list's current child views are searched, so a row scrolled out of view is
			// not found.
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.titleText);
			if (t != null && t.getText().toString().startsWith(text)) return list.getChildAt(i);
		}
		return null;
	}

	/** The rows of a list as "title / subtitle". */
	private List<String> rows(int listId) {
		List<String> out = new ArrayList<String>();
		ListView list = (ListView) view(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			out.add(((TextView) r.findViewById(R.id.titleText)).getText() + " / " + ((TextView) r.findViewById(R.id.subText)).getText());
		}
		return out;
	}

	private void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Events are dispatched at once with no real time between them; a down and a move with no
		// up leave the knob held.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Presses a knob at from degrees (0 up, clockwise) and drags it to to degrees, still held. */
	private float[] drag(int knobId, double from, double to) {
		RotateButton knob = (RotateButton) view(knobId);
		float[] a = at(knob, from), b = at(knob, to);
		touch(knob, MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(knob, MotionEvent.ACTION_MOVE, b[0], b[1]);
		return b;
	}

	private void release(int knobId, float[] at) {
		touch(view(knobId), MotionEvent.ACTION_UP, at[0], at[1]);
	}

	private static float[] at(View v, double degrees) {
		// Points lie on a circle of 40% of the width around the centre, 0 degrees straight up and
		// clockwise: on a 200 px knob, 90 degrees is (180, 100) and 180 degrees is (100, 180).
		double r = v.getWidth() * 0.4, rad = Math.toRadians(degrees);
		return new float[] { (float) (v.getWidth() / 2 + Math.round(r * Math.sin(rad))), (float) (v.getHeight() / 2 - Math.round(r * Math.cos(rad))) };
	}

	/** Turns a wheel by items rows (positive: on to the later items) with a vertical drag. */
	private void spin(int wheelId, int items) {
		WheelView w = (WheelView) view(wheelId);
		// h is one row height, worked out the way WheelView does, from its height and child count.
		float h = w.getHeight() / (float) w.getChildCount(), x = w.getWidth() / 2f, y = w.getHeight() / 2f;
		touch(w, MotionEvent.ACTION_DOWN, x, y);
		// Half-row steps, two per item, keep each step under a row so the wheel counts items one
		// at a time; spin(id, 3) with 60 px rows makes six moves of 30 px up.
		for (int i = 1; i <= Math.abs(items) * 2; i++) {
			touch(w, MotionEvent.ACTION_MOVE, x, y - Math.signum(items) * i * h / 2);
		}
		touch(w, MotionEvent.ACTION_UP, x, y - items * h);
		app.run(50);
	}

	/** Taps the wheel row below its centre. */
	private void tapBelow(int wheelId) {
		View w = view(wheelId);
		// At 70% of the height a five-row wheel is at row 3, the item just after the centre, and
		// with no move between down and up this is a tap.
		touch(w, MotionEvent.ACTION_DOWN, w.getWidth() / 2f, w.getHeight() * 0.7f);
		touch(w, MotionEvent.ACTION_UP, w.getWidth() / 2f, w.getHeight() * 0.7f);
	}

	private String wheel(int wheelId) {
		WheelView w = (WheelView) view(wheelId);
		// Child 2 is the centre of the five rows, so this is the current item's text.
		return ((TextView) w.getChildAt(2).findViewById(R.id.text)).getText().toString();
	}

	/** Slides a row's switch on or off. */
	private void slip(View row, boolean on) {
		View s = row.findViewById(R.id.slipButton);
		// Switching on slides right from x 5 to 60; switching off slides left from 55 to 3.
		touch(s, MotionEvent.ACTION_DOWN, on ? 5 : 55, 10);
		touch(s, MotionEvent.ACTION_UP, on ? 60 : 3, 10);
		app.run(100);
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void headerRight() {
		((PageHeaderView) view(R.id.page_header)).getRightButton().performClick();
	}

	private boolean checked(int id) {
		return ((CompoundButton) view(id)).isChecked();
	}

	private void openTimers(int rows) {
		// Timer stays disabled until the lamp's timer list is in, so the click waits for it.
		app.until(() -> view(R.id.btn_timer).isEnabled(), 10000);
		app.click(R.id.btn_timer);
		onList(TimerListActivity.class, R.id.timer_list, rows);
	}

	/** Waits for the screen of that class with rows rows in its list. */
	private void onList(Class<?> screen, int listId, int rows) {
		// The class alone is not enough, as the list rows fill in after the screen opens.
		app.until(() -> screen.isInstance(cur()) && ((ListView) view(listId)).getChildCount() == rows, 10000);
	}

	/** Saves the timer on screen; the waiting dialog shows until the lamps answer, then the list. */
	private void saveTimer(int rows) {
		headerRight();
		// Checked right after the click, before any time passes, so the dialog has to open at
		// once.
		assertTrue(cur().isWaitingDialogShowing());
		onList(TimerListActivity.class, R.id.timer_list, rows);
	}

	@Test
	public void openingALampWaitsForItsInfoThenShowsItsState() throws Exception {
		Lamp lamp = lamps.lamp("Ceiling 1");
		sub("Ceiling 1").dim = 3500;
		sub("Ceiling 1").colour = 10000;
		// the lamp falls silent once its access point is asked for, before the app asks for its light state
		long end = System.currentTimeMillis() + 20000;
		// A daemon thread polls the lamp's request log every 0.2 ms and sets silent once a
		// matching request is logged; the 20 s deadline ends it if none comes.
		Thread hold = new Thread(() -> {
			while (!lamp.silent && System.currentTimeMillis() < end) {
				synchronized (lamp.requests) {
					lamp.silent = lamp.requests.stream().anyMatch(q -> q[8] == 0x04 && q[10] == 2);
				}
				java.util.concurrent.locks.LockSupport.parkNanos(200000);
			}
		});
		hold.setDaemon(true);
		hold.start();
		app.launch();
		// The phone's connection info now names the lamp's own access point ssid, which the
		// connection text checked below follows.
		WifiInfo phone = ShadowWifiInfo.newInstance();
		shadowOf(phone).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(phone).setSSID(lamp.ap.ssid);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(phone);
		app.until(() -> lamp.silent && device("Ceiling 1").deviceNameStatus == 2, 20000);
		// A remark name stored for sub-device 0 is expected to replace the lamp's name as the
		// screen title.
		SubDeviceInfo.saveRemarkNameToDataBase(lamp.mac, (byte) 0, "客厅灯");
		openList();
		tapRow(R.id.led_list, "Ceiling 1");
		app.until(() -> cur() instanceof CeilingLedActivity, 5000);
		app.run(500);
		// After half a second the lamp is still silent, so the screen must still be waiting for
		// its info.
		assertTrue(cur().isWaitingDialogShowing());
		assertEquals("获取灯具信息", shadowOf(dialog()).getTitle().toString());
		lamp.silent = false;
		app.until(() -> !cur().isWaitingDialogShowing(), 15000);
		assertEquals("客厅灯", title());
		assertTrue(checked(R.id.onoff_led));
		assertTrue(app.texts().containsAll(Arrays.asList("35%", "纯白", "连接方式：AP")));
		// Brightness 35% puts the knob at 2350000 - 35 * 11000 = 1965000, within 1.
		assertEquals(2350000 - 35 * 11000, ((RotateButton) view(R.id.seek_bw)).getDwRotatePos(), 1);
		assertEquals(0, ((RotateButton) view(R.id.seek_yw)).getDwRotatePos(), 1);
	}

	@Test
	public void onOffSwitchesEverySelectedLampAndFollowsTheLamp() throws Exception {
		launch();
		openMulti("Ceiling 1", "Ceiling 2");
		assertEquals("多灯控制", title());
		assertTrue(checked(R.id.onoff_led));
		// One click must turn off both lamps; the switch then follows the lamps' answers, and the
		// knobs and modes are disabled while off.
		app.click(R.id.onoff_led);
		app.until(() -> !sub("Ceiling 1").on && !sub("Ceiling 2").on, 10000);
		app.run(300);
		assertFalse(checked(R.id.onoff_led));
		assertTrue(app.texts().contains("关"));
		for (int id : new int[] { R.id.seek_bw, R.id.seek_yw, R.id.mode1, R.id.mode2, R.id.mode3 }) {
			assertFalse(view(id).isEnabled());
		}
		// switched on at the wall: the screen follows the lamp's answer
		synchronized (lamps.lamp("Ceiling 1")) {
			sub("Ceiling 1").on = true;
		}
		// The screen learns of the change only from a later answer from the lamp, so this waits up
		// to 20 s.
		app.until(() -> checked(R.id.onoff_led), 20000);
		assertTrue(view(R.id.seek_bw).isEnabled() && view(R.id.mode1).isEnabled());
		// following the lamp sends no command: the other lamp stays off
		app.run(1500);
		// 1.5 s later the second lamp must still be off.
		assertFalse(sub("Ceiling 2").on);
	}

	@Test
	public void knobsShowTheirValueWhileDraggedAndSetTheLampOnRelease() throws Exception {
		launch();
		open("Ceiling 1");
		// Dragging from 170 to 180 degrees lands on the 50% point; the label changes while held,
		// and after release the lamp reaches dim 5000 with colour still 5000.
		float[] at = drag(R.id.seek_bw, 170, 180);
		assertTrue(app.texts().contains("50%"));
		release(R.id.seek_bw, at);
		app.until(() -> light("Ceiling 1").equals("5000 5000"), 10000);
		// Turning the colour knob to 0 degrees gives colour 10000 and leaves dim at 5000.
		at = drag(R.id.seek_yw, 90, 0);
		assertTrue(app.texts().contains("纯白"));
		release(R.id.seek_yw, at);
		app.until(() -> light("Ceiling 1").equals("5000 10000"), 10000);
		// past its end the brightness knob stops at its lowest
		at = drag(R.id.seek_bw, 180, 270);
		assertTrue(app.texts().contains("Min"));
		release(R.id.seek_bw, at);
		// The lamp's dim goes to 0 and its colour stays at 10000.
		app.until(() -> light("Ceiling 1").equals("0 10000"), 10000);
	}

	@Test
	public void modesApplyTheirPresetOrStoredValuesAndLongPressRenames() throws Exception {
		launch();
		open("Ceiling 1");
		// mode2 applies dim 8000 and colour 0 to the lamp and shows them.
		app.click(R.id.mode2);
		app.until(() -> light("Ceiling 1").equals("8000 0"), 10000);
		app.until(() -> app.texts().containsAll(Arrays.asList("80%", "纯黄")), 10000);
		// A knob change to 50% while mode2 is active sets dim 5000.
		release(R.id.seek_bw, drag(R.id.seek_bw, 180, 180));
		app.until(() -> light("Ceiling 1").equals("5000 0"), 10000);
		// a long press opens the rename dialog and nothing else
		View mode3 = view(R.id.mode3);
		touch(mode3, MotionEvent.ACTION_DOWN, 10, 10);
		// Held for 800 ms counts as a long press; the lamp must still read 5000 0, so the press
		// sent no light command.
		app.run(800);
		touch(mode3, MotionEvent.ACTION_UP, 10, 10);
		app.run(1500);
		AlertDialog rename = dialog();
		assertEquals("重命名并保存模式", shadowOf(rename).getTitle().toString());
		assertEquals("5000 0", light("Ceiling 1"));
		((EditText) shadowOf(rename).getView()).setText("阅读");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(100);
		assertEquals("阅读", ((TextView) mode3).getText().toString());
		// After the light is changed to 10000 0, a click on the renamed mode3 restores 5000 0, the
		// values it held when renamed.
		release(R.id.seek_bw, drag(R.id.seek_bw, 180, 90));
		app.until(() -> light("Ceiling 1").equals("10000 0"), 10000);
		app.click(R.id.mode3);
		app.until(() -> light("Ceiling 1").equals("5000 0"), 10000);
	}

	@Test
	public void toolbarSwitchesScreensAndTimerWaitsForTheTimerList() throws Exception {
		launch();
		openList();
		// The repeater's row opens its sub-lamps in the same list, where the ceiling sub-lamp is
		// then tapped.
		tapRow(R.id.led_list, "Repeater 1");
		tapRow(R.id.led_list, "Repeater Ceiling");
		app.until(() -> cur() instanceof CeilingLedActivity, 5000);
		assertEquals("Repeater Ceiling", title());
		assertFalse(view(R.id.btn_control).isEnabled());
		// The sub-lamp here is sub-device 1 of the repeater, not 0 as on the plain ceiling lamps.
		CeilingLedDeviceInfo info = CeilingLedDeviceInfo.getCeilingLedInfo(device("Repeater 1"), (byte) 1);
		// the lamp's timer list comes after its first state answer; until then Timer stays off
		app.until(() -> {
			boolean got = info.isbGetOrderTimeList();
			// Checked on every poll, so the Timer button must never be enabled before the list has
			// arrived.
			assertTrue(got || !view(R.id.btn_timer).isEnabled());
			return got && view(R.id.btn_timer).isEnabled();
		}, 20000);
		app.click(R.id.btn_timer);
		app.until(() -> cur() instanceof TimerListActivity, 5000);
		// On each toolbar screen its own button is disabled and the others are enabled.
		assertFalse(view(R.id.btn_timer).isEnabled());
		assertTrue(view(R.id.btn_control).isEnabled());
		app.click(R.id.btn_setup);
		app.until(() -> cur() instanceof SetupActivity, 5000);
		assertFalse(view(R.id.btn_setup).isEnabled());
		app.click(R.id.btn_control);
		app.until(() -> cur() instanceof CeilingLedActivity, 5000);
		assertFalse(view(R.id.btn_control).isEnabled());
	}

	@Test
	public void timerListSetsTheClocksAsksForSameTimersAndSwitchesTimers() throws Exception {
		timers("Ceiling 1", new Lamp.Timer(22, 0, 127, false), new Lamp.Timer(7, 30, 31, true));
		timers("Ceiling 2", new Lamp.Timer(12, 5, 5, true));
		launch();
		// Both lamps' clocks are set back to 2000, so the app setting them to the phone's date can
		// be seen.
		for (String n : new String[] { "Ceiling 1", "Ceiling 2" }) {
			synchronized (lamps.lamp(n)) {
				sub(n).clock.year = 2000;
			}
		}
		openMulti("Ceiling 1", "Ceiling 2");
		// Ceiling 1 was ticked first and is first in mutiLedControlList.
		assertTrue(Arrays.equals(lamps.lamp("Ceiling 1").mac, BaseActivity.mutiLedControlList.get(0).macId));
		app.click(R.id.btn_timer);
		app.until(() -> cur() instanceof TimerListActivity, 5000);
		// The clocks are set while the confirmation is still open, before it is accepted.
		assertEquals("所有灯具将设置相同的定时，是否继续？", shadowOf(dialog()).getMessage().toString());
		app.until(() -> clock("Ceiling 1").equals(phoneDate()) && clock("Ceiling 2").equals(phoneDate()), 10000);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Ceiling 1's timers go to Ceiling 2 as well, ordered by time, 07:30 before 22:00, and
		// Ceiling 2's own 12:05 timer is gone.
		List<String> first = Arrays.asList("07:30 on 31", "22:00 off 127");
		app.until(() -> timers("Ceiling 2").equals(first), 10000);
		app.run(300);
		assertEquals(Arrays.asList("开灯时间 07:30 / 工作日", "关灯时间 22:00 / 每天"), rows(R.id.timer_list));
		// switching a timer off sends the rest to every lamp; the list keeps it, switched off
		slip(row((ListView) view(R.id.timer_list), "关灯时间 22:00"), false);
		app.until(() -> timers("Ceiling 1").equals(Arrays.asList("07:30 on 31")) && timers("Ceiling 2").equals(Arrays.asList("07:30 on 31")), 10000);
		app.run(500);
		assertEquals(Arrays.asList("开灯时间 07:30 / 工作日", "关灯时间 22:00 / 每天"), rows(R.id.timer_list));
		// the stored timer, no longer on the lamp, is shown switched off
		CommonListViewAdapter list = (CommonListViewAdapter) ((ListView) view(R.id.timer_list)).getAdapter();
		// Row 0, 07:30, is still on the lamp; row 1, 22:00, is kept only in the app's stored list.
		assertTrue(list.getItem(0).slipStatus);
		assertFalse(list.getItem(1).slipStatus);
		// Switching it on again sends both timers back to both lamps.
		slip(row((ListView) view(R.id.timer_list), "关灯时间 22:00"), true);
		app.until(() -> timers("Ceiling 1").equals(first) && timers("Ceiling 2").equals(first), 10000);
	}

	@Test
	public void addingATimerSendsItAndTheFifthDisablesAdding() throws Exception {
		timers("Ceiling 1", new Lamp.Timer(6, 0, 127, true), new Lamp.Timer(8, 0, 31, false),
				new Lamp.Timer(19, 0, 96, true), new Lamp.Timer(23, 0, 0, false));
		launch();
		open("Ceiling 1");
		openTimers(4);
		assertTrue(view(R.id.add_btn).isEnabled());
		app.click(R.id.add_btn);
		app.until(() -> cur() instanceof AddTimerActivity, 5000);
		WheelView hours = (WheelView) view(R.id.hour_picker), mins = (WheelView) view(R.id.mins_picker);
		app.run(200);
		int h = hours.getCurrentItem(), m = mins.getCurrentItem();
		// Spins the short way round 24 hours: from hour 20, (12 - 20 + 24) % 24 = 16 is over 12,
		// so it spins -8 instead of +16.
		spin(R.id.hour_picker, (12 - h + 24) % 24 > 12 ? (12 - h + 24) % 24 - 24 : (12 - h + 24) % 24);
		// The same for minutes: from minute 50, (34 - 50 + 60) % 60 = 44 is over 30, so it spins
		// -16.
		spin(R.id.mins_picker, (34 - m + 60) % 60 > 30 ? (34 - m + 60) % 60 - 60 : (34 - m + 60) % 60);
		// A tap below the centre moves the on/off wheel on to its next item.
		tapBelow(R.id.onoff_picker);
		assertEquals(Arrays.asList("12", "34", "开灯"), Arrays.asList(wheel(R.id.hour_picker), wheel(R.id.mins_picker), wheel(R.id.onoff_picker)));
		app.click(R.id.repeat_layout);
		// Repeat item 4 opens a weekday list, in which items 1 and 3 are ticked; the saved timer
		// must carry repeat 5.
		shadowOf(dialog()).clickOnItem(4);
		app.run(50);
		AlertDialog week = dialog();
		week.getListView().performItemClick(null, 1, 1);
		week.getListView().performItemClick(null, 3, 3);
		week.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(50);
		assertEquals("周一,周三", ((TextView) view(R.id.repeat_type)).getText().toString());
		// 12:34 sorts third among 06:00, 08:00, 19:00 and 23:00, and with five timers the add
		// button is disabled.
		saveTimer(5);
		assertTrue(timers("Ceiling 1").contains("12:34 on 5"));
		assertEquals(5, timers("Ceiling 1").size());
		assertEquals("开灯时间 12:34 / 周一,周三", rows(R.id.timer_list).get(2));
		assertFalse(view(R.id.add_btn).isEnabled());
	}

	@Test
	public void editingATimerReplacesIt() throws Exception {
		timers("Ceiling 1", new Lamp.Timer(7, 30, 127, true));
		launch();
		open("Ceiling 1");
		openTimers(1);
		tapRow(R.id.timer_list, "开灯时间 07:30");
		app.until(() -> cur() instanceof AddTimerActivity, 5000);
		app.run(200);
		assertEquals(Arrays.asList("7", "30", "开灯", "每天"), Arrays.asList(wheel(R.id.hour_picker), wheel(R.id.mins_picker),
				wheel(R.id.onoff_picker), ((TextView) view(R.id.repeat_type)).getText().toString()));
		// One row forward turns hour 7 into 8, and repeat item 2 must give repeat 31.
		spin(R.id.hour_picker, 1);
		app.click(R.id.repeat_layout);
		shadowOf(dialog()).clickOnItem(2);
		app.run(50);
		saveTimer(1);
		// The timer is replaced, not added: the lamp still holds exactly one.
		assertEquals(Arrays.asList("08:30 on 31"), timers("Ceiling 1"));
		assertEquals(Arrays.asList("开灯时间 08:30 / 工作日"), rows(R.id.timer_list));
	}

	@Test
	public void deletingTimersRemovesOnlyTheTickedOnes() throws Exception {
		timers("Ceiling 1", new Lamp.Timer(0, 0, 127, false), new Lamp.Timer(7, 30, 31, true), new Lamp.Timer(22, 0, 127, false));
		launch();
		open("Ceiling 1");
		openTimers(3);
		headerRight();
		onList(DeleteTimerActivity.class, R.id.list, 3);
		// Delete stays disabled until a row is ticked.
		assertFalse(view(R.id.delete).isEnabled());
		tapRow(R.id.list, "关灯时间 22:00");
		assertTrue(view(R.id.delete).isEnabled());
		app.click(R.id.delete);
		onList(TimerListActivity.class, R.id.timer_list, 2);
		// Only the ticked 22:00 timer is gone, and the others keep their order.
		assertEquals(Arrays.asList("00:00 off 127", "07:30 on 31"), timers("Ceiling 1"));
		assertEquals(Arrays.asList("关灯时间 00:00 / 每天", "开灯时间 07:30 / 工作日"), rows(R.id.timer_list));
		// all_select ticks every row
		headerRight();
		onList(DeleteTimerActivity.class, R.id.list, 2);
		app.click(R.id.all_select);
		app.click(R.id.delete);
		onList(TimerListActivity.class, R.id.timer_list, 0);
		assertTrue(timers("Ceiling 1").isEmpty());
		// With no timers left, the header's right button, which opened the delete screen, is
		// disabled.
		assertFalse(((PageHeaderView) view(R.id.page_header)).getRightButton().isEnabled());
	}

	@Test
	public void deletingBeforeTheLampsTimersAreBackKeepsTheLampsOtherTimers() throws Exception {
		timers("Ceiling 1", new Lamp.Timer(7, 30, 31, true), new Lamp.Timer(22, 0, 127, false));
		launch();
		open("Ceiling 1");
		openTimers(2);
		headerRight();
		onList(DeleteTimerActivity.class, R.id.list, 2);
		// the phone's Wi-Fi drops and comes back: the lamp is found again, then silent before its timers are read
		Lamp lamp = lamps.lamp("Ceiling 1");
		connectivity(NetworkInfo.State.DISCONNECTED);
		app.run(300);
		connectivity(NetworkInfo.State.CONNECTED);
		app.until(() -> device("Ceiling 1") != null, 10000);
		// The lamp goes silent after it is found but before its timers arrive, so the delete runs
		// while the app does not yet have them.
		lamp.silent = true;
		tapRow(R.id.list, "关灯时间 22:00");
		app.click(R.id.delete);
		lamp.silent = false;
		app.until(() -> known("Ceiling 1"), 20000);
		app.run(500);
		// Once the lamp answers again, both of its timers are expected to still be on it.
		assertEquals(Arrays.asList("07:30 on 31", "22:00 off 127"), timers("Ceiling 1"));
	}

	/**
	 * Sends the system's connectivity broadcast for a Wi-Fi network in the given state, so the app
	 * sees the phone's Wi-Fi drop or come back.
	 */
	private static void connectivity(NetworkInfo.State state) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	@Test
	public void timerTablesUpdateLongIdsAndCopyToLampsWithoutATable() {
		byte[] mac = lamps.lamp("Ceiling 1").mac, other = { 1, 2, 3, 4, 5, 6 };
		// System.currentTimeMillis() does not fit in an int, so the update has to match the row by
		// its id as a long.
		long id = System.currentTimeMillis();
		CeilingLedTimerListDatabase.insertTimerToDataBase(mac, (byte) 0, -1, id, 1, 31, 1, 1);
		CeilingLedDeviceInfo.OrderTimeInfo t = new CeilingLedDeviceInfo.OrderTimeInfo();
		t.timeMillis = id;
		t.repeatType = 127;
		assertTrue(CeilingLedTimerListDatabase.updateTimerInDataBase(mac, (byte) 0, t, 1));
		assertTrue(CeilingLedTimerListDatabase.updateTheSameTimerInDataBase(mac, (byte) 0, Arrays.asList(new BaseActivity.LedMark(other, (byte) 0))));
		CeilingLedDeviceInfo.OrderTimeInfo copy = CeilingLedTimerListDatabase.getOrderTimeListFromDatabase(other, (byte) 0).get(0);
		// The copy for the other mac keeps the id and has onoff 0 and the updated repeat 127.
		assertEquals(Arrays.asList(id, 0L, 127L), Arrays.asList(copy.timeMillis, (long) copy.onoff, (long) copy.repeatType));
	}
}
