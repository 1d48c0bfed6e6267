/*
 * Tests the Setting tab and the per-collar settings screen (TestPreference) against connected
 * Collar devices. The tab lists connected collars as one rounded group and opens a collar's
 * settings with its row index as the "cur" extra. The settings screen shows values read from the
 * collar and from its SharedPreferences, and edits them through preference dialogs and the
 * ringtone picker. On save it writes setting frames to the collar and stores the rest in the file
 * named after the device address.
 */
package com.jalrovan.i.traindog.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalrovan.i.Screens;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.stubs.Collar;
import com.jalrovan.i.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends Screens {
	private Setting_Activity setting;

	private void settingWith(Collar... collars) {
		setting = openWith("Setting", collars);
	}

	/**
	 * Shape of a collar's Setting row, taken from the drawable id Robolectric recorded for its
	 * textValue background.
	 */
	private int background(Collar collar) {
		return shadowOf(row(setting, R.id.roundList, collar.name()).findViewById(R.id.textValue).getBackground()).getCreatedFromResId();
	}

	/** The settings screen of the collar in the Setting list's first row. */
	private TestPreference firstCollarSettings(Collar collar) {
		settingWith(collar);
		// The row click queues the settings activity, and host.startNext brings it up and returns
		// it.
		shadowOf((ListView) setting.findViewById(R.id.roundList)).performItemClick(0);
		return host.startNext();
	}

	/**
	 * With no collar connected, the tab toasts notCollar. Rows take the same top, middle and
	 * bottom shapes as on the List screen. When max leaves range its row goes and bea stays at the
	 * bottom. Bea is then at index 1, which the click passes as "cur" and the settings screen
	 * resolves to bea's name.
	 */
	@Test
	public void listsConnectedCollarsAsOneRoundedGroup() {
		setting = host.open("Setting");
		assertEquals(setting.getString(R.string.notCollar), ShadowToast.getTextOfLatestToast());
		dropUnlisted();
		host.open("List");
		Collar rex = collar("Rex-0001");
		settingWith(rex);
		assertEquals(R.drawable.bottom_and_top_round, background(rex));
		host.open("List");
		Collar max = collar("Max-0002");
		Collar bea = collar("Bea-0003");
		settingWith(max, bea);
		assertEquals(R.drawable.top_round, background(rex));
		assertEquals(R.drawable.no_round, background(max));
		assertEquals(R.drawable.bottom_round, background(bea));

		max.goOutOfRange();
		assertTrue(host.await(() -> row(setting, R.id.roundList, max.name()) == null, 3000));
		assertEquals(R.drawable.bottom_round, background(bea));
		shadowOf((ListView) setting.findViewById(R.id.roundList)).performItemClick(1);
		Intent intent = shadowOf(setting).peekNextStartedActivity();
		assertEquals(1, intent.getIntExtra("cur", -1));
		TestPreference preferences = host.startNext();
		assertEquals("Bea-0003", preferences.findPreference("edittext_name").getSummary());
	}

	@Test
	public void showsTheCollarsInfo() {
		Collar rex = collar("Rex-0001");
		host.app.getSharedPreferences(rex.device.getAddress(), 0).edit().putFloat("AntiLevelFloat", 90.5f).commit();
		TestPreference preferences = firstCollarSettings(rex);
		assertEquals("Rex-0001", preferences.findPreference("edittext_name").getSummary());
		assertEquals("******", preferences.findPreference("edittext_password").getSummary());
		assertEquals("53/100", preferences.findPreference("antilost_fence").getSummary());
		assertEquals("Default Ringtone", preferences.findPreference("ringtone").getSummary());
		// The hardware summary comes from a read of the collar, so the test waits for it; model
		// and software are then checked without waiting.
		assertTrue(host.await(() -> "B".equals(preferences.findPreference("hardware").getSummary()), 2000));
		assertEquals("DT-100", preferences.findPreference("model").getSummary());
		assertEquals("1.0.2", preferences.findPreference("software").getSummary());
		// A second settings screen runs from create to pause with no checks, so it only has to get
		// through that lifecycle without throwing.
		Robolectric.buildActivity(TestPreference.class, new Intent().putExtra("cur", 0)).create().start().resume().pause();
	}

	/**
	 * Each edit is judged by its toast or summary: a twelve-character name and an empty password
	 * are refused. Cancel in the fence dialog keeps nothing, giving summary 0/100 and a slider
	 * reopened at 0, while OK keeps 50. Save shows SettingWait for more than 1 s and closes it
	 * within another 1.5 s.
	 */
	@Test
	public void editsAndSavesTheCollarsSettings() {
		Collar rex = collar("Rex-0001");
		TestPreference preferences = firstCollarSettings(rex);
		ListView items = preferences.getListView();
		edit(preferences, 0, "Buddy-longer");
		assertEquals("The name's length is error!", ShadowToast.getTextOfLatestToast());
		edit(preferences, 0, "Buddy");
		assertEquals("Buddy", preferences.findPreference("edittext_name").getSummary());
		edit(preferences, 1, "");
		assertEquals("The password is error!", ShadowToast.getTextOfLatestToast());
		edit(preferences, 1, "98765");

		shadowOf(items).performItemClick(2);
		AlertDialog level = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) level.findViewById(R.id.s_bar)).setProgress(10);
		level.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertEquals("0/100", preferences.findPreference("antilost_fence").getSummary());
		shadowOf(items).performItemClick(2);
		level = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(0, ((SeekBar) level.findViewById(R.id.s_bar)).getProgress());
		((SeekBar) level.findViewById(R.id.s_bar)).setProgress(50);
		level.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals("50/100", preferences.findPreference("antilost_fence").getSummary());

		Uri bark = Uri.parse("content://media/internal/audio/media/7");
		Host.addSound(bark);
		pickSound(preferences, bark);
		String barkTitle = preferences.findPreference("ringtone").getSummary().toString();
		preferences.findViewById(R.id.save).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(preferences.getString(R.string.SettingWait), shadowOf(prompt).getTitle());
		assertTrue(prompt.isShowing());
		host.run(1000);
		assertTrue(prompt.isShowing());
		assertTrue(host.await(() -> !prompt.isShowing(), 1500));

		List<Collar.Write> writes = rex.writes;
		// The name frame is the second-to-last write: AB CD, command 1, length 8, "Buddy" padded
		// with three zeros, then the XOR byte, 13 bytes in all. copyOf(name, 12) leaves the XOR
		// byte out of the comparison.
		byte[] name = writes.get(writes.size() - 2).value;
		assertEquals(13, name.length);
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 1, 8, 'B', 'u', 'd', 'd', 'y', 0, 0, 0}, java.util.Arrays.copyOf(name, 12));
		assertEquals("Buddy", rex.name().trim());
		assertEquals("98765", rex.password);
		SharedPreferences stored = preferences.getSharedPreferences(rex.device.getAddress(), 0);
		assertEquals("98765", stored.getString("Password", null));
		assertEquals(90f, stored.getFloat("AntiLevelFloat", 0), 0.001);
		assertEquals(bark.toString(), stored.getString("AlarmSound", null));
		assertEquals(barkTitle, stored.getString("AlarmSoundName", null));
		assertEquals("Buddy", pet(rex).petName);

		// A picker result without a URI, followed by a save, leaves the stored AlarmSound at bark.
		pickSound(preferences, null);
		preferences.findViewById(R.id.save).performClick();
		host.run(1600);
		assertEquals(bark.toString(), stored.getString("AlarmSound", null));
		pickSound(preferences, bark);
		// Back finishes the settings screen even after a sound pick that was not saved.
		preferences.findViewById(R.id.back).performClick();
		assertTrue(preferences.isFinishing());
	}

	/** Opens the text preference at this row, types the text and presses OK. */
	private void edit(TestPreference preferences, int row, String text) {
		shadowOf(preferences.getListView()).performItemClick(row);
		// The adapter item at the clicked row is the preference itself, whose dialog the click has
		// just opened.
		EditTextPreference preference = (EditTextPreference) preferences.getListView().getAdapter().getItem(row);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	/**
	 * Row 3 is the ringtone preference. Its click must start the ringtone picker for a result, and
	 * the picked URI (null allowed) is fed back with RESULT_OK.
	 */
	private void pickSound(TestPreference preferences, Uri sound) {
		shadowOf(preferences.getListView()).performItemClick(3);
		Intent picker = shadowOf(preferences).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(preferences).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
	}
}
