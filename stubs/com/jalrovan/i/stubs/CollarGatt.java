package com.jalrovan.i.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.jalrovan.i.pet.PetService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * Part of the collar stand-in: the shadow of the phone's BluetoothGatt (given in
 * robolectric.properties), which carries each GATT call to the Collar it was opened to. Links come
 * up a moment after the request and only while the collar is in range; reads are answered from the
 * collar's state and writes are handed to it.
 */
@Implements(BluetoothGatt.class)
public class CollarGatt extends ShadowBluetoothGatt {
	static final long LINK_DELAY_MS = 50;

	@RealObject
	private BluetoothGatt gatt;
	Collar collar;
	private final Runnable linkUp = this::linkUp;

	@Implementation
	@Override
	protected boolean connect() {
		if (collar == null || !collar.inRange) {
			return false;
		}
		collar.handler.postDelayed(linkUp, LINK_DELAY_MS);
		return true;
	}

	private void linkUp() {
		if (!collar.inRange || isConnected()) {
			return;
		}
		collar.gatt = gatt;
		Collar.linked.add(collar);
		Collar.reportLinks();
		super.connect();
	}

	/** Cancels a pending link, or drops the link and reports it. */
	@Implementation
	@Override
	protected void disconnect() {
		if (collar != null) {
			collar.handler.removeCallbacks(linkUp);
		}
		if (isConnected()) {
			Collar.linked.remove(collar);
			Collar.reportLinks();
			super.disconnect();
		}
	}

	@Implementation
	@Override
	protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (!isConnected()) {
			return false;
		}
		characteristic.setValue(collar.read(characteristic.getUuid()));
		return readIncomingCharacteristic(characteristic);
	}

	@Implementation
	@Override
	protected boolean readRemoteRssi() {
		if (!isConnected()) {
			return false;
		}
		setRssi(collar.rssi);
		return super.readRemoteRssi();
	}

	/** With notifications on, the collar answers a control write by notifying its new state. */
	@Implementation
	@Override
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (!isConnected()) {
			return false;
		}
		byte[] value = characteristic.getValue().clone();
		collar.take(characteristic.getUuid(), value);
		boolean written = super.writeCharacteristic(characteristic);
		if (collar.notifying && characteristic.getUuid().equals(PetService.PET_CONTROL_CHARAC)) {
			characteristic.setValue(value);
			getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
		}
		return written;
	}

	@Implementation
	@Override
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		if (!isConnected()) {
			return false;
		}
		if (descriptor.getUuid().equals(PetService.CCC)) {
			collar.notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}
		return super.writeDescriptor(descriptor);
	}
}
