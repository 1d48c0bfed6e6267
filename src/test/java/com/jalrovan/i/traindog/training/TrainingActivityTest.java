/*
 * Tests the Training tab, which drives one connected collar by writing its 3-byte control value.
 * Byte 0 carries auto-bark in bit 7 (0x80) and the shock intensity in the low bits, and byte 1
 * carries the vibrate intensity. Tests press, hold and release the buttons, then poll the collar's
 * control bytes, its write log and the SharedPreferences file named after its address. The slider
 * and the arrow buttons set the intensity that the next press sends.
 */
package com.jalrovan.i.traindog.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrovan.i.Screens;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.stubs.Collar;
import com.jalrovan.i.traindog.list.List_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest extends Screens {
	private TrainingActivity training;

	/** A collar with auto bark stored off, connected, then the Training tab. */
	private Collar trainedCollar() {
		Collar rex = collar("Rex-0001");
		// AutoBark is stored off before the tab opens, so control byte 0 starts without bit 7 and
		// carries only the intensity.
		prefs(rex).edit().putBoolean("AutoBark", false).commit();
		training = openWith("Training", rex);
		return rex;
	}

	private SharedPreferences prefs(Collar collar) {
		return host.app.getSharedPreferences(collar.device.getAddress(), 0);
	}

	private View view(int id) {
		return training.findViewById(id);
	}

	private String title() {
		return ((TextView) view(R.id.ipetTitleText)).getText().toString();
	}

	@Test
	public void trainsTheOnlyConnectedCollarAtOnce() {
		// A Training activity built on its own runs from create to pause with no checks. Opened
		// through the host with no collar, the tab shows an empty title, no trained pet and no
		// dialog. With one connected collar it picks that collar at once.
		Robolectric.buildActivity(TrainingActivity.class).create().start().resume().pause();
		training = host.open("Training");
		assertEquals("", title());
		assertNull(List_Activity.petItemList.getTrainingPetItem());
		dropUnlisted();
		assertNull(ShadowDialog.getLatestDialog());
		host.open("List");
		Collar rex = collar("Rex-0001");
		connect(rex);
		host.open("Training");
		assertEquals("Rex-0001", title());
		assertTrue(pet(rex).getIsTraining());
	}

	@Test
	public void severalCollarsOpenTheChoiceDialog() {
		Collar rex = collar("Rex-0001");
		Collar max = collar("Max-0002");
		connect(rex);
		connect(max);
		training = host.open("Training");
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(training.getString(R.string.selTrainCollar), shadowOf(choice).getTitle());
		shadowOf(choice).clickOnItem(1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals("Max-0002", title());
		assertTrue(pet(max).getIsTraining());
		assertFalse(pet(rex).getIsTraining());

		view(R.id.ipetTitleButton).performClick();
		assertTrue(choice.isShowing());
		choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertEquals("", title());
		// Lets writes already under way finish before they are counted.
		host.run(800);
		int writes = max.writes.size();
		tap(view(R.id.btnipet));
		touch(view(R.id.btnshake), true);
		host.run(800);
		assertEquals(writes, max.writes.size());
	}

	@Test
	public void autoBarkTogglesBitSevenAndRefusesShockAndVibrate() {
		Collar rex = collar("Rex-0001");
		connect(rex);
		training = host.open("Training");
		assertTrue(host.await(() -> rex.control[0] == (byte) 0x80, 2000));
		tap(view(R.id.btnshake));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(training.getString(R.string.barkContent), shadowOf(prompt).getTitle());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		touch(view(R.id.btnvibrate), true);
		host.run(700);
		assertEquals(0, rex.control[1]);
		touch(view(R.id.btnvibrate), false);

		tap(view(R.id.btnipet));
		assertFalse(prefs(rex).getBoolean("AutoBark", true));
		assertTrue(host.await(() -> rex.control[0] == 0, 1000));
		tap(view(R.id.btnipet));
		assertTrue(prefs(rex).getBoolean("AutoBark", false));
		assertTrue(host.await(() -> rex.control[0] == (byte) 0x80, 1000));
	}

	@Test
	public void pressSendsTheSliderValueAndReleaseSendsZero() {
		// A held shock press sends the slider's 30 and keeps resending it, three or more writes in
		// 1.6 s; release sends 0. Vibrate uses byte 1 and leaves byte 0 at 0.
		Collar rex = trainedCollar();
		touch(view(R.id.btnshake), true);
		assertTrue(host.await(() -> rex.control[0] == 30, 1000));
		int writes = rex.writes.size();
		host.run(1600);
		assertTrue(rex.writes.size() - writes >= 3);
		assertEquals(30, rex.control[0]);
		touch(view(R.id.btnshake), false);
		assertTrue(host.await(() -> rex.control[0] == 0, 1000));
		touch(view(R.id.btnvibrate), true);
		assertTrue(host.await(() -> rex.control[1] == 30 && rex.control[0] == 0, 1000));
		touch(view(R.id.btnvibrate), false);
		assertTrue(host.await(() -> rex.control[1] == 0, 1000));
	}

	@Test
	public void heldPressIsCutAfterFiveSecondsAndAutoBarkKeepsTheIntensity() {
		Collar rex = trainedCollar();
		touch(view(R.id.btnshake), true);
		assertTrue(host.await(() -> rex.control[0] == 30, 1000));
		tap(view(R.id.btnipet));
		assertTrue(host.await(() -> rex.control[0] == (byte) 0x9E, 1000));
		host.run(3500);
		assertEquals((byte) 0x9E, rex.control[0]);
		assertTrue(host.await(() -> rex.control[0] == (byte) 0x80, 2500));
		assertTrue(view(R.id.btnshake).isPressed());
		assertEquals(0, rex.control[2]);
	}

	/**
	 * With no collar, the slider reports 30 after setProgress(50) even though its max is 99. With
	 * a collar, the right arrow raises the intensity to 31, shown on screen and stored on the pet.
	 * Two left presses leave 29, which the next press sends.
	 */
	@Test
	public void sliderSetsTheNextPressAndTheFenceIntensity() {
		training = host.open("Training");
		SeekBar slider = (SeekBar) view(R.id.seekBar1);
		assertEquals(99, slider.getMax());
		slider.setProgress(50);
		assertEquals(30, slider.getProgress());

		host.open("List");
		Collar rex = trainedCollar();
		view(R.id.imageBtn_right).performClick();
		assertEquals("31", ((TextView) view(R.id.ipetTextView)).getText().toString());
		assertEquals(31, pet(rex).getShakeVibreteIntensity());
		view(R.id.imageBtn_left).performClick();
		view(R.id.imageBtn_left).performClick();
		assertEquals(29, slider.getProgress());
		touch(view(R.id.btnshake), true);
		assertTrue(host.await(() -> rex.control[0] == 29, 1000));
		touch(view(R.id.btnshake), false);
	}

	@Test
	public void sButtonMakesThePhoneVibrateWhileHeld() {
		Collar rex = trainedCollar();
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		tap(view(R.id.btns));
		assertTrue(prefs(rex).getBoolean("PhoneVibrate", false));
		touch(view(R.id.btnshake), true);
		assertTrue(shadowOf(vibrator).isVibrating());
		touch(view(R.id.btnshake), false);
		assertFalse(shadowOf(vibrator).isVibrating());
		tap(view(R.id.btns));
		assertFalse(prefs(rex).getBoolean("PhoneVibrate", true));
		touch(view(R.id.btnvibrate), true);
		host.run(700);
		assertFalse(shadowOf(vibrator).isVibrating());
		touch(view(R.id.btnvibrate), false);
	}
}
