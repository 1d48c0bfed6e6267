/*
 * Exercises PetItemList's bookkeeping for pets keyed by Bluetooth address. It covers positions
 * counted within the connected or fenced subset, the training and fence flags set through those
 * positions, and the expiry of pets that have not been heard from. The add helper requires every
 * address to be new and returns the stored item.
 */
package com.jalrovan.i.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jalrovan.i.pet.PetItem.ConnectState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PetItemListTest {
	private final PetItemList pets = new PetItemList();

	private PetItem add(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		assertTrue(pets.addDevice(device, address, null));
		return pets.getPetItemByAddress(address);
	}

	@Test
	public void positionsCountOnlyTheirOwnKindOfPet() {
		PetItem gone = add("00:00:00:00:00:01");
		PetItem first = add("00:00:00:00:00:02");
		PetItem idle = add("00:00:00:00:00:03");
		PetItem second = add("00:00:00:00:00:04");
		// Removing a pet leaves it in the list, so position 0 below still finds it; the later test
		// shows the state it is left in.
		pets.removeDevice(gone.petDevice);
		first.setConnectState(ConnectState.CONNECTED);
		second.setConnectState(ConnectState.CONNECTED);

		assertSame(gone, pets.getPetItemByPosition(0));
		// Connected positions skip pets that are not connected: index 0 is first and index 1 is
		// second, so index 2 finds nothing.
		assertSame(second, pets.getConnectedPetItemByPosition(1));
		assertNull(pets.getConnectedPetItemByPosition(2));
		assertEquals(2, pets.getConnectedCount());
		List<PetItem> shown = new ArrayList<PetItem>(Arrays.asList(gone));
		// The call clears the passed list and refills it with every pet that has not disappeared,
		// in insertion order; gone, which was there beforehand, is dropped.
		pets.getDispPetItem(shown);
		assertEquals(Arrays.asList(first, idle, second), shown);
		pets.getConnectedPetItemList(shown);
		assertEquals(Arrays.asList(first, second), shown);

		// Training is set by connected position and is exclusive: second becomes the trainee and
		// first is cleared. A position with no connected pet leaves no trainee at all.
		pets.setIsTrainingByPosition(1);
		assertSame(second, pets.getTrainingPetItem());
		assertFalse(first.getIsTraining());
		pets.setIsTrainingByPosition(2);
		assertNull(pets.getTrainingPetItem());

		idle.setIsAntiLostFence(true);
		// Setting the fence by position also clears the flag on pets outside that connected
		// position, which is why idle loses the flag it was given just before.
		pets.setIsAntilostFenceByPosition(1, true);
		assertFalse(idle.getIsAntiLostFence());
		assertEquals(1, pets.getAntilostFenceCount());
		assertSame(second, pets.getAntilostFencePetItemByPosition(0));
	}

	@Test
	public void addingRestoresADisappearedPetAndSilentOnesExpireAfterTwoSeconds() throws InterruptedException {
		PetItem silent = add("00:00:00:00:00:01");
		// A repeated address is refused and does not add a second entry.
		assertFalse(pets.addDevice(silent.petDevice, "again", null));
		assertEquals(1, pets.getDeviceCount());
		pets.removeDevice(silent.petDevice);
		assertEquals(ConnectState.DISPEAR, silent.getConnectState());
		// Adding a disappeared pet again succeeds and brings it back as DISCONNECT.
		assertTrue(pets.addDevice(silent.petDevice, "again", null));
		assertEquals(ConnectState.DISCONNECT, silent.getConnectState());

		PetItem connected = add("00:00:00:00:00:02");
		connected.setConnectState(ConnectState.CONNECTED);
		// The waits bracket a two-second timeout: after 1.5 s nothing has expired, and after about
		// 2.2 s the restored pet has. Heard is added just before the sweep, so it counts as fresh,
		// and the connected pet is exempt.
		Thread.sleep(1500);
		assertFalse(pets.removeDisconnectDevice());
		Thread.sleep(700);
		PetItem heard = add("00:00:00:00:00:03");
		assertTrue(pets.removeDisconnectDevice());
		assertEquals(ConnectState.DISPEAR, silent.getConnectState());
		assertEquals(ConnectState.CONNECTED, connected.getConnectState());
		assertEquals(ConnectState.DISCONNECT, heard.getConnectState());
	}
}
