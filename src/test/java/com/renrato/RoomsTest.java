/*
 * These tests drive the app's room screens under Robolectric through an AppDriver: the main grid
 * of room tiles, the add and edit form, delete mode, opening a room and the exit prompt. Each test
 * starts from a freshly launched main screen and an empty LedApplication.DeviceInfoList. The
 * helpers read the grid as "name:drawable entry" strings, tap tiles, fill in the form and register
 * lamps with lamp(), so that a room's picture can follow its lamps' on/off state. After clicking
 * or tapping, the helpers call app.run(50) before the test reads the screen.
 */
package com.renrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Renrato.AddRoomActivity;
import com.renrato.Renrato.RoomActivity;
import com.renrato.Renrato.ZaldeTorRoomInfoDatabase;
import com.renrato.util.IconTextItem;
import com.zaldetor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rooms screens: main grid, add, edit, delete, open a room, exit. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
	/**
	 * A new driver is made for each test in start(), so no activity carries over between tests.
	 */
	private AppDriver app;

	@Before
	public void start() throws Exception {
		// DeviceInfoList is static and outlives a single test, so it is emptied before launch; the
		// grid built at launch then sees no lamps.
		LedApplication.DeviceInfoList.clear();
		app = new AppDriver();
		app.launch();
	}

	@After
	public void stop() throws Exception {
		LedApplication.DeviceInfoList.clear();
		// tileOpensRoomWithItsPanel switches Wi-Fi off, and this restores it so that the next test
		// does not start offline.
		AppDriver.wifi(true);
	}

	private GridView grid() {
		return (GridView) app.current().findViewById(R.id.room_list);
	}

	/** Each tile as "name:picture", the add tile as "+". */
	private List<String> tiles() {
		app.run(50);
		GridView grid = grid();
		List<String> out = new ArrayList<String>();
		// Only the grid's current child views are read, so the list covers just the tiles that are
		// laid out.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if (tile.findViewById(R.id.add_room).getVisibility() == View.VISIBLE) {
				out.add("+");
			} else {
				ImageView image = (ImageView) tile.findViewById(R.id.room_image);
				// The picture is identified by the resource it was created from, turned into its
				// entry name such as room_child_d, so a test checks which drawable was chosen
				// rather than any pixels.
				int res = shadowOf(image.getDrawable()).getCreatedFromResId();
				out.add(((TextView) tile.findViewById(R.id.room_name)).getText() + ":"
						+ app.current().getResources().getResourceEntryName(res));
			}
		}
		return out;
	}

	private void tap(int position) {
		GridView grid = grid();
		// The clicked view, its position and the id passed in are all derived from the same index.
		grid.performItemClick(grid.getChildAt(position), position, position);
		app.run(50);
	}

	private void addTile() {
		app.run(50);
		GridView grid = grid();
		// The add tile is taken to be the last child, which matches tiles() always listing "+" at
		// the end.
		grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.add_room).performClick();
		app.run(50);
	}

	private void back() {
		// Only a key-down event is sent; the tests rely on that alone to step back out of a mode
		// or to raise the exit prompt.
		app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.run(50);
	}

	/**
	 * The tests click room_name_layout before calling this, which brings up the editable name
	 * field.
	 */
	private void type(String name) {
		((EditText) app.current().findViewById(R.id.edit_room_name)).setText(name);
	}

	private void chooseType(int which) {
		app.click(R.id.room_type_layout);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(which);
		app.run(50);
	}

	/**
	 * This throws if the current activity has no view with that id.
	 */
	private boolean shown(int id) {
		return app.current().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Builds a lamp whose MAC is 1,2,3,4,5 followed by the given last byte, with one sub-device
	 * for each on/off value given. It then appends the lamp to the shared device list the app
	 * reads, and returns it so that its macId can be passed to addLedToRoom.
	 */
	private static DeviceInfo lamp(int type, int mac, int... subOnOff) {
		DeviceInfo device = new DeviceInfo();
		device.deviceType = (byte) type;
		device.macId = new byte[] {1, 2, 3, 4, 5, (byte) mac};
		device.subDeviceNum = (byte) subOnOff.length;
		for (int i = 0; i < subOnOff.length; i++) {
			CeilingLedDeviceInfo sub = new CeilingLedDeviceInfo();
			sub.subDeviceId = (byte) (type == 0 ? i + 1 : i);
			sub.subDeviceType = 3;
			sub.setOnoff((byte) subOnOff[i]);
			device.getSubDeviceList().add(sub);
		}
		LedApplication.DeviceInfoList.add(device);
		return device;
	}

	@Test
	public void gridShowsEveryRoomWithTypeAndStatePicture() {
		// The seeded rooms appear in id order: child room 1, master room 2, guest room 3. With no
		// lamps, each shows its _d picture.
		assertEquals(Arrays.asList("儿童房:room_child_d", "主卧:room_master_d", "客房:room_guest_d", "+"), tiles());

		// child room: a lamp that is off, then one that is on; master: a lamp that is off;
		// guest: sub-lamp 1 (on) of a repeater whose sub-lamp 2 is off
		ZaldeTorRoomInfoDatabase.addLedToRoom(1, lamp(3, 0x10, 0).macId, (byte) 0);
		// Child room 1 now holds one lamp that is off and one that is on.
		ZaldeTorRoomInfoDatabase.addLedToRoom(1, lamp(3, 0x11, 1).macId, (byte) 0);
		ZaldeTorRoomInfoDatabase.addLedToRoom(2, lamp(3, 0x13, 0).macId, (byte) 0);
		ZaldeTorRoomInfoDatabase.addLedToRoom(3, lamp(0, 0x14, 1, 0).macId, (byte) 1);
		((LedMainActivity) app.current()).updateList();
		// The expected pictures: a room with any lamp on shows _n (child, and guest through its on
		// sub-lamp), and a room whose only lamp is off shows _off (master).
		assertEquals(Arrays.asList("儿童房:room_child_n", "主卧:room_master_off", "客房:room_guest_n", "+"), tiles());
	}

	@Test
	public void addTileAddsRoomOfChosenTypeAndName() {
		addTile();
		assertTrue(app.current() instanceof AddRoomActivity);
		assertNull(app.current().getIntent().getExtras());
		// Before anything is typed, the form already shows the name 主卧2.
		assertTrue(app.texts().toString(), app.texts().contains("主卧2"));

		app.click(R.id.room_type_layout);
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		List<Object> types = new ArrayList<Object>();
		for (int i = 0; i < items.getCount(); i++) types.add(items.getItemAtPosition(i));
		assertEquals(Arrays.asList("主卧", "儿童房", "客房", "其他"), types);
		// The listing dialog is closed here so that chooseType opens a fresh one and acts on it.
		ShadowAlertDialog.getLatestDialog().dismiss();
		chooseType(3);

		app.click(R.id.room_name_layout);
		// Clicking the name row hides the plain name text and shows the editable field in its
		// place.
		assertTrue(shown(R.id.edit_room_name));
		assertFalse(shown(R.id.room_name));
		type("书房");
		app.click(R.id.ok_btn);
		assertTrue(app.current() instanceof LedMainActivity);
		// The new room is added after the seeded rooms and before the add tile, with the picture
		// for type 其他.
		assertEquals(Arrays.asList("儿童房:room_child_d", "主卧:room_master_d", "客房:room_guest_d", "书房:room_other_d", "+"),
				tiles());
	}

	@Test
	public void wrongOrTakenNameIsRefusedAndNothingStored() {
		addTile();
		app.click(R.id.room_name_layout);
		type("");
		app.click(R.id.ok_btn);
		assertEquals("房间名不能为空", ShadowToast.getTextOfLatestToast());
		// This name is 33 characters long, one more than the limit given in the expected toast.
		type("123456789012345678901234567890123");
		app.click(R.id.ok_btn);
		assertEquals("房间名不能超过32个字符", ShadowToast.getTextOfLatestToast());
		assertTrue(app.current() instanceof AddRoomActivity);
		// getRoomCount(-1, -1) counts every room; it stays at the three seeded rooms after both
		// refusals.
		assertEquals(3, ZaldeTorRoomInfoDatabase.getRoomCount(-1, -1));

		type("客房");
		app.click(R.id.ok_btn);
		assertEquals("房间名已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ZaldeTorRoomInfoDatabase.getRoomCount(-1, -1));

		// a part of a taken name is free
		addTile();
		app.click(R.id.room_name_layout);
		type("客");
		app.click(R.id.ok_btn);
		assertEquals(4, ZaldeTorRoomInfoDatabase.getRoomCount(-1, -1));
	}

	@Test
	public void roomButtonEditsNameAndType() {
		// Tile 1 is 主卧, with id 2 and type 0, as the extras below confirm.
		tap(1);
		app.click(R.id.room_btn);
		assertTrue(app.current() instanceof AddRoomActivity);
		Intent intent = app.current().getIntent();
		assertEquals(2, intent.getIntExtra("roomId", -1));
		assertEquals(0, intent.getIntExtra("roomType", -1));
		assertEquals("主卧", intent.getStringExtra("roomName"));

		// Index 2 is 客房. After OK the app returns to the room screen, not the grid, and both the
		// room's button picture and its stored type change.
		chooseType(2);
		app.click(R.id.room_name_layout);
		type("大客房");
		app.click(R.id.ok_btn);
		assertTrue(app.current() instanceof RoomActivity);
		assertTrue(app.texts().contains("大客房"));
		ImageView roomBtn = (ImageView) app.current().findViewById(R.id.room_btn);
		assertEquals(R.drawable.guest_room_btn, shadowOf(roomBtn.getDrawable()).getCreatedFromResId());
		assertEquals(2, ZaldeTorRoomInfoDatabase.getRoomInfo(2).roomType);
	}

	@Test
	public void deleteModeRemovesTickedRooms() {
		// An on lamp is put in room 3 so that the end of the test can check that a new room does
		// not inherit it.
		ZaldeTorRoomInfoDatabase.addLedToRoom(3, lamp(3, 0x11, 1).macId, (byte) 0);
		View delete = app.current().findViewById(R.id.delete_btn);
		app.click(R.id.more_btn);
		assertTrue(shown(R.id.layout_control));
		app.click(R.id.delete_room_btn);
		assertTrue(shown(R.id.layout_delete));
		assertTrue(grid().getChildAt(0).findViewById(R.id.checkBox).isShown());
		// The delete button stays disabled until at least one room is ticked, and all_select
		// toggles between ticking all rooms and none.
		assertFalse(delete.isEnabled());

		app.click(R.id.all_select);
		assertTrue(delete.isEnabled());
		app.click(R.id.all_select);
		assertFalse(delete.isEnabled());

		// Each back press leaves one level: delete mode goes to the control layout, which then
		// goes to idle.
		back();
		assertTrue(shown(R.id.layout_control));
		back();
		assertTrue(shown(R.id.layout_idle));

		app.click(R.id.more_btn);
		app.click(R.id.delete_room_btn);
		// In delete mode, tapping a tile ticks it instead of opening the room.
		tap(0);
		assertTrue(delete.isEnabled());
		grid().getChildAt(2).findViewById(R.id.checkBox).performClick();
		app.click(R.id.delete_btn);
		assertTrue(shown(R.id.layout_idle));
		// Tiles 0 and 2 (rooms 1 and 3) are gone, and the mode returns to idle.
		assertEquals(Arrays.asList("主卧:room_master_d", "+"), tiles());
		// a new room that takes a deleted room's id has none of its lamps
		ZaldeTorRoomInfoDatabase.insertRoomToDataBase(3, "书房");
		((LedMainActivity) app.current()).updateList();
		// The new 书房 tile shows _d, not _n, even though an on lamp was put in room 3 before that
		// room was deleted.
		assertEquals(Arrays.asList("主卧:room_master_d", "书房:room_other_d", "+"), tiles());
	}

	@Test
	public void deleteRoomTakesOnlyTheCountedIds() {
		// The second argument limits how many ids are used: with 1, only id 1 is removed, so room
		// 3 still counts once and two rooms remain in total.
		ZaldeTorRoomInfoDatabase.deleteRoom(new int[] {1, 3}, 1);
		assertEquals(1, ZaldeTorRoomInfoDatabase.getRoomCount(3, -1));
		assertEquals(2, ZaldeTorRoomInfoDatabase.getRoomCount(-1, -1));
	}

	@Test
	public void iconTextItemMadeInCodeTakesIconAndText() {
		// The item is built in code rather than inflated from a layout.
		IconTextItem item = new IconTextItem(app.current());
		item.setImageResource(R.drawable.ic_launcher);
		item.setTextViewText("灯");
		assertEquals("灯", ((TextView) item.findViewById(R.id.icontext_text)).getText().toString());
	}

	@Test
	public void tileOpensRoomWithItsPanel() throws Exception {
		// Tile 2 is 客房, with id 3 and type 2. With Wi-Fi on and no lamps, only the no-lamp panel
		// shows.
		tap(2);
		assertTrue(app.current() instanceof RoomActivity);
		Intent intent = app.current().getIntent();
		assertEquals(3, intent.getIntExtra("roomId", -1));
		assertEquals(2, intent.getIntExtra("roomType", -1));
		assertEquals("客房", intent.getStringExtra("roomName"));
		assertTrue(app.texts().contains("客房"));
		ImageView roomBtn = (ImageView) app.current().findViewById(R.id.room_btn);
		assertEquals(R.drawable.guest_room_btn, shadowOf(roomBtn.getDrawable()).getCreatedFromResId());
		assertTrue(shown(R.id.no_led_layout));
		assertFalse(shown(R.id.led_unconnect_layout) || shown(R.id.one_led_layout) || shown(R.id.multi_led_layout));

		app.click(R.id.back_btn);
		assertTrue(app.current() instanceof LedMainActivity);
		// With Wi-Fi off, the same room list leads to the unconnected panel, whose button sends
		// the Wi-Fi settings intent that the driver records in otherIntents.
		AppDriver.wifi(false);
		tap(0);
		assertTrue(shown(R.id.led_unconnect_layout));
		assertFalse(shown(R.id.no_led_layout) || shown(R.id.one_led_layout) || shown(R.id.multi_led_layout));
		app.click(R.id.led_connect_btn);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, app.otherIntents.get(0).getAction());
		app.click(R.id.back_btn);
		assertTrue(app.current() instanceof LedMainActivity);
	}

	@Test
	public void roomLampPictureFollowsOnAndOff() {
		// An on lamp in room 1; the picture shown while it is on is kept to compare against later.
		DeviceInfo lamp = lamp(3, 0x11, 1);
		CeilingLedDeviceInfo sub = (CeilingLedDeviceInfo) lamp.getSubDeviceList().get(0);
		ZaldeTorRoomInfoDatabase.addLedToRoom(1, lamp.macId, (byte) 0);
		tap(0);
		RoomActivity room = (RoomActivity) app.current();
		ImageView light = (ImageView) room.findViewById(R.id.led_light);
		Drawable on = light.getDrawable();
		sub.setOnoff((byte) 0);
		room.updateLedView();
		assertEquals(R.drawable.big_ceilingled_off, shadowOf(light.getDrawable()).getCreatedFromResId());
		sub.setOnoff((byte) 1);
		room.updateLedView();
		// assertSame requires the very same Drawable object to come back when the lamp is on
		// again, not just the same resource.
		assertSame(on, light.getDrawable());
	}

	@Test
	public void backInIdleAsksToExit() {
		// Back in idle mode raises a confirmation dialog; its negative button only closes the
		// dialog and leaves the main activity running.
		back();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定要退出智能灯控吗？", shadowOf(dialog).getMessage().toString());
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.run(50);
		assertFalse(dialog.isShowing());
		assertTrue(app.current() instanceof LedMainActivity);
		assertFalse(app.current().isFinishing());
	}
}
