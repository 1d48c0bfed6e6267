/*
 * Pairs a Bluetooth device with its GATT connection so both can be found together; the constructor
 * logs the device address, so a null device throws.
 */
package com.jalrovan.i.pet;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

public class BtItem {
	
	public static final String TAG = "btItem";

	public BluetoothDevice mBtDevice;
	
	public BluetoothGatt mBtGatt;

	public BtItem(BluetoothDevice cBtDevice, BluetoothGatt cBtGatt) {
		
		Log.i(TAG, "Bt item init:" + cBtDevice.getAddress());
		
		mBtDevice = cBtDevice;
		mBtGatt = cBtGatt;
	}
	
}
