/*
 * Drives the collar list screen against Collar devices. Rows appear while a collar advertises and
 * vanish when it stops, and their backgrounds are shaped as one rounded group. Sliding a row
 * connects or disconnects it, and tapping a row hands a device back to the caller. Tests advance
 * time with host.run and host.await, then check the collar's writes and password, the dialogs and
 * toasts Robolectric records, and the SharedPreferences file named after the device address.
 */
package com.jalrovan.i.traindog.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrovan.i.Screens;
import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.stubs.Collar;
import com.jalrovan.i.traindog.setting.Setting_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest extends Screens {

	private ListView rows() {
		return list.findViewById(R.id.list_listview);
	}

	/**
	 * Rex must stay listed through 3 s of advertising (once every 200 ms), leave the list within 4
	 * s of going out of range, and be listed again once it advertises again.
	 */
	@Test
	public void listsCollarsWithEightByteShortNamesWhileTheyAreHeard() {
		Collar rex = collar("Rex-0001");
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:09");
		// Both records depart from Collar.scanRecord's layout, which is short-name type 8 followed
		// by eight name bytes. The first has type 8 but only seven name bytes, and the second has
		// eight bytes under type 9. Neither may add a row, which the count of 1 below checks.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(phone, -40, new byte[] {2, 1, 6, 8, 8, 'P', 'h', 'o', 'n', 'e', '-', '1', 0});
			callback.onLeScan(phone, -40, new byte[] {2, 1, 6, 9, 9, 'P', 'h', 'o', 'n', 'e', '-', '0', '1', 0});
		}
		listRow(rex);
		host.run(3000);
		assertEquals(1, rows().getAdapter().getCount());
		rex.goOutOfRange();
		assertTrue(host.await(() -> rows().getAdapter().getCount() == 0, 4000));
		rex.comeInRange();
		listRow(rex);
	}

	/**
	 * A lone row gets both corners rounded. With three rows the first is rounded on top, the
	 * middle one not at all and the last at the bottom, even though bea's row is fetched first.
	 */
	@Test
	public void roundsRowsAsOneGroup() {
		Collar rex = collar("Rex-0001");
		assertEquals(R.drawable.bottom_and_top_round, background(listRow(rex)));
		Collar max = collar("Max-0002");
		Collar bea = collar("Bea-0003");
		listRow(bea);
		assertEquals(R.drawable.top_round, background(listRow(rex)));
		assertEquals(R.drawable.no_round, background(listRow(max)));
		assertEquals(R.drawable.bottom_round, background(listRow(bea)));
	}

	/**
	 * Reads the drawable resource id that Robolectric recorded for the row's item_relative
	 * background, so the shape can be compared with R.drawable ids.
	 */
	private static int background(android.view.View row) {
		return shadowOf(row.findViewById(R.id.item_relative).getBackground()).getCreatedFromResId();
	}

	/**
	 * Sliding the row first shows the wait dialog, which the SetPswd dialog replaces once the link
	 * is up. The password typed there must reach the collar's state, the preferences file named
	 * after the device address, and the collar's last write.
	 */
	@Test
	public void firstConnectSetsThePassword() {
		Collar rex = collar("Rex-0001");
		slide(listRow(rex));
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != wait, 5000));
		AlertDialog setPassword = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(wait.isShowing());
		assertEquals(list.getString(R.string.SetPswd), shadowOf(setPassword).getTitle());
		((EditText) shadowOf(setPassword).getView()).setText("4321");
		setPassword.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(200);
		assertFalse(attached(setPassword));
		assertEquals("4321", rex.password);
		assertEquals("4321", list.getSharedPreferences(rex.device.getAddress(), 0).getString("Password", null));
		List<Collar.Write> writes = rex.writes;
		byte[] frame = writes.get(writes.size() - 1).value;
		// This is the setting frame that Collar.take parses: AB CD, command 0, payload length 6,
		// the four digits padded with two zeros, then the XOR of all earlier bytes. 0xAB ^ 0xCD is
		// 0x66, and the command and padding zeros add nothing, leaving 0x66 ^ 6 ^ '4' ^ '3' ^ '2'
		// ^ '1'.
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0, 6, '4', '3', '2', '1', 0, 0, 0x66 ^ 6 ^ '4' ^ '3' ^ '2' ^ '1'}, frame);
	}

	/**
	 * Giving the collar password 1111 makes the screen ask for it with EnterPswd. Empty and
	 * seven-character entries raise the length toast, and a wrong four-digit one raises the
	 * password toast; each leaves the dialog attached. Only the matching password closes it, with
	 * the link kept.
	 */
	@Test
	public void anotherPasswordMustBeEntered() {
		Collar rex = collar("Rex-0001");
		rex.password = "1111";
		slide(listRow(rex));
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != wait, 5000));
		AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.EnterPswd), shadowOf(enter).getTitle());
		EditText input = (EditText) shadowOf(enter).getView();
		for (String wrongLength : new String[] {"", "1234567"}) {
			input.setText(wrongLength);
			enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.idle();
			assertEquals("The password length is error!", ShadowToast.getTextOfLatestToast());
			assertTrue(attached(enter));
		}
		input.setText("2222");
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals("The password is error!", ShadowToast.getTextOfLatestToast());
		assertTrue(attached(enter));
		input.setText("1111");
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(attached(enter));
		assertTrue(rex.isLinked());
	}

	/**
	 * connect leaves the ConnectionWait dialog as the latest one and no longer showing, so no
	 * password dialog followed it.
	 */
	@Test
	public void storedPasswordOpensNoDialog() {
		Collar rex = collar("Rex-0001");
		connect(rex);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.ConnectionWait), shadowOf((AlertDialog) wait).getTitle());
		assertFalse(wait.isShowing());
	}

	/**
	 * Cancelling the wait dialog must leave the collar unlinked and LE scanning still registered.
	 * On the second try the link is up while SetPswd shows, and cancelling that dialog must drop
	 * the link.
	 */
	@Test
	public void cancelsDisconnect() {
		Collar rex = collar("Rex-0001");
		slide(listRow(rex));
		AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
		wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(500);
		assertFalse(rex.isLinked());
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		slide(listRow(rex));
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != wait, 5000));
		AlertDialog setPassword = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rex.isLinked());
		setPassword.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(2000);
		assertFalse(rex.isLinked());
		assertFalse(attached(setPassword));
	}

	/**
	 * A disconnect chosen by sliding holds: the collar keeps advertising and is listed again, yet
	 * 2 s later it is still unlinked and its pet state is DISCONNECT.
	 */
	@Test
	public void switchingOffDisconnectsForGood() {
		Collar rex = collar("Rex-0001");
		connect(rex);
		slide(listRow(rex));
		assertTrue(host.await(() -> !rex.isLinked(), 2000));
		listRow(rex);
		host.run(2000);
		assertFalse(rex.isLinked());
		assertEquals(PetItem.ConnectState.DISCONNECT, pet(rex).getConnectState());
	}

	/**
	 * Tapping a connected collar's row only raises a toast. Once rex is disconnected and out of
	 * range, max is the single row. Tapping it finishes the activity with RESULT_OK and max's
	 * device as EXTRA_DEVICE, and LE scanning stops.
	 */
	@Test
	public void rowTapHandsBackAnUnconnectedCollar() {
		Collar rex = collar("Rex-0001");
		connect(rex);
		shadowOf(rows()).performItemClick(0);
		assertEquals("The pet has already been connected", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());

		slide(listRow(rex));
		assertTrue(host.await(() -> !rex.isLinked(), 2000));
		Collar max = collar("Max-0002");
		listRow(max);
		rex.goOutOfRange();
		assertTrue(host.await(() -> rows().getAdapter().getCount() == 1, 4000));
		shadowOf(rows()).performItemClick(0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(max.device, shadowOf(list).getResultIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/**
	 * A collar that drops out and comes back must relink on the List screen, the Training and
	 * AntiLost tabs, and the collar settings screen opened from the Setting list.
	 */
	@Test
	public void reconnectsADroppedCollarOnEveryScreen() {
		Collar rex = collar("Rex-0001");
		connect(rex);
		dropAndReturn(rex);
		host.open("Training");
		dropUnlisted();
		dropAndReturn(rex);
		host.open("AntiLost");
		dropAndReturn(rex);
		Setting_Activity setting = host.open("Setting");
		shadowOf((ListView) setting.findViewById(R.id.roundList)).performItemClick(0);
		host.startNext();
		dropUnlisted();
		dropAndReturn(rex);
	}

	/**
	 * Waits up to 2 s for the pet state to leave CONNECTED and keeps the collar silent 500 ms
	 * longer. It then expects both the link and CONNECTED within 5 s of advertising resuming.
	 */
	private void dropAndReturn(Collar collar) {
		collar.goOutOfRange();
		assertTrue(host.await(() -> pet(collar).getConnectState() != PetItem.ConnectState.CONNECTED, 2000));
		host.run(500);
		collar.comeInRange();
		assertTrue(host.await(() -> collar.isLinked() && pet(collar).getConnectState() == PetItem.ConnectState.CONNECTED, 5000));
	}

	/**
	 * Stays true while the dialog's window is attached, which tells a dialog kept open after a
	 * rejected entry from one that was dismissed.
	 */
	private static boolean attached(Dialog dialog) {
		return dialog.getWindow().getDecorView().isAttachedToWindow();
	}
}
