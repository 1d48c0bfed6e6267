/*
 * Tests behaviour of a single PetItem: its running RSSI average, an alarm whose sound cannot load,
 * and the timed fence sequence it writes to a Collar through the Host's PetService. The fence test
 * connects the collar first, then keeps only the writes that change the collar's state, each with
 * its time since the start.
 */
package com.jalrovan.i.pet;

import static com.jalrovan.i.Screens.collar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.jalrovan.i.stubs.Collar;
import com.jalrovan.i.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PetItemTest {

	@Test
	public void averageIsTheTruncatedMeanOfTheLastEightReadings() {
		PetItem pet = new PetItem(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01"), "Rex-0001", null);
		// A new pet averages 80 across eight readings. Setting index 3 to 87 gives 647/8 = 80.875,
		// which truncates to 80; setting index 5 to 89 as well gives 656/8 = 82.
		assertEquals(80, pet.getAverigeRssi());
		pet.aRssiAbs[3] = 87;
		assertEquals(80, pet.getAverigeRssi());
		pet.aRssiAbs[5] = 89;
		assertEquals(82, pet.getAverigeRssi());
	}

	@Test
	public void alarmWhoseSoundCannotLoadDoesNotStart() {
		new Host(); // media players as the phone has them
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("00:00:00:00:00:02", 0);
		// The stored alarm sound points at a media entry that does not exist, so the player cannot
		// be prepared.
		preferences.edit().putString("AlarmSound", "content://media/internal/audio/media/404").commit();
		PetItem pet = new PetItem(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:02"), "Rex-0001", preferences);
		assertFalse(pet.alarmStart(RuntimeEnvironment.getApplication()));
		// Stopping an alarm that never started also reports false.
		assertFalse(pet.alarmStop());
	}

	/** Vibrate from 0 s, shock from 1.5 s, off from 3 s, vibrate from 8 s, shock from 9.5 s, off from 11.5 s. */
	@Test
	public void fenceSequenceRunsOnceAndStopsWithZeros() {
		Host host = new Host();
		Collar rex = collar("Rex-0001");
		host.service.setCallbackHandler(new Handler(Looper.getMainLooper()));
		host.service.initialize();
		host.service.connect(rex.device, true);
		assertTrue(host.await(rex::isLinked, 2000));
		PetItem pet = new PetItem(rex.device, "Rex-0001", null);
		// The collar's expected bytes below were recorded with this intensity set.
		pet.setShakeVibreteIntensity(130);
		long start = System.currentTimeMillis();
		pet.fenceStart(host.service);
		host.run(12600);
		List<Long> changes = new ArrayList<Long>();
		List<byte[]> states = new ArrayList<byte[]>();
		// The collar starts at zero, so a resend that runs before the first step changes nothing.
		for (Collar.Write write : new ArrayList<Collar.Write>(rex.writes)) {
			// A write counts only if it differs from the previous recorded state, and the first
			// one is compared against all zeros.
			if (!Arrays.equals(states.isEmpty() ? new byte[3] : states.get(states.size() - 1), write.value)) {
				changes.add(write.time - start);
				states.add(write.value);
			}
		}
		byte[] off = {0, 0, 0};
		byte[][] expected = {{0, 2, 0}, {2, 0, 0}, off, {0, 2, 0}, {2, 0, 0}, off};
		long[] at = {0, 1500, 3000, 8000, 9500, 11500};
		assertEquals(expected.length, states.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], states.get(i));
			// Each change may land up to 100 ms early or 1000 ms late against its scheduled time,
			// which allows for the host's step timing.
			assertTrue("change " + i + " at " + changes.get(i), changes.get(i) >= at[i] - 100 && changes.get(i) <= at[i] + 1000);
		}
		// After the stop, one second lets any pending write arrive; the next second must then add
		// no writes, which shows the sequence does not restart.
		pet.fenceStop();
		host.run(1000);
		int writes = rex.writes.size();
		host.run(1000);
		assertEquals(writes, rex.writes.size());
		host.stop();
	}
}
