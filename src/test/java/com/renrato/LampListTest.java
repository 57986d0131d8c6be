package com.renrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.LampStandIn;

@RunWith(RobolectricTestRunner.class)
public class LampListTest {
	private LampStandIn lamps;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		lamps = LampStandIn.startDefault();
		app.launch();
		// every lamp named, its access point known, the repeater's two sub-lamps named
		app.until(() -> {
			if (LedApplication.DeviceInfoList.size() < 4) return false;
			for (DeviceInfo d : LedApplication.DeviceInfoList) {
				if (d.deviceNameStatus != 2 || d.apInfoStatus != 2 || d.getSubDeviceList().size() != d.subDeviceNum) return false;
				for (SubDeviceInfo sub : d.getSubDeviceList()) {
					if (d.deviceType == 0 && sub.subDeviceNameStatus != 2) return false;
				}
			}
			return true;
		}, 20000);
	}

	@After
	public void stop() {
		lamps.close();
	}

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
	}

	@Test
	public void allLampsListShowsEveryLampAndSearches() throws Exception {
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> app.current() instanceof LedListActivity, 3000);
		app.run(500);
		assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList(
				"所有灯具", "共搜索到5个设备", "Ceiling 1", "Ceiling 2", "Plant 1", "Repeater 1")));
		assertTrue(app.current().findViewById(R.id.multi_led_handle).isEnabled());
		app.click(R.id.search);
		assertTrue(app.texts().contains("正在搜索…"));
		// Wi-Fi off: the list is emptied and the warning tells Wi-Fi is off
		AppDriver.wifi(false);
		connectivity(NetworkInfo.State.DISCONNECTED);
		app.run(300);
		assertTrue(app.texts().contains("共搜索到0个设备"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Wi-Fi未打开"));
		wifiBack();
	}

	/** The app's send thread lives as long as the JVM and scans with its first client: give it Wi-Fi back. */
	private void wifiBack() throws Exception {
		AppDriver.wifi(true);
		connectivity(NetworkInfo.State.CONNECTED);
		app.run(300);
	}

	@Test
	public void silentLampIsDroppedAndWifiBackFindsLampsAgain() throws Exception {
		app.click(R.id.more_btn);
		app.click(R.id.all_led_btn);
		app.until(() -> app.current() instanceof LedListActivity, 3000);
		lamps.setAnswersSearch("Plant 1", false);
		// each search counts a missed answer; the fourth drops the lamp
		for (int i = 0; i < 5 && app.texts().contains("Plant 1"); i++) {
			app.click(R.id.search);
			app.run(1500);
		}
		assertFalse(app.texts().contains("Plant 1"));
		assertTrue(app.texts().contains("Ceiling 1"));
		lamps.setAnswersSearch("Plant 1", true);
		AppDriver.wifi(false);
		connectivity(NetworkInfo.State.DISCONNECTED);
		app.run(300);
		assertEquals(0, LedApplication.DeviceInfoList.size());
		wifiBack();
		app.until(() -> app.texts().contains("Plant 1") && app.texts().contains("Ceiling 2"), 10000);
	}

	private static void connectivity(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
