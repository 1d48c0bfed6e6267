/*
 * Runs the AntiLost screen inside the launched app, with collars connected from List through the
 * Screens helpers. It checks how collars are chosen for watching, alarms and display colours
 * driven by averaged RSSI, the fence vibrate/shock sequence, loss and recovery of the link, radar
 * placement by distance, and how the two switches and leaving the screen stop the watch.
 */
package com.jalrovan.i.traindog.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jalrovan.i.Screens;
import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.stubs.Collar;
import com.jalrovan.i.traindog.surface.GameSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AntilostActivityTest extends Screens {
	private AntilostActivity antilost;

	private void watch(Collar... collars) {
		// Connects each given collar from List, then opens the AntiLost tab and keeps the
		// activity.
		antilost = openWith("AntiLost", collars);
	}

	private void slide(int id) {
		// The two switches are SlipButtons, so performClick toggles them and notifies their
		// listener, just as a user slide does.
		antilost.findViewById(id).performClick();
	}

	@Test
	public void choosesTheCollarsToWatch() {
		Robolectric.buildActivity(AntilostActivity.class).create().start().resume().pause();
		antilost = host.open("AntiLost");
		// With no connected collar, opening the screen shows the notCollar toast.
		assertEquals(antilost.getString(R.string.notCollar), ShadowToast.getTextOfLatestToast());
		host.open("List");
		Collar rex = collar("Rex-0001");
		watch(rex);
		// A single connected collar is put under watch without any choice dialog.
		assertTrue(pet(rex).getIsAntiLostFence());
		rex.rssi = -60;
		// Once the collar reports -60, polled readings pull nRssiAbs below its starting level of
		// 80.
		assertTrue(host.await(() -> pet(rex).nRssiAbs < 80, 3000));

		host.open("List");
		Collar max = collar("Max-0002");
		watch(max);
		// With two collars connected, a selectCollars dialog opens; item 1 (Max) is picked and
		// confirmed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(antilost.getString(R.string.selectCollars), shadowOf(dialog).getTitle());
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertTrue(pet(max).getIsAntiLostFence());
		max.rssi = -60;
		assertTrue(host.await(() -> pet(max).nRssiAbs < 80, 3000));

		// With both switches off, the select button opens no new dialog; after switch 2 is turned
		// back on, with switch 1 still off, it does.
		slide(R.id.slipButton1);
		slide(R.id.slipButton2);
		antilost.findViewById(R.id.button_select_circle).performClick();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		slide(R.id.slipButton2);
		antilost.findViewById(R.id.button_select_circle).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialog != ShadowDialog.getLatestDialog());
	}

	@Test
	public void alarmsWhileTheAverageRssiIsPastTheLevel() {
		Collar rex = collar("Rex-0001");
		watch(rex);
		rex.rssi = -120;
		// The waits give the eight-reading average time to move past the level in each direction,
		// first starting the looped alarm and then stopping it.
		assertTrue(host.await(() -> alarmPlaying(pet(rex)), 4000));
		assertEquals(0xAFAFAF00, pet(rex).getAntiLostDispColor());
		rex.rssi = -40;
		assertTrue(host.await(() -> !alarmPlaying(pet(rex)), 5000));
		assertEquals(Color.BLACK, pet(rex).getAntiLostDispColor());
	}

	@Test
	public void fenceRunsItsSequenceOutOfRange() {
		Collar rex = collar("Rex-0001");
		watch(rex);
		// Watching turns the collar's fence on.
		assertTrue(host.await(() -> rex.fence, 2000));
		rex.rssi = -120;
		// Out of range, the second control byte and then the first carry 30, in the same order as
		// the fence sequence in PetItemTest.
		assertTrue(host.await(() -> rex.control[1] == 30 && rex.control[0] == 0, 4000));
		assertTrue(host.await(() -> rex.control[0] == 30 && rex.control[1] == 0, 2500));
		rex.rssi = -40;
		assertTrue(host.await(() -> rex.control[0] == 0 && rex.control[1] == 0, 5000));
		host.run(600);
		// Back in range, the last three writes are all zeros and no further write follows within a
		// second.
		int writes = rex.writes.size();
		for (int i = writes - 3; i < writes; i++) {
			assertTrue(Arrays.equals(new byte[3], rex.writes.get(i).value));
		}
		host.run(1000);
		assertEquals(writes, rex.writes.size());
		// Turning switch 2 off turns the collar's fence off.
		slide(R.id.slipButton2);
		assertTrue(host.await(() -> !rex.fence, 2000));
	}

	@Test
	public void lostLinkTurnsRedAndAlarmsUntilTheCollarIsBack() {
		Collar rex = collar("Rex-0001");
		watch(rex);
		// Lets the watch settle before the link drops.
		host.run(300);
		rex.goOutOfRange();
		// A lost link turns the display red and starts the alarm without waiting for RSSI
		// readings; reconnecting clears both.
		assertTrue(host.await(() -> pet(rex).getAntiLostDispColor() == Color.RED && alarmPlaying(pet(rex)), 2000));
		rex.comeInRange();
		assertTrue(host.await(() -> pet(rex).getConnectState() == PetItem.ConnectState.CONNECTED, 5000));
		assertTrue(rex.isLinked());
		assertFalse(alarmPlaying(pet(rex)));
		assertEquals(Color.BLACK, pet(rex).getAntiLostDispColor());
	}

	@Test
	public void radarDrawsEachWatchedCollarByItsDistance() {
		Collar rex = collar("Rex-0001");
		Collar max = collar("Max-0002");
		watch(rex, max);
		// Both collars are picked so that the radar draws two names.
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(0);
		shadowOf(choice).clickOnItem(1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertTrue(host.await(() -> GameSurfaceView.startflag, 2000));
		GameSurfaceView radar = antilost.findViewById(R.id.surfaceView1);
		// Distances are set directly to fix the drawing: 65 places Rex's name at half the centre x
		// and 12 above the centre y, and 150 places Max's at x + x/1.3, drawn in the colour set on
		// the pet.
		pet(rex).nRssiAbs = 65;
		pet(max).nRssiAbs = 150;
		pet(max).setAntiLostDispColor(Color.RED);
		// The radar draws onto a bitmap canvas of its own size so the shadow can record each
		// drawText call.
		Canvas canvas = new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888));
		radar.drawPetItem(canvas, new Paint());
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		assertEquals(2, drawn.getTextHistoryCount());
		float x = radar.getWidth() / 2;
		float y = radar.getHeight() / 2;
		ShadowCanvas.TextHistoryEvent first = drawn.getDrawnTextEvent(0);
		assertEquals("Rex-0001", first.text);
		assertEquals(x - x / 2, first.x, 1);
		assertEquals(y - 12, first.y, 1);
		ShadowCanvas.TextHistoryEvent second = drawn.getDrawnTextEvent(1);
		assertEquals("Max-0002", second.text);
		assertEquals(x + x / 1.3, second.x, 1);
		assertEquals(Color.RED, second.paint.getColor());
	}

	@Test
	public void switchesAndLeavingSilenceTheAlarmAndStopTheWatch() {
		Collar rex = collar("Rex-0001");
		watch(rex);
		rex.rssi = -120;
		assertTrue(host.await(() -> alarmPlaying(pet(rex)), 4000));
		// Switch 1 silences the alarm at once, and it stays silent while the collar is still out
		// of range.
		slide(R.id.slipButton1);
		assertFalse(alarmPlaying(pet(rex)));
		host.run(1500);
		assertFalse(alarmPlaying(pet(rex)));
		assertTrue(GameSurfaceView.startflag);
		// Switch 2 stops the radar and turns off the collar's fence.
		slide(R.id.slipButton2);
		assertFalse(GameSurfaceView.startflag);
		assertTrue(host.await(() -> !rex.fence, 2000));

		// Turning both switches back on resumes the alarm and the fence, and leaving for List
		// stops all three.
		slide(R.id.slipButton1);
		slide(R.id.slipButton2);
		assertTrue(host.await(() -> alarmPlaying(pet(rex)) && rex.fence, 3000));
		host.open("List");
		assertFalse(alarmPlaying(pet(rex)));
		assertFalse(GameSurfaceView.startflag);
		assertTrue(host.await(() -> !rex.fence, 2000));
	}
}
