/*
 * Checks BtItemList's two-way lookup between Bluetooth devices and GATT handles. It uses
 * Robolectric shadow devices and shadow GATT objects, including a repeated device, an unknown
 * device and an unregistered GATT.
 */
package com.jalrovan.i.pet;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BtItemListTest {

	@Test
	public void pairsEachDeviceWithItsFirstGatt() {
		BluetoothDevice rex = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01");
		BluetoothDevice max = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:02");
		BluetoothGatt rexGatt = ShadowBluetoothGatt.newInstance(rex);
		BluetoothGatt maxGatt = ShadowBluetoothGatt.newInstance(max);
		BtItemList items = new BtItemList();
		items.addBtDeviceAndGatt(rex, rexGatt);
		items.addBtDeviceAndGatt(max, maxGatt);
		// A second GATT for a device that is already listed must not replace the first; the next
		// assertion still expects rexGatt.
		items.addBtDeviceAndGatt(rex, ShadowBluetoothGatt.newInstance(rex));
		assertSame(rexGatt, items.getBtGattByDevice(rex));
		assertSame(maxGatt, items.getBtGattByDevice(max));
		assertSame(max, items.getDeviceByBtGatt(maxGatt));
		assertNull(items.getBtGattByDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:03")));
		// A GATT that was never added maps to no device, even when its device is known, so the
		// reverse lookup depends on the GATT instance and not on its device.
		assertNull(items.getDeviceByBtGatt(ShadowBluetoothGatt.newInstance(max)));
	}
}
