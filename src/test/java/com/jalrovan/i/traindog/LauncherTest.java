/*
 * Checks that launching MainActivity shows the List tab first, creates the shared pet list, and
 * that each of the four tabs, opened by its label, starts the expected activity with its main view
 * in the layout.
 */
package com.jalrovan.i.traindog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.jalrovan.i.pet.R;
import com.jalrovan.i.stubs.Host;
import com.jalrovan.i.traindog.antilost.AntilostActivity;
import com.jalrovan.i.traindog.list.List_Activity;
import com.jalrovan.i.traindog.setting.Setting_Activity;
import com.jalrovan.i.traindog.training.TrainingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void opensFourTabsWithListFirst() {
		Host host = new Host();
		MainActivity main = host.launch();
		// The label string doubles as the tab tag, so the current tag identifies the starting tab.
		assertEquals(main.getString(R.string.List), main.getTabHost().getCurrentTabTag());
		assertNotNull(List_Activity.petItemList);
		assertScreen(host.open(main.getString(R.string.List)), List_Activity.class, R.id.list_listview);
		assertScreen(host.open(main.getString(R.string.Training)), TrainingActivity.class, R.id.btnshake);
		assertScreen(host.open(main.getString(R.string.AntiLost)), AntilostActivity.class, R.id.surfaceView1);
		assertScreen(host.open(main.getString(R.string.Setting)), Setting_Activity.class, R.id.roundList);
		host.stop();
	}

	/**
	 * Checks the activity class and that a view unique to that screen's layout was inflated.
	 */
	private static void assertScreen(Activity screen, Class<?> expected, int viewId) {
		assertEquals(expected, screen.getClass());
		assertNotNull(screen.findViewById(viewId));
	}
}
