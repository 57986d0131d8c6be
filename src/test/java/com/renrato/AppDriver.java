package com.renrato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would: its Wi-Fi on this machine (127.0.0.1/8, so the app's search goes
 * to 127.255.255.255 where the stand-in lamps listen), the launcher screen first, then every screen
 * the app itself starts. Real time passes for the app's UDP threads and the same time on the main
 * looper's clock.
 */
public class AppDriver {
	/**
	 * Replaced each time the app starts a screen of its own, so it always holds the newest one.
	 */
	public ActivityController<? extends Activity> controller;
	/** Intents the app started that are not its own screens (system settings, installer). */
	public final List<Intent> otherIntents = new ArrayList<Intent>();

	public static void wifi(boolean on) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on);
		// With Wi-Fi off, the connection info has no address.
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		}
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = on ? 0x0100007f : 0; // little-endian 127.0.0.1
		dhcp.netmask = on ? 0x000000ff : 0; // little-endian 255.0.0.0
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Wi-Fi on, the launcher screen, then the app's own start up to its main screen. */
	public BaseActivity launch() throws Exception {
		// The app's lists are static and outlive the application of an earlier test.
		LedApplication.DeviceInfoList.clear();
		LedApplication.activityList.clear();
		BaseActivity.mutiLedControlList.clear();
		SignalingBase.sendingQueue.clear();
		SignalingBase.sendedInfoMap.clear();
		wifi(true);
		// setup() runs create, start and resume, as a launch would.
		controller = Robolectric.buildActivity(SplashActivity.class).setup();
		until(() -> current() instanceof LedMainActivity, 5000);
		return current();
	}

	/** Runs the app until every stand-in lamp is named with its router and access point known, the repeater's sub-lamps named. */
	public void untilDiscovered() {
		until(() -> {
			// Four devices must be found before their states are checked.
			if (LedApplication.DeviceInfoList.size() < 4) return false;
			for (DeviceInfo d : LedApplication.DeviceInfoList) {
				if (d.deviceNameStatus != 2 || d.apInfoStatus != 2 || d.routeInfoStatus != 2
						|| d.getSubDeviceList().size() != d.subDeviceNum) return false;
				for (SubDeviceInfo sub : d.getSubDeviceList()) {
					// Sub-lamp names are awaited only on devices of type 0.
					if (d.deviceType == 0 && sub.subDeviceNameStatus != 2) return false;
				}
			}
			return true;
		}, 20000);
	}

	public BaseActivity current() {
		return (BaseActivity) controller.get();
	}

	/** Lets the app run for ms milliseconds. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		// do-while makes at least one step even for ms 0.
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds; fails after timeoutMs. */
	public void until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// A condition that already holds returns at once without a step.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + current().getClass().getSimpleName() + ": " + texts());
			}
			step();
		}
	}

	private void step() {
		try {
			// The real sleep lets the UDP threads run. idleFor advances the looper by the same 10
			// ms, so both clocks move together.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		follow();
	}

	/** Opens the screen the app started last, as the system would, and ends the one it finished. */
	private void follow() {
		Intent next;
		// Drains every started intent. When several come at once, the last becomes current.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents with no component, such as system screens, are only recorded.
			if (next.getComponent() == null) {
				otherIntents.add(next);
				continue;
			}
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			ActivityController<? extends Activity> old = controller;
			controller = Robolectric.buildActivity(cls, next).setup();
			// Only a finishing screen is torn down. Others stay as they are, like the back stack.
			if (old != null && old.get().isFinishing()) {
				old.pause().stop().destroy();
			}
		}
	}

	public void click(int id) {
		current().findViewById(id).performClick();
		// One step lets the click's effects, and any screen it starts, be followed.
		step();
	}

	/** The texts the current screen shows, in view order. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(current().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// GONE and INVISIBLE subtrees are skipped entirely.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
