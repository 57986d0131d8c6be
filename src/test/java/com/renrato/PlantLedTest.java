/*
 * Runs the plant lamp screens under Robolectric against lamps served by LampStandIn, driving the
 * UI through AppDriver and checking both the drawn views and the Lamp objects the app talks to.
 * Each test starts fresh lamps in start(), may preset the lamp's state, then calls openPlant(),
 * which walks from launch to the plant screen and waits until its data has arrived. Checks that
 * depend on the app's replies poll with until() rather than asserting at once, because answers
 * come back asynchronously. Helpers reach private fields by reflection to read the switch state
 * and chart data, and fake touch events to move switches and seek bars.
 */
package com.renrato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.plantled.CustomActivity;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.renrato.plantled.ModeActivity;
import com.renrato.plantled.PlantLedActivity;
import com.renrato.plantled.TempAjustActivity;
import com.renrato.util.SlipButton;
import com.zaldetor.R;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Lamp;
import standin.LampStandIn;

/** The plant lamp screens, run from the app's start against the stand-in lamp "Plant 1" (3 channels). */
@RunWith(RobolectricTestRunner.class)
public class PlantLedTest {
	/**
	 * Fresh lamp set per test; closed in stop() so the next test does not see its state.
	 */
	private LampStandIn lamps;
	private Lamp lamp;
	/**
	 * Sub-lamp 0 of "Plant 1"; its fields are what the app's commands change, and presetting them
	 * before openPlant() decides what the screen first reads.
	 */
	private Lamp.PlantSub plant;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		lamps = LampStandIn.startDefault();
		lamp = lamps.lamp("Plant 1");
		plant = lamp.plant(0);
	}

	@After
	public void stop() {
		lamps.close();
	}

	/** The app from its start: main screen, all lamps, the row "Plant 1". */
	private void openPlant() throws Exception {
		app.launch();
		// discovery fetches every plant lamp's programs, and their answers refresh an open plant screen: let them come
		app.until(() -> {
			// Repeater 1's sub-lamp 2 having its light data marks the end of discovery's program
			// fetches, so no late answer refreshes the plant screen after it opens.
			plantledDeviceInfo sub = plantledDeviceInfo.getPlantledInfo(lamps.lamp("Repeater 1").mac, (byte) 2);
			return sub != null && sub.isbGetLightData();
		}, 20000);
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		openRow();
	}

	/** From the lamp list: the row "Plant 1", then waits until the screen has the lamp's data and its dialog is gone. */
	private void openRow() {
		// Rows are matched by their title text, so the list must have been laid out with "Plant 1"
		// visible before the loop below scans getChildAt.
		app.until(() -> app.current() instanceof LedListActivity && app.texts().contains("Plant 1"), 20000);
		ExpandableListView list = (ExpandableListView) app.current().findViewById(R.id.led_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.titleText);
			if (title != null && title.getText().toString().equals("Plant 1")) {
				final int row = i;
				// Clicked on the UI thread with the row's view, position and id 0, as a finger tap
				// would deliver it.
				app.current().runOnUiThread(() -> list.performItemClick(list.getChildAt(row), row, 0));
				break;
			}
		}
		app.until(() -> app.current() instanceof PlantLedActivity, 5000);
		// Having the adjust data and no dialog left up is the point where the screen shows the
		// lamp's real values; asserting earlier would read defaults.
		app.until(() -> info() != null && info().isbGetAdjustData() && !dialogShowing(), 20000);
	}

	private void openScreen(int button, Class<?> screen) {
		app.click(button);
		app.until(() -> screen.isInstance(app.current()), 5000);
		// The extra 300 ms lets the new screen finish drawing its lists and chart before callers
		// read them.
		app.run(300);
	}

	private plantledDeviceInfo info() {
		// Sub index 0 matches plant = lamp.plant(0), so this is the app's own copy of the same
		// sub-lamp.
		return plantledDeviceInfo.getPlantledInfo(lamp.mac, (byte) 0);
	}

	private static boolean dialogShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private <T extends View> T view(int id) {
		// Always searches the current activity, so ids resolve against whichever screen is in
		// front at the time of the call.
		return app.current().findViewById(id);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private String text(int id) {
		return text(view(id));
	}

	private void until(BooleanSupplier condition) {
		app.until(condition, 15000);
	}

	/** The switch's state as it draws it. */
	private boolean checked(int id) throws Exception {
		// Read by reflection because the switch keeps the position it draws in this private field.
		Field f = SlipButton.class.getDeclaredField("nowStatus");
		f.setAccessible(true);
		return f.getBoolean(view(id));
	}

	/** A finger slides the switch to its other end. */
	private void toggle(int id) throws Exception {
		boolean on = !checked(id);
		long t = SystemClock.uptimeMillis();
		// Turning on slides from x 10 to x 80, turning off from 80 to 10; both touches share the
		// down time t so they form one gesture.
		view(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, on ? 10 : 80, 20, 0));
		view(id).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, on ? 80 : 10, 20, 0));
		app.run(100);
	}

	/** A finger taps the seek bar at this fraction of its track. */
	private static void tap(View bar, double fraction) {
		// x is measured inside the padding, e.g. width 200 with 10 px padding on each side and
		// fraction 0.4 gives 10 + 0.4 × 180 = 82.
		float x = (float) (bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	/** Picks a time in the time picker that this button opens. */
	private void pickTime(View button, int hour, int minute) {
		button.performClick();
		app.run(100);
		// The picker is taken as the most recent dialog, so the click above must be what opened
		// it.
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(100);
	}

	/** The series of the chart drawn in the container with this id (which must give the chart room). */
	private XYMultipleSeriesDataset chart(int id) throws Exception {
		View v = ((LinearLayout) view(id)).getChildAt(0);
		// A container that gave the chart too little height would leave it unusable, so this
		// guards every chart read.
		assertTrue(v.getHeight() > 150);
		Field f = v.getClass().getDeclaredField("dataset");
		f.setAccessible(true);
		return (XYMultipleSeriesDataset) f.get(v);
	}

	/** Row i of a list screen. */
	private View row(int listId, int i) {
		ListView l = view(listId);
		// ListView children are only the rows on screen, so the index is shifted by the first
		// visible position; a row scrolled out of view gives null.
		return l.getChildAt(i - l.getFirstVisiblePosition());
	}

	/** The stand-in's custom program of one channel, e.g. "07:30=50% 19:30=0%". */
	private String program(int channel) {
		StringBuilder b = new StringBuilder();
		// Each Point prints itself as time=percent; channel 0 is A, 1 is B, 2 is C.
		for (Lamp.Point p : plant.customProgram.get(channel)) b.append(b.length() > 0 ? " " : "").append(p);
		return b.toString();
	}

	/** The phone's clock as the app reads it, in seconds of the day. */
	private static int phoneSeconds() {
		Time t = new Time();
		t.setToNow();
		// Compared with the lamp's clock in seconds of the day, e.g. 13:47:05 gives 49625.
		return t.hour * 3600 + t.minute * 60 + t.second;
	}

	@Test
	public void openingShowsTheLampsStateAfterTheWaitingDialog() throws Exception {
		plant.clock.hour = 10; plant.clock.minute = 20; plant.clock.second = 30;
		plant.fan = 1;
		plant.brightState = 1;
		plant.on = false;
		plant.customEnabled = true;
		plant.cloudy.enabled = true;
		// The lamp state above is set before launch so the very first data read carries it.
		openPlant();
		// the waiting dialog was up until the lamp's data came
		assertEquals("获取灯具信息", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// Only hours and minutes are checked since the lamp's seconds may have moved on by the
		// time the screen reads.
		assertTrue(text(R.id.textCurTime), text(R.id.textCurTime).startsWith("10:20:"));
		// The Fahrenheit value follows from Celsius, 25.5 × 1.8 + 32 = 77.9.
		assertEquals("25.50℃（77.90℉）", text(R.id.textCurTemp));
		assertEquals("开启", text(R.id.text_fan_status));
		assertEquals("降低亮度", text(R.id.text_bright_status));
		assertFalse(checked(R.id.btnOnOffLed));
		assertTrue(((RadioButton) view(R.id.radio_custom)).isChecked());
		assertEquals(3, chart(R.id.chart).getSeriesCount());
		// With the custom program on, the chart's first x is 7.5, its first point 07:30 written as
		// hours.
		assertEquals(7.5, chart(R.id.chart).getSeriesAt(0).getX(0), 0.001);
		assertTrue(checked(R.id.open_cloudy_style));
		assertFalse(checked(R.id.open_light_style));
		// Neither window was set above, so these are the times LampStandIn starts with.
		assertEquals(Arrays.asList("14:00", "15:00", "12:00", "13:00"), Arrays.asList(text(R.id.start_time), text(R.id.end_time),
				text(R.id.start_time2), text(R.id.end_time2)));
	}

	@Test
	public void onOffSwitchSwitchesTheLamp() throws Exception {
		openPlant();
		assertTrue(checked(R.id.btnOnOffLed));
		toggle(R.id.btnOnOffLed);
		// Both sides must agree: the lamp got the command and the app's info shows the new state.
		until(() -> !plant.on && info().getOnoff() == 0);
		// The switch redraws from the reply, so it is read only after a short run.
		app.run(300);
		assertFalse(checked(R.id.btnOnOffLed));
		toggle(R.id.btnOnOffLed);
		until(() -> plant.on && info().getOnoff() == 1);
		app.run(300);
		assertTrue(checked(R.id.btnOnOffLed));
	}

	@Test
	public void customChoiceShowsItsProgramAndSetsTheMode() throws Exception {
		openPlant();
		// The default program's chart starts at 6.0; the radio switch must swap the chart at once,
		// before the lamp answers.
		assertEquals(6.0, chart(R.id.chart).getSeriesAt(0).getX(0), 0.001);
		app.click(R.id.radio_custom);
		assertEquals(7.5, chart(R.id.chart).getSeriesAt(0).getX(0), 0.001);
		until(() -> plant.customEnabled && plant.mode == 1 && info().isCustomModeEnable());
		app.click(R.id.radio_default);
		assertEquals(6.0, chart(R.id.chart).getSeriesAt(0).getX(0), 0.001);
		until(() -> !plant.customEnabled && plant.mode == 0);
	}

	@Test
	public void chartWithFewerCurrentValuesThanChannels() throws Exception {
		openPlant();
		// The number of series follows the length of the current brightness array, not the channel
		// count: two values give two series, null gives none.
		info().setCurPwmBright(new byte[2]);
		app.click(R.id.radio_custom);
		assertEquals(2, chart(R.id.chart).getSeriesCount());
		info().setCurPwmBright(null);
		app.click(R.id.radio_default);
		assertEquals(0, chart(R.id.chart).getSeriesCount());
	}

	@Test
	public void cloudyAndLightSwitchesAndTimes() throws Exception {
		openPlant();
		toggle(R.id.open_cloudy_style);
		until(() -> plant.cloudy.enabled && info().isCloudyModeEnable());
		toggle(R.id.open_light_style);
		// Turning lightning on must leave cloudy on; the modes are independent.
		until(() -> plant.light.enabled && plant.cloudy.enabled && info().isLightModeEnable());
		pickTime(view(R.id.start_time), 6, 30);
		until(() -> plant.cloudy.startHour == 6 && plant.cloudy.startMinute == 30);
		pickTime(view(R.id.end_time2), 21, 5);
		until(() -> plant.light.endHour == 21 && plant.light.endMinute == 5);
		app.run(500);
		// Picking times must not switch either mode off, and each pick changes only its own time.
		assertTrue(plant.cloudy.enabled && plant.light.enabled);
		assertEquals(Arrays.asList("06:30", "15:00", "12:00", "21:05"), Arrays.asList(text(R.id.start_time), text(R.id.end_time),
				text(R.id.start_time2), text(R.id.end_time2)));
		assertTrue(checked(R.id.open_cloudy_style));
		assertTrue(checked(R.id.open_light_style));
	}

	@Test
	public void calibrateSetsTheLampsClockToThePhonesTime() throws Exception {
		plant.clock.hour = 1; plant.clock.minute = 2; plant.clock.second = 3;
		// the phone's clock: 13:47
		assertTrue(SystemClock.setCurrentTimeMillis((13 * 60 + 47) * 60000L));
		openPlant();
		assertTrue(text(R.id.textCurTime), text(R.id.textCurTime).startsWith("01:02:"));
		app.click(R.id.cal_time);
		until(() -> plant.clock.hour != 1 || plant.clock.minute != 2);
		assertEquals(13, plant.clock.hour);
		// Allows up to 5 seconds of drift between sending the time and reading the phone's clock.
		assertTrue(Math.abs(plant.clock.hour * 3600 + plant.clock.minute * 60 + plant.clock.second - phoneSeconds()) < 5);
		app.run(300);
		LocalTime shown = LocalTime.parse(text(R.id.textCurTime));
		assertTrue(shown.toString(), Math.abs(shown.toSecondOfDay() - phoneSeconds()) < 5);
	}

	@Test
	public void customProgramEditing() throws Exception {
		openPlant();
		openScreen(R.id.edit_custom, CustomActivity.class);
		assertEquals(3, chart(R.id.chart).getSeriesCount());
		List<String> texts = app.texts();
		// Channel labels are found by position: the three texts starting at "A " must be A, B and
		// C in order.
		assertEquals(Arrays.asList("A ", "B ", "C "), texts.subList(texts.indexOf("A "), texts.indexOf("A ") + 3));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("07:30", "19:30", "  50%", "    0%")));
		RadioGroup channels = view(R.id.radio_multi_led);
		// a point added to channel B: 00:00 at 0 %
		channels.getChildAt(1).performClick();
		app.click(R.id.add);
		// A new point is 00:00 at 0%, and adding it to B comes first to show that edits stay in
		// the chosen channel.
		until(() -> program(1).equals("00:00=0% 07:30=50% 19:30=0%"));
		// channel A: add a point, change its time and its brightness, delete it
		channels.getChildAt(0).performClick();
		app.click(R.id.add);
		until(() -> program(0).equals("00:00=0% 07:30=50% 19:30=0%"));
		app.run(300);
		assertEquals("00:00", text(row(R.id.time_point_list, 0).findViewById(R.id.btnTime)));
		pickTime(row(R.id.time_point_list, 0).findViewById(R.id.btnTime), 9, 15);
		// The point list stays sorted by time, so 00:00 moved to 09:15 falls after 07:30 and
		// becomes row 1.
		until(() -> program(0).equals("07:30=50% 09:15=0% 19:30=0%"));
		app.run(300);
		assertEquals("09:15", text(row(R.id.time_point_list, 1).findViewById(R.id.btnTime)));
		tap(row(R.id.time_point_list, 1).findViewById(R.id.seekBarBright), 0.8);
		// Tapping the bar at 0.8 of its track gives 80%.
		until(() -> program(0).equals("07:30=50% 09:15=80% 19:30=0%"));
		app.run(300);
		assertEquals("  80%", text(row(R.id.time_point_list, 1).findViewById(R.id.textBright)));
		assertEquals(80, chart(R.id.chart).getSeriesAt(0).getY(1), 0.001);
		row(R.id.time_point_list, 1).findViewById(R.id.btnDelete).performClick();
		until(() -> program(0).equals("07:30=50% 19:30=0%"));
		app.run(300);
		assertEquals(2, ((ListView) view(R.id.time_point_list)).getCount());
		// Channel B still holds its three points: edits to A did not touch it.
		assertEquals(3, plant.customProgram.get(1).size());
		// 16 points a channel at most
		for (int i = 2; i < 16; i++) app.click(R.id.add);
		until(() -> plant.customProgram.get(0).size() == 16);
		app.click(R.id.add);
		assertEquals("每个通道最多16个时间点", shadowOf(alert()).getMessage().toString());
		app.run(1000);
		// The refused add must change neither the lamp's program nor the list.
		assertEquals(16, plant.customProgram.get(0).size());
		assertEquals(16, ((ListView) view(R.id.time_point_list)).getCount());
	}

	@Test
	public void cloudyAndLightSettings() throws Exception {
		openPlant();
		openScreen(R.id.edit_cloudy_style, ModeActivity.class);
		// The cloudy screen starts with frequency 2 and all channels at 30%.
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("多云模式", "多云频率", "2", "A. ", "B. ", "C. ", "  30%")));
		tap(view(R.id.seekBarFreq), 0.4);
		// A tap at 0.4 of the frequency bar must arrive as 102; the channel percentages must stay
		// as they were.
		until(() -> plant.cloudy.frequency == 102);
		app.run(300);
		assertEquals("102", text(R.id.textFreq));
		assertArrayEquals(new int[] {30, 30, 30}, plant.cloudy.percent);
		app.click(R.id.left_btn);
		app.until(() -> app.current() instanceof PlantLedActivity, 5000);
		openScreen(R.id.edit_light_style, ModeActivity.class);
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("闪电模式", "闪电频率", "3", "100%")));
		tap(row(R.id.pwm_list, 1).findViewById(R.id.seekBarBright), 0.25);
		// Only row 1 (channel B) changes; the lightning frequency and the cloudy frequency set
		// earlier must survive.
		until(() -> plant.light.percent[1] == 25);
		app.run(500);
		assertEquals("  25%", text(row(R.id.pwm_list, 1).findViewById(R.id.textBright)));
		assertArrayEquals(new int[] {100, 25, 100}, plant.light.percent);
		assertEquals(3, plant.light.frequency);
		assertEquals(102, plant.cloudy.frequency);
	}

	@Test
	public void modeScreenOpenedBeforeTheLampsDataSendsNothing() throws Exception {
		openPlant();
		// While silent, the lamp gives no replies, so the mode screen has no data to fill its
		// list.
		lamp.silent = true;
		// the sub-lamp is unknown while the screen opens, known again before its mode reply comes
		List<SubDeviceInfo> subs = LedApplication.getDeviceInfo(lamp.mac).getSubDeviceList();
		// The sub-lamp is removed from the app's list just while the screen opens, then put back
		// before any reply.
		SubDeviceInfo sub = subs.remove(0);
		openScreen(R.id.edit_cloudy_style, ModeActivity.class);
		subs.add(sub);
		tap(view(R.id.seekBarFreq), 0.4);
		app.run(300);
		// The frequency tap made while the list was empty must not have been sent; the frequency
		// stays 2 below.
		assertEquals(0, ((ListView) view(R.id.pwm_list)).getCount());
		lamp.silent = false;
		until(() -> ((ListView) view(R.id.pwm_list)).getCount() == 3);
		assertEquals(2, plant.cloudy.frequency);
	}

	/** Fills in the four thresholds and submits them; returns the alert's message, if one came. */
	private String submitTemps(String fanOn, String fanOff, String dimOn, String dimOff) {
		((EditText) view(R.id.fan_ajust_open)).setText(fanOn);
		((EditText) view(R.id.fan_ajust_close)).setText(fanOff);
		((EditText) view(R.id.bright_ajust_open)).setText(dimOn);
		((EditText) view(R.id.bright_ajust_close)).setText(dimOff);
		// Remembered so a validation alert is told apart from one left over from an earlier call.
		AlertDialog before = alert();
		app.click(R.id.submit);
		AlertDialog d = alert();
		// No new alert, or only a progress dialog while sending, means the values passed
		// validation, shown as "".
		if (d == before || d instanceof ProgressDialog) return "";
		// The alert is dismissed so the next submit starts with no dialog open.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void temperatureThresholds() throws Exception {
		openPlant();
		openScreen(R.id.ajustTemp, TempAjustActivity.class);
		// The four fields come from the lamp: fan on/off 40/35, dimming on/off 50/45.
		assertEquals(Arrays.asList("40", "35", "50", "45"), Arrays.asList(text(R.id.fan_ajust_open), text(R.id.fan_ajust_close),
				text(R.id.bright_ajust_open), text(R.id.bright_ajust_close)));
		// Each rejected case breaks one rule: fan on above 55, fan off below 30, dimming on below
		// 56 or above 85, an on value below its off value, an empty field, and "7O" with a letter
		// O.
		assertEquals("风扇温度范围为30～55℃", submitTemps("56", "35", "70", "60"));
		assertEquals("风扇温度范围为30～55℃", submitTemps("40", "29", "70", "60"));
		assertEquals("调光温度范围为56～85℃", submitTemps("40", "35", "50", "45"));
		assertEquals("调光温度范围为56～85℃", submitTemps("40", "35", "86", "60"));
		assertEquals("风扇开启温度不能低于关闭温度", submitTemps("35", "40", "70", "60"));
		assertEquals("调光开启温度不能低于关闭温度", submitTemps("40", "35", "60", "70"));
		assertEquals("风扇温度范围为30～55℃", submitTemps("", "35", "70", "60"));
		assertEquals("调光温度范围为56～85℃", submitTemps("40", "35", "7O", "60"));
		app.run(1000);
		// None of the rejected values reached the lamp.
		assertEquals(40, plant.fanOn);
		assertEquals("", submitTemps("45", "40", "70", "60"));
		until(() -> plant.fanOn == 45 && plant.fanOff == 40 && plant.dimOn == 70 && plant.dimOff == 60 && !dialogShowing());
		// A successful submit keeps the user on this screen with the saved values shown.
		assertTrue(app.current() instanceof TempAjustActivity);
		assertEquals("70", text(R.id.bright_ajust_open));
		// reflash shows the lamp's values again
		((EditText) view(R.id.fan_ajust_open)).setText("50");
		app.click(R.id.reflash);
		// Reflash overwrites the typed 50 with the lamp's saved 45.
		assertEquals("45", text(R.id.fan_ajust_open));
	}

	/** The header's right button opens the setup menu; this picks one of its five items. */
	private void menu(int item) {
		app.click(R.id.right_btn);
		// Items are: 0 name, 1 hotspot, 2 add to router, 3 restart, 4 factory reset.
		assertEquals(5, alert().getListView().getAdapter().getCount());
		shadowOf(alert()).clickOnItem(item);
	}

	private void confirm(String title) {
		// The title is checked first so the wrong item's dialog is not confirmed.
		assertEquals(title, shadowOf(alert()).getTitle().toString());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void setupMenu() throws Exception {
		openPlant();
		// edit_name: the remark, shown in the header and in the restart message
		menu(0);
		((EditText) shadowOf(alert()).getView()).setText("窗台植物灯");
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(100);
		// The remark is stored by lamp MAC and sub index 0, the same key the header and the
		// restart message read.
		assertEquals("窗台植物灯", SubDeviceInfo.getRemarkNameFromDataBase(lamp.mac, (byte) 0));
		// wifi_ap, and back
		menu(1);
		app.until(() -> app.current() instanceof LedWifiApActivity, 5000);
		assertTrue(app.texts().contains("灯具热点"));
		app.click(R.id.left_btn);
		app.until(() -> app.current() instanceof PlantLedActivity && !dialogShowing(), 10000);
		// Back on the plant screen, the header shows the new remark.
		assertTrue(app.texts().contains("窗台植物灯"));
		// restart: confirmed, sent, back to the list
		menu(3);
		confirm("是否现在重启设备？");
		until(() -> lamp.restarts == 1 && app.current() instanceof LedListActivity);
		assertEquals("窗台植物灯正在重启", ShadowToast.getTextOfLatestToast());
		// reset: confirmed and sent
		openRow();
		menu(4);
		confirm("确定要恢复出厂设置吗？");
		until(() -> lamp.resets == 1 && app.current() instanceof LedListActivity);
		// add_to_router starts the router list (its layout comes from another topic)
		openRow();
		menu(2);
		// The router list is checked only by the intent it starts, without laying it out.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RouterListActivity.class.getName(), next.getComponent().getClassName());
	}
}
