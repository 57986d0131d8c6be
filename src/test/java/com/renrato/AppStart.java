package com.renrato;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import standin.LampStandIn;
import standin.UpdateServer;

/**
 * The app's start (README: mvn test -Dtest=AppStart): the stand-in lamps and the stand-in update
 * server on this machine, then the app from its launcher as the phone would run it. It lets the app
 * go on by itself, prints the screen that is showing and what it shows, and saves a screenshot to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		try (LampStandIn lamps = LampStandIn.startDefault();
				UpdateServer updates = new UpdateServer(Paths.get("stubs/updates"), 18080).start()) {
			AppDriver app = new AppDriver();
			app.launch();
			// The system property start.seconds sets the run time. The default 8 gives 8000 ms.
			app.run(Long.getLong("start.seconds", 8) * 1000);
			System.out.println("Screen: " + app.current().getClass().getName());
			System.out.println("Shows: " + app.texts());
			System.out.println("Lamps found: " + LedApplication.DeviceInfoList.size());
			View view = app.current().getWindow().getDecorView();
			// The screen is drawn after the run, at its laid-out size.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screen.png");
		}
	}
}
