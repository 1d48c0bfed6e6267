/*
 * Keeps device and GATT pairs in a list and answers lookups in both directions with a linear scan
 * that returns the first match. Each device is stored at most once, and the first GATT recorded
 * for it is kept.
 */
package com.jalrovan.i.pet;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BtItemList {
	
	public static final String TAG = "BtItemList";

	public List<BtItem> mBtItemList;
	
	public BtItemList(){
		
		Log.i(TAG, "Bt item List init:");
		
		mBtItemList = new ArrayList();
		
	}
	
	/**
	 * Returns null when no entry matches. The scan also stops early at a null entry, so any
	 * entries after a null are never checked.
	 */
	public BluetoothGatt getBtGattByDevice(BluetoothDevice cBtDevice){
		
		BluetoothGatt cBluetoothGatt = null;
		
		Iterator<BtItem> it = mBtItemList.iterator();
		while (it.hasNext()) {
			BtItem cBtItem = it.next();
			if(cBtItem == null) break;
			if(cBtItem.mBtDevice.equals(cBtDevice)){
				cBluetoothGatt = cBtItem.mBtGatt;
				break;
			}
		}

		return cBluetoothGatt;
	}
	
	/**
	 * Unlike the device lookup, this has no null-entry check, and it compares the GATT objects
	 * with equals.
	 */
	public BluetoothDevice getDeviceByBtGatt(BluetoothGatt cBtGatt){
		
		BluetoothDevice cBluetoothDevice = null;
		
		Iterator<BtItem> it = mBtItemList.iterator();
		while (it.hasNext()) {
			BtItem cBtItem = it.next();
			if(cBtItem.mBtGatt.equals(cBtGatt)){
				cBluetoothDevice = cBtItem.mBtDevice;
				break;
			}
		}
		
		return cBluetoothDevice;
	}
	
	public void addBtDeviceAndGatt(BluetoothDevice cBtDevice, BluetoothGatt cBtGatt){
		
		// The item is built before the duplicate check, so its init log appears even when the
		// device is already listed and nothing is added.
		BtItem newBtItem = new BtItem(cBtDevice, cBtGatt);
		Iterator<BtItem> it = mBtItemList.iterator();
		while (it.hasNext()) {
			BtItem cBtItem = it.next();
			// A device that is already present keeps its original GATT, and the new one is
			// dropped.
			if(cBtItem.mBtDevice.equals(cBtDevice)){
				return;
			}
		}
		Log.i(TAG, "add newBtItem");
		mBtItemList.add(newBtItem);
	}

}
