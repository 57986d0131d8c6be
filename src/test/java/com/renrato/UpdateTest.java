/*
 * These tests cover the app's update paths: the version check from info_btn and at launch, the APK
 * download and install intent, and the firmware check and MCU upgrade reached from a lamp's Setup
 * screen. serve() writes the version XML into a temporary folder, and UpdateServer serves that
 * folder on port 18080; the server is started once per test and keeps its request log while later
 * calls only rewrite the file. Downloads and local firmware files go to a download folder on the
 * mounted external storage. Results that come back over sockets are waited for with app.until and
 * a time limit.
 */
package com.renrato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.CeilingLed.SetupActivity;
import com.renrato.mcu.update.UpgradeMcuActivity;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import standin.Firmware;
import standin.Lamp;
import standin.LampStandIn;
import standin.UpdateServer;

/** Updates: the app's update check and download, the firmware check and the lamp's firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * This folder is the server's root: the version XML, Led.apk and mcu.bin are written into it.
	 */
	@Rule
	public TemporaryFolder web = new TemporaryFolder();
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver();
	private UpdateServer server;
	private LampStandIn lamps;
	/** The phone's download folder, where the app saves what it downloads. */
	private File download;

	@Before
	public void phone() {
		// Storage is marked as mounted, and the download folder is created, before any test
		// launches the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		download = new File(Environment.getExternalStorageDirectory(), "download");
		download.mkdirs();
	}

	@After
	public void stop() {
		// The server and the lamps are only started by some tests, so either field may still be
		// null here.
		if (server != null) server.close();
		if (lamps != null) lamps.close();
	}

	/** The version XML the app reads, and the update server on 127.0.0.1:18080 serving it. */
	private void serve(int apk, int wifi, int mcu) throws Exception {
		// Every URL in the XML points back to this same server, on the port started below.
		String url = "http://127.0.0.1:18080/";
		Files.writeString(web.getRoot().toPath().resolve("SttLed_version.xml"), "<?xml version=\"1.0\" encoding=\"GB2312\"?>"
				+ "<update><version>" + apk + "</version><name>Led-2.0</name><description>Faster search</description>"
				+ "<apk_url>" + url + "Led.apk</apk_url><wifi_version>" + wifi + "</wifi_version><wifi_url>" + url
				+ "wifi.bin</wifi_url><mcu_version>" + mcu + "</mcu_version><mcu_url>" + url + "mcu.bin</mcu_url></update>");
		if (server == null) server = new UpdateServer(web.getRoot().toPath(), 18080).start();
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeding with the length makes the bytes repeatable, and different for each size.
		new Random(n).nextBytes(b);
		return b;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(Dialog d) {
		return String.valueOf(shadowOf((AlertDialog) d).getTitle());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		app.run(50);
	}

	/** A dialog other than the one given is showing. */
	private static boolean newDialog(Dialog old) {
		// When old is null, any showing dialog counts as new.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d != old && d.isShowing();
	}

	@Test
	public void appUpdateCheckShowsVersionAndDownloadsNewerApk() throws Exception {
		app.launch();
		// server down: the check failed, no version dialog
		app.click(R.id.info_btn);
		app.until(() -> "下载文件失败！".equals(toast()), 10000);
		assertNull(ShadowDialog.getLatestDialog());
		// the server's version equals the app's: the latest version
		serve(1, 0, 0);
		app.click(R.id.info_btn);
		app.until(() -> newDialog(null), 10000);
		AlertDialog latest = dialog();
		assertEquals("版本信息", title(latest));
		assertTrue(String.valueOf(shadowOf(latest).getMessage()).contains("已经是最新版本"));
		assertEquals("/SttLed_version.xml", server.requests.get(0));
		press(latest, DialogInterface.BUTTON_POSITIVE);
		// newer: the notice with the description; cancel closes it
		serve(2, 0, 0);
		byte[] apk = bytes(5000);
		Files.write(web.getRoot().toPath().resolve("Led.apk"), apk);
		// The earlier dialog is kept so that the wait below needs a different dialog object, not
		// the one still recorded as latest.
		Dialog old = dialog();
		app.click(R.id.info_btn);
		app.until(() -> newDialog(old), 10000);
		AlertDialog notice = dialog();
		assertEquals("APK版本升级", title(notice));
		assertTrue(String.valueOf(shadowOf(notice).getMessage()).contains("Faster search"));
		press(notice, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(notice.isShowing());
		// OK downloads with the progress dialog and starts the installer for the file
		app.click(R.id.info_btn);
		app.until(() -> newDialog(notice), 10000);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		app.run(20);
		// A progress dialog is showing while the download runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		app.until(() -> !app.otherIntents.isEmpty(), 10000);
		// The saved file is named after the XML's name element plus .apk: Led-2.0 becomes
		// Led-2.0.apk.
		File saved = new File(download, "Led-2.0.apk");
		Intent install = app.otherIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + saved, install.getData().toString());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedApkDownloadIsNotInstalled() throws Exception {
		app.launch();
		serve(2, 0, 0);
		// the APK is not on the server (404)
		downloadFails();
		assertFalse(new File(download, "Led-2.0.apk").exists());
		// the download breaks off after 100 of its 5000 bytes
		ShadowToast.reset();
		Path xml = web.getRoot().toPath().resolve("SttLed_version.xml");
		// Only the APK URL moves to port 18081; the version XML is still fetched from 18080.
		Files.writeString(xml, Files.readString(xml).replace("18080/Led.apk", "18081/Led.apk"));
		ServerSocket cut = new ServerSocket(18081, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// The socket takes one connection, reads the request once, sends a header promising
			// 5000 bytes with only 100 in the body, and then closes, which cuts the body short.
			try (ServerSocket ss = cut; Socket c = ss.accept()) {
				c.getInputStream().read(new byte[4096]);
				c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n" + "x".repeat(100)).getBytes());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).start();
		downloadFails();
	}

	/** The update notice's OK: the download fails, the app says so and starts no installer. */
	private void downloadFails() {
		Dialog old = ShadowDialog.getLatestDialog();
		app.click(R.id.info_btn);
		app.until(() -> newDialog(old), 10000);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		app.until(() -> "下载文件失败！".equals(toast()), 10000);
		// Extra time is allowed after the toast so that a late installer intent would still be
		// recorded before the check below.
		app.run(300);
		assertTrue(app.otherIntents.isEmpty());
	}

	@Test
	public void automaticCheckAtStartShowsNoticeOnlyForNewerVersion() throws Exception {
		serve(1, 0, 0);
		app.launch();
		// Waiting for the single request ensures that the check has actually run before the
		// missing dialog is asserted.
		app.until(() -> server.requests.size() == 1, 10000);
		app.run(500);
		assertNull(ShadowDialog.getLatestDialog());
		serve(2, 0, 0);
		// A second launch repeats the automatic check against version 2.
		app.launch();
		app.until(() -> newDialog(null), 10000);
		assertEquals("APK版本升级", title(dialog()));
		assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("Faster search"));
	}

	/** From the app's start: the all-lamps list, the row "Ceiling 1", its Setup screen. */
	private Lamp openSetup() throws Exception {
		lamps = LampStandIn.startDefault();
		app.launch();
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		// The lamp list can take up to 20000 to show Ceiling 1.
		app.until(() -> app.current() instanceof LedListActivity && app.texts().contains("Ceiling 1"), 20000);
		ExpandableListView list = (ExpandableListView) app.current().findViewById(R.id.led_list);
		int row = 0;
		while (!shows(list.getChildAt(row), "Ceiling 1")) assertTrue(++row < list.getChildCount());
		final int i = row;
		// The click is posted to the activity's UI thread through runOnUiThread.
		app.current().runOnUiThread(() -> list.performItemClick(list.getChildAt(i), i, 0));
		app.until(() -> app.current() instanceof CeilingLedActivity, 10000);
		app.click(R.id.btn_setup);
		app.until(() -> app.current() instanceof SetupActivity, 10000);
		return lamps.lamp("Ceiling 1");
	}

	private static boolean shows(View v, String text) {
		// Searches depth-first and needs an exact, whole-text match; a null view matches neither
		// type, so it gives false.
		if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void firmwareCheckDownloadsNewerMcuFirmwareAndUpgradesTheLamp() throws Exception {
		Lamp lamp = openSetup();
		// The lamp's reply after the transfer is set to Firmware.MCU_OK.
		lamp.firmware.afterTransfer = new int[] {Firmware.MCU_OK};
		// Only the MCU version (3) is newer; the Wi-Fi version 0 leaves that branch out, so the
		// MCU notice appears.
		serve(1, 0, 3);
		byte[] bin = bytes(3000);
		Files.write(web.getRoot().toPath().resolve("mcu.bin"), bin);
		app.click(R.id.upgrademcu_layout);
		app.until(() -> newDialog(null), 10000);
		assertEquals("MCU模块固件升级", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		app.until(() -> app.current() instanceof UpgradeMcuActivity, 10000);
		// The file is saved as McuFirmware.bin in the download folder before the upgrade screen
		// opens.
		assertArrayEquals(bin, Files.readAllBytes(new File(download, "McuFirmware.bin").toPath()));
		// the upgrade starts by itself with the downloaded file
		upgraded(lamp, bin);
		// After success, the locally stored mcu_ver has been raised to the server's version 3.
		assertEquals(3, CommonApi.ReadLocalVer("mcu_ver"));
	}

	@Test
	public void upgradeFromLocalFileSendsItToTheLamp() throws Exception {
		byte[] bin = bytes(2500);
		// The file is written before the app starts, so it is already there when the browser lists
		// the folder.
		Files.write(new File(download, "lamp.bin").toPath(), bin);
		Lamp lamp = openSetup();
		lamp.firmware.afterTransfer = new int[] {Firmware.MCU_OK};
		// server down: no new firmware, the browser for a local file
		app.click(R.id.upgrademcu_layout);
		app.until(() -> app.current() instanceof UpgradeMcuActivity, 10000);
		assertEquals("服务器上无最新固件文件! 选择本地升级！", toast());
		choose("download");
		choose("lamp.bin");
		app.click(R.id.firmware_btn);
		upgraded(lamp, bin);
	}

	@Test
	public void firmwareCheckBranchesAndRefusedFiles() throws Exception {
		// This is one byte over 200 × 1024. The upper-case old.BIN checks that the extension test
		// accepts any case, and notes.txt should be filtered out of the list.
		Files.write(new File(download, "big.bin").toPath(), bytes(200 * 1024 + 1));
		Files.write(new File(download, "old.BIN").toPath(), bytes(100));
		Files.write(new File(download, "notes.txt").toPath(), bytes(100));
		Lamp lamp = openSetup();
		// a newer Wi-Fi firmware: its notice; cancel
		serve(1, 2, 0);
		app.click(R.id.upgrademcu_layout);
		app.until(() -> newDialog(null), 10000);
		AlertDialog notice = dialog();
		assertEquals("WIFI模块固件升级", title(notice));
		press(notice, DialogInterface.BUTTON_NEGATIVE);
		// nothing newer than the stored versions: the toast and the browser
		CommonApi.WriteLocalVer("wifi_ver", 2);
		app.click(R.id.upgrademcu_layout);
		app.until(() -> app.current() instanceof UpgradeMcuActivity, 10000);
		assertEquals("服务器上无最新固件文件! 选择本地升级！", toast());
		// Each of the two checks fetched the XML once.
		assertEquals(2, server.requests.size());
		choose("download");
		// folders and .bin files only, after the root and parent rows
		assertTrue(app.texts().containsAll(java.util.Arrays.asList("...回到根目录", "...上层文件夹", "big.bin", "old.BIN")));
		assertFalse(app.texts().contains("notes.txt"));
		choose("big.bin");
		app.click(R.id.firmware_btn);
		assertEquals("该升级文件大小有问题，请确认！", toast());
		app.run(500);
		// The over-size file is refused before anything reaches the lamp.
		assertFalse(lamp.firmware.started);
	}

	@Test
	public void severalLampsSelectedCannotUpgrade() throws Exception {
		lamps = LampStandIn.startDefault();
		app.launch();
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> app.current() instanceof LedListActivity && app.texts().contains("Plant 1") && app.texts().contains("Ceiling 2"), 20000);
		app.click(R.id.multi_led_handle);
		// Item 0 of the multi-lamp dialog leads to the selection screen.
		shadowOf(dialog()).clickOnItem(0);
		app.until(() -> app.current() instanceof LedSelectActivity, 10000);
		app.click(R.id.all_select);
		app.click(R.id.handle);
		app.until(() -> app.current() instanceof CeilingLedActivity, 10000);
		app.click(R.id.btn_setup);
		app.until(() -> app.current() instanceof SetupActivity, 10000);
		app.click(R.id.upgrademcu_layout);
		// With every lamp selected, the upgrade row refuses with a toast instead of opening a
		// dialog.
		assertEquals("暂不适合多灯操作", toast());
	}

	/** The lamp took exactly these bytes, the screen tells success and goes back to the lamp list, which finds it again. */
	private void upgraded(Lamp lamp, byte[] bin) {
		// The success text begins with a newline, so it must be matched including it.
		app.until(() -> app.texts().contains("\nMCU模块升级成功!8s后自动重启!"), 30000);
		// The lamp must have received exactly the file's bytes, no more and no fewer.
		assertArrayEquals(bin, lamp.firmware.bytes());
		app.until(() -> app.current() instanceof LedListActivity && app.texts().contains("Ceiling 1"), 20000);
	}

	/** Taps the browser's row with this name. */
	private void choose(String name) {
		// Rows are matched by their displayed text, so a folder row is chosen the same way as a
		// file row.
		ListView list = (ListView) app.current().findViewById(R.id.file_list);
		int row = 0;
		while (!shows(list.getChildAt(row), name)) assertTrue(name + " " + app.texts(), ++row < list.getChildCount());
		final int i = row;
		app.current().runOnUiThread(() -> list.performItemClick(list.getChildAt(i), i, 0));
		app.run(100);
	}
}
