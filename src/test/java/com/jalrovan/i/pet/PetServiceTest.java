/*
 * Drives PetService's public calls against a test Collar and checks the replies that come back as
 * handler messages. bind collects a copy of every callback message. The next helper waits for the
 * first message of a given kind and removes it, so repeated reads each consume their own reply.
 * Other tests check the setting frames the collar receives, limits on payload length, password
 * decoding, and advertisement parsing for scans and broadcast mode.
 */
package com.jalrovan.i.pet;

import static com.jalrovan.i.Screens.collar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrovan.i.stubs.Collar;
import com.jalrovan.i.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PetServiceTest {
	private Host host;
	private PetService service;
	private final List<Message> messages = new ArrayList<Message>();

	@Before
	public void bind() {
		host = new Host();
		service = host.service;
		service.setCallbackHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a Message once handleMessage returns, so a copy is stored.
				messages.add(Message.obtain(msg));
			}
		});
		// Every test depends on initialize succeeding before its first call.
		assertTrue(service.initialize());
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Waits up to 2 s, then takes the earliest matching message out of the list, leaving messages
	 * of other kinds in place.
	 */
	private Message next(int what) {
		assertTrue(host.await(() -> find(what) != null, 2000));
		Message message = find(what);
		messages.remove(message);
		return message;
	}

	private Message find(int what) {
		for (Message message : messages) {
			if (message.what == what) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Connects a fresh collar and consumes both the connect and ready messages, so later next
	 * calls see only replies to the test's own requests.
	 */
	private Collar connected() {
		Collar rex = collar("Rex-0001");
		service.connect(rex.device, true);
		next(PetService.PET_CONNECT_MSG);
		next(PetService.PET_READY_MSG);
		return rex;
	}

	private byte[] lastWrite(Collar collar) {
		return collar.writes.get(collar.writes.size() - 1).value;
	}

	@Test
	public void publicCallsReachTheCollarAndAnswerAsMessages() {
		Collar rex = collar("Rex-0001");
		service.connect(rex.device, true);
		assertEquals(rex.device, next(PetService.PET_CONNECT_MSG).getData().getParcelable(BluetoothDevice.EXTRA_DEVICE));
		assertEquals(rex.device, next(PetService.PET_READY_MSG).getData().getParcelable(PetService.EXTRA_DEVICE));
		// The service reports the state through the standard BluetoothProfile constants.
		assertEquals(BluetoothProfile.STATE_CONNECTED, service.get_connect_state(rex.device));

		rex.rssi = -67;
		assertTrue(service.readRssi(rex.device));
		assertEquals(-67, next(PetService.GATT_CHARACTERISTIC_RSSI_MSG).getData().getInt(PetService.EXTRA_RSSI));
		service.readPassword(rex.device);
		// Before anything is saved, this collar holds the password "000000".
		assertArrayEquals("000000".getBytes(), next(PetService.PET_SETTING_RECV_MSG).getData().getByteArray(PetService.PET_SETTING_RECV_VALUE));
		service.readModel(rex.device);
		assertEquals("DT-100", next(PetService.PET_MODEL_RECV_MSG).getData().getString(PetService.PET_MODEL_RECV_VALUE));
		service.readSoftVer(rex.device);
		assertEquals("1.0.2", next(PetService.PET_SW_VER_RECV_MSG).getData().getString(PetService.PET_SW_VER_RECV_VALUE));
		service.readHardVer(rex.device);
		assertEquals("B", next(PetService.PET_HW_VER_RECV_MSG).getData().getString(PetService.PET_HW_VER_RECV_VALUE));

		// Notifications must be enabled before a control write, because the echoed value comes
		// back as a PET_CONTROL_RECV message.
		service.enablePetControlNotification(service.getBtGattByDevice(rex.device));
		assertTrue(rex.notifying);
		service.sendPetCtrl(rex.device, new byte[] {(byte) 0x80, 5, 0});
		assertArrayEquals(new byte[] {(byte) 0x80, 5, 0}, rex.control);
		assertArrayEquals(new byte[] {(byte) 0x80, 5, 0}, next(PetService.PET_CONTROL_RECV_MSG).getData().getByteArray(PetService.PET_CONTROL_RECV_VALUE));

		// Disconnect is confirmed three ways: a message, the reported state, and the collar's own
		// link.
		service.disconnect(rex.device);
		assertEquals(rex.device, next(PetService.PET_DISCONNECT_MSG).getData().getParcelable(BluetoothDevice.EXTRA_DEVICE));
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.get_connect_state(rex.device));
		assertFalse(rex.isLinked());
	}

	@Test
	public void settingFramesCarryCommandLengthPayloadAndXor() {
		Collar rex = connected();
		// A frame is 0xAB 0xCD, a command byte, a length, the payload zero-padded to that length,
		// and then the XOR of every earlier byte. For the password: 0xAB^0xCD = 0x66, then
		// ^0^6^'1'^'2' = 0x63.
		service.savePassword(rex.device, "12".toCharArray());
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0, 6, '1', '2', 0, 0, 0, 0, 0x63}, lastWrite(rex));
		assertEquals("12", rex.password);
		// The name pads to 8 bytes under command 1, so its checksum is 0x66 ^ 1 ^ 8 ^ 'D' ^ 'o' ^
		// 'g'.
		service.saveDeviceName(rex.device, "Dog");
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 1, 8, 'D', 'o', 'g', 0, 0, 0, 0, 0, 0x66 ^ 1 ^ 8 ^ 'D' ^ 'o' ^ 'g'}, lastWrite(rex));
		service.enableFence(rex.device, true);
		// The fence frame has a one-byte payload: 0x66^2^1^1 = 0x64 for on and 0x66^2^1^0 = 0x65
		// for off.
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 2, 1, 1, 0x64}, lastWrite(rex));
		assertTrue(rex.fence);
		service.enableFence(rex.device, false);
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 2, 1, 0, 0x65}, lastWrite(rex));
		assertFalse(rex.fence);

		// Inputs longer than their field (7 password chars, a 9-char name, 4 control bytes) are
		// dropped and produce no write at all.
		int writes = rex.writes.size();
		service.savePassword(rex.device, "1234567".toCharArray());
		service.saveDeviceName(rex.device, "Dog-12345");
		service.sendPetCtrl(rex.device, new byte[] {1, 2, 3, 4});
		assertEquals(writes, rex.writes.size());
	}

	@Test
	public void passwordReadEndsAtTheFirstZeroByte() {
		// A short password is stored zero-padded, and the read stops at the first zero, so only
		// "12" comes back; a full six-char value comes back whole.
		Collar rex = connected();
		rex.password = "12";
		service.readPassword(rex.device);
		assertArrayEquals("12".getBytes(), next(PetService.PET_SETTING_RECV_MSG).getData().getByteArray(PetService.PET_SETTING_RECV_VALUE));
		rex.password = "123456";
		service.readPassword(rex.device);
		assertArrayEquals("123456".getBytes(), next(PetService.PET_SETTING_RECV_MSG).getData().getByteArray(PetService.PET_SETTING_RECV_VALUE));
	}

	@Test
	public void scanReportsOnlyEightByteShortNames() {
		// Each scan record is a chain of length/type/data structures. Only a type 8 (shortened
		// local name) holding exactly eight bytes is reported. A leading zero length, a 7-byte
		// name, a type 9 complete name and a truncated record are all rejected, while a preceding
		// type 0x19 structure is skipped over.
		service.scan(true);
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		scan.onLeScan(device, -70, new byte[] {0, 9, 8, 'R', 'e', 'x', '-', '0', '0', '0', '1'});
		scan.onLeScan(device, -70, new byte[] {2, 1, 6, 8, 8, 'R', 'e', 'x', '-', '0', '0', '1', 0});
		scan.onLeScan(device, -70, new byte[] {2, 1, 6, 9, 9, 'R', 'e', 'x', '-', '0', '0', '0', '1', 0});
		scan.onLeScan(device, -70, new byte[] {2, 1, 6, 9, 8, 'R', 'e', 'x', '-', '0'});
		scan.onLeScan(device, -70, new byte[] {3, 0x19, 0, 0, 9, 8, 'R', 'e', 'x', '-', '0', '0', '0', '1', 0, 0});
		// Flushes the main looper so that any found messages are delivered before they are
		// checked.
		host.idle();
		Message found = next(PetService.GATT_DEVICE_FOUND_MSG);
		assertEquals("Rex-0001", found.getData().getString(PetService.EXTRA_DEV_NAME));
		assertEquals(-70, found.getData().getInt(PetService.EXTRA_RSSI));
		assertEquals(device, found.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE));
		// The single report was removed by next, so none of the other records produced one.
		assertEquals(null, find(PetService.GATT_DEVICE_FOUND_MSG));
	}

	@Test
	public void broadcastModeIsAFlagsFieldWithNeitherDiscoverableBit() {
		// Broadcast mode means a flags structure (type 1) whose value has neither of the two low
		// discoverable bits set. A value of 4 passes, while 6 and 1 fail. The flags may follow
		// other structures, and a missing flags structure or a leading zero length gives false.
		assertTrue(service.checkIfBroadcastMode(new byte[] {2, 1, 4, 0, 0}));
		assertTrue(service.checkIfBroadcastMode(new byte[] {3, 0x19, 0, 0, 2, 1, 0, 0}));
		assertFalse(service.checkIfBroadcastMode(new byte[] {2, 1, 6, 0, 0}));
		assertFalse(service.checkIfBroadcastMode(new byte[] {2, 1, 1, 0, 0}));
		assertFalse(service.checkIfBroadcastMode(new byte[] {9, 8, 'R', 'e', 'x', '-', '0', '0', '0', '1', 0}));
		assertFalse(service.checkIfBroadcastMode(new byte[] {0, 2, 1, 4, 0}));
	}
}
