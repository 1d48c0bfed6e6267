package com.jalrovan.i.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.jalrovan.i.pet.PetService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the dog-training collar, a Bluetooth LE device these machines lack. A plain
 * replacement written from what PetService sends and expects, not a model of real firmware: while
 * in range it advertises its 8-byte name again and again to the phone's LE scans; when the phone
 * connects it offers the pet service and the device information service and reports the link a
 * moment later; it answers reads from its own state and takes the framed writes. CollarGatt, the
 * shadow of the phone's BluetoothGatt, carries the GATT calls to it.
 */
public class Collar {
	static final long ADVERTISING_INTERVAL_MS = 200;
	/** Collars whose link is up: the phone's BluetoothManager reports these as connected. */
	static final List<Collar> linked = new ArrayList<Collar>();

	/** A write the collar took, and when (System.currentTimeMillis()). */
	public static class Write {
		public final long time;
		public final UUID uuid;
		public final byte[] value;

		Write(long time, UUID uuid, byte[] value) {
			this.time = time;
			this.uuid = uuid;
			this.value = value;
		}
	}

	public final BluetoothDevice device;
	public final String model;
	public final String software;
	public final String hardware;
	public volatile int rssi = -50;
	public volatile String password = "000000";
	public volatile boolean fence;
	public volatile boolean notifying;
	/** Auto-bark, shock and vibrate as the last control write left them. */
	public final byte[] control = new byte[3];
	public final List<Write> writes = Collections.synchronizedList(new ArrayList<Write>());
	byte[] name;
	volatile boolean inRange;
	BluetoothGatt gatt;
	final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
				callback.onLeScan(device, rssi, scanRecord());
			}
			handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
		}
	};

	public Collar(String address, String name, String model, String software, String hardware) {
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		this.name = Arrays.copyOf(name.getBytes(), 8);
		this.model = model;
		this.software = software;
		this.hardware = hardware;
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			CollarGatt collarGatt = Shadow.extract(gatt);
			collarGatt.collar = this;
			collarGatt.addDiscoverableService(petService());
			collarGatt.addDiscoverableService(deviceInfoService());
			gatt.connect();
		});
	}

	public String name() {
		return new String(name);
	}

	public boolean isLinked() {
		return linked.contains(this);
	}

	/** Starts advertising. */
	public void comeInRange() {
		inRange = true;
		handler.removeCallbacks(advertise);
		handler.post(advertise);
	}

	/** Stops advertising and drops the link, as a collar carried away does. */
	public void goOutOfRange() {
		inRange = false;
		handler.removeCallbacks(advertise);
		if (gatt != null) {
			((CollarGatt) Shadow.extract(gatt)).disconnect();
		}
	}

	/** Advertising data: the flags field, then the short local name field (AD type 0x08). */
	byte[] scanRecord() {
		byte[] record = new byte[31];
		record[0] = 2;
		record[1] = PetService.ADV_DATA_FLAG;
		record[2] = 6;
		record[3] = 9;
		record[4] = PetService.GAP_ADTYPE_LOCAL_NAME_SHORT;
		System.arraycopy(name, 0, record, 5, 8);
		return record;
	}

	byte[] read(UUID uuid) {
		if (uuid.equals(PetService.PET_SETTING_CHARAC)) {
			return Arrays.copyOf(password.getBytes(), 6);
		} else if (uuid.equals(PetService.PET_MODEL_CHARAC)) {
			return model.getBytes();
		} else if (uuid.equals(PetService.PET_SW_VER_CHARAC)) {
			return software.getBytes();
		} else if (uuid.equals(PetService.PET_HW_VER_CHARAC)) {
			return hardware.getBytes();
		}
		return null;
	}

	/** Control writes of 3 bytes set the control state; setting writes are AB CD command length payload XOR. */
	void take(UUID uuid, byte[] value) {
		writes.add(new Write(System.currentTimeMillis(), uuid, value.clone()));
		if (uuid.equals(PetService.PET_CONTROL_CHARAC) && value.length == 3) {
			System.arraycopy(value, 0, control, 0, 3);
		} else if (uuid.equals(PetService.PET_SETTING_CHARAC) && isFrame(value)) {
			byte[] payload = Arrays.copyOfRange(value, 4, value.length - 1);
			if (value[2] == 0) {
				password = new String(payload).split("\0")[0];
			} else if (value[2] == 1) {
				name = Arrays.copyOf(payload, 8);
			} else if (value[2] == 2) {
				fence = payload[0] == 1;
			}
		}
	}

	static boolean isFrame(byte[] value) {
		if (value.length < 5 || value[0] != (byte) 0xAB || value[1] != (byte) 0xCD || value[3] != value.length - 5) {
			return false;
		}
		byte xor = 0;
		for (int i = 0; i < value.length - 1; i++) {
			xor ^= value[i];
		}
		return xor == value[value.length - 1];
	}

	static void reportLinks() {
		ShadowBluetoothManager.reset();
		BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
		for (Collar collar : linked) {
			shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, collar.device);
		}
	}

	private static BluetoothGattService petService() {
		BluetoothGattService service = new BluetoothGattService(PetService.PET_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(PetService.PET_CONTROL_CHARAC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		control.addDescriptor(new BluetoothGattDescriptor(PetService.CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(control);
		service.addCharacteristic(new BluetoothGattCharacteristic(PetService.PET_SETTING_CHARAC,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		return service;
	}

	private static BluetoothGattService deviceInfoService() {
		BluetoothGattService service = new BluetoothGattService(PetService.PET_DEV_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : new UUID[] {PetService.PET_MODEL_CHARAC, PetService.PET_SW_VER_CHARAC, PetService.PET_HW_VER_CHARAC}) {
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
					BluetoothGattCharacteristic.PERMISSION_READ));
		}
		return service;
	}
}
