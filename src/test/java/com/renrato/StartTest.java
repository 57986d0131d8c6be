/*
 * Launches the app from scratch and checks that the main grid holds the three seeded rooms plus
 * the add tile, and that their names appear on screen.
 */
package com.renrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.zaldetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherLeadsToMainScreenWithSeededRooms() throws Exception {
		AppDriver app = new AppDriver();
		BaseActivity main = app.launch();
		GridView grid = (GridView) main.findViewById(R.id.room_list);
		// three seeded rooms and the add tile
		assertEquals(4, grid.getAdapter().getCount());
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("主卧") && texts.contains("儿童房") && texts.contains("客房"));
	}
}
