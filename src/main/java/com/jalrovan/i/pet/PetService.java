/*
 * Runs a bound Android service that scans for, connects to and talks with pet devices over
 * Bluetooth Low Energy. A client binds, calls initialize, sets a Handler with setCallbackHandler,
 * and then calls scan, connect and the read, write and notify methods with a BluetoothDevice. Each
 * device and its BluetoothGatt are kept as a pair in a static list, so per-device calls look up
 * the GATT handle and GATT callbacks can map it back to a device. Scan and GATT callbacks do not
 * return results directly. They post Messages with Bundle extras to the client's Handler. Setting
 * writes use a framed format with a two-byte header, a command, a length, the payload and an XOR
 * checksum.
 */
package com.jalrovan.i.pet;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Clients get this instance through LocalBinder and call it directly, so all of its methods run on
 * the caller's thread, while the GATT and scan callbacks run on Bluetooth binder threads.
 */
public class PetService extends Service {
	static final String TAG = "PetService";
	/**
	 * Payload sizes for the setting frames. Each frame adds CMD_PAD_LENGTH bytes for the two
	 * header bytes, the command byte, the length byte and the trailing XOR checksum.
	 */
	private static final int PASSWORD_LENGTH_MAX = 6;
	private static final int DEVICE_NAME_LENGTH_MAX = 8;
	private static final int ENABLE_FENCE_MAX = 1;
	/**
	 * Command codes written to byte 2 of a setting frame.
	 */
	private static final int CMD_PSWD_CHANGE  = 0;
	private static final int CMD_DEV_NAME_CHANGE  = 1;
	private static final int CMD_SWITCH_FENCE  = 2;
	private static final int CMD_PAD_LENGTH = 5;
	private static final int PET_CTRL_LENGTH = 3;
	/**
	 * Keys for the Bundle extras attached to Messages posted to the callback handler.
	 */
	public static final String EXTRA_ADDR    = "ADDRESS";
    public static final String EXTRA_CONNECTED = "CONNECTED";
	public static final String EXTRA_RSSI    = "RSSI";
	public static final String EXTRA_SOURCE  = "SOURCE";
	public static final String EXTRA_UUID    = "UUID";
	public static final String EXTRA_VALUE   = "VALUE";
	public static final String EXTRA_STATUS  = "STATUS";
	public static final String EXTRA_DEVICE  = "DEVICE";
	public static final String EXTRA_DEV_NAME  = "DEV_NAME";
    public static final String PET_SETTING_RECV_VALUE  = "pet.setting.recv.value";
    public static final String PET_MODEL_RECV_VALUE  = "pet.model.recv.value";
	public static final UUID PET_SERVICE = UUID.fromString("b916b9b4-f7f8-466f-beae-7867a7d14fbe");
	public static final UUID PET_CONTROL_CHARAC = UUID.fromString("bd98ac13-63c4-474d-bb3c-5bcffb0798e2");
	public static final UUID PET_SETTING_CHARAC = UUID.fromString("d068febb-fbba-4168-b85f-a16331a09f46");
	public static final UUID PET_DEV_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	public static final UUID PET_MODEL_CHARAC = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
	public static final UUID PET_SW_VER_CHARAC = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
	public static final UUID PET_HW_VER_CHARAC = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final String PET_CONTROL_RECV_VALUE = "pet.control.recv.value";
	public static final String PET_RSSI_RECV_VALUE = "pet.rssi.recv.value";
	public static final String PET_SW_VER_RECV_VALUE = "pet.sw.ver.recv.value";
	public static final String PET_HW_VER_RECV_VALUE = "pet.hw.ver.recv.value";
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Values for Message.what on Messages posted to the callback handler. The receiver switches on
     * these to know which Bundle keys are present.
     */
    public static final int GATT_DEVICE_FOUND_MSG = 4;
    public static final int PET_CONNECT_MSG = 1;
    public static final int PET_DISCONNECT_MSG = 2;
    public static final int PET_READY_MSG = 3;
    public static final int GATT_CHARACTERISTIC_RSSI_MSG = 5;
    public static final int PET_CONTROL_RECV_MSG = 6;
    public static final int PET_SETTING_RECV_MSG = 7;
    public static final int PET_MODEL_RECV_MSG = 8;
    public static final int PET_SW_VER_RECV_MSG = 9;
    public static final int PET_HW_VER_RECV_MSG = 10;
    /**
     * Advertising-data constants used to parse scan records: the AD type for flags, the mask for
     * the limited and general discoverable bits, and the AD type for a shortened local name.
     */
    public static final int ADV_DATA_FLAG = 1;
	public static final int LIMITED_AND_GENERAL_DISC_MASK = 3;
	public static final int GAP_ADTYPE_LOCAL_NAME_SHORT = 8;
	/**
	 * Source tags for a found device. The scan callback marks its results with DEVICE_SOURCE_SCAN.
	 */
	public static final int DEVICE_SOURCE_SCAN = 7;
	public static final int DEVICE_SOURCE_BONDED = 8;
	public static final int DEVICE_SOURCE_CONNECTED = 9;
	/**
	 * Shared by all instances because it is static. It holds one entry per device and is created
	 * by initialize, which must run before any lookup iterates it.
	 */
	public static List<BtItem> mBtItemList;
	/**
	 * Target of every posted Message. Message.sendToTarget throws on a null target, so this must
	 * be set before scanning or connecting.
	 */
	private Handler mCallbackHandler = null;
	/**
	 * Set to true by enablePetControlNotification before the control characteristic is looked up.
	 */
	public boolean isNoti = false;
	private final IBinder binder = new LocalBinder();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Returned from onBind so clients in the same process can reach the service object directly.
	 */
	public class LocalBinder extends Binder {
		public PetService getService() {
			return PetService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops an LE scan that may still be running. This does nothing if initialize never
		// obtained an adapter, because scan checks for one.
		scan(false);
	}

	/**
	 * Returns false when the BluetoothManager or adapter is unavailable. Callers should stop
	 * there, because connect, scan and disconnect then do nothing. The manager and the device list
	 * are created only once, while the adapter is fetched again on every call.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		if(null == mBtItemList) {
			mBtItemList = new ArrayList<BtItem>();
		}

		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void setCallbackHandler(Handler mHandler) {
        Log.d(TAG, "Call back Handler set");
		mCallbackHandler = mHandler;
	}
	
	/**
	 * Linear search by device equality. A null entry ends the search early. Returns null when the
	 * device was never connected through connect, and every per-device method treats that as "not
	 * available" and does nothing.
	 */
	public BluetoothGatt getBtGattByDevice(BluetoothDevice btDevice) {
		BluetoothGatt btGatt = null;
		
		for (BtItem btItem : mBtItemList) {			
			if( null == btItem ) {
				break;
			}
			if (btItem.mBtDevice.equals(btDevice)) {
				btGatt = btItem.mBtGatt;
				break;
			}
		}
		
		return btGatt;
	}
	
	/**
	 * Reverse lookup used by the GATT callbacks, which receive only the BluetoothGatt. Returns
	 * null when no entry holds that handle.
	 */
	public BluetoothDevice getDeviceByBtGatt(BluetoothGatt btGatt) {
		BluetoothDevice btDevice = null;
		
		for (BtItem btItem : mBtItemList) {			
			if (btItem.mBtGatt.equals(btGatt)) {
				btDevice = btItem.mBtDevice;
				break;
			}	
		}
		
		return btDevice;
	}
	
	/**
	 * Duplicate devices are ignored, so the first GATT handle stored for a device stays in use.
	 * New entries are appended.
	 */
	public void addBtDeviceAndGatt(BluetoothDevice btDevice, BluetoothGatt btGatt) {
		boolean isExisted = false;
		
		BtItem newBtItem = new BtItem(btDevice, btGatt);
		
		for (BtItem btItem : mBtItemList) {
			
			if (btItem.mBtDevice.equals(btDevice)) {
				isExisted = true;
				break;
			}
		}
		
		if(false == isExisted) {
			Log.i(TAG, "add newBtItem");
    		mBtItemList.add(newBtItem);
    	}
		
		
	}

	/**
	 * A known device reconnects through its stored GATT handle. An unknown device gets a new GATT
	 * connection, which is registered so callbacks can resolve it.
	 */
	public void connect(BluetoothDevice device, boolean autoconnect) {
		
		if (mBluetoothAdapter == null || device == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return;
		}
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		// Previously connected device. Try to reconnect.
		if (mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			mBluetoothGatt.connect();
			return;
		}

		// connecting to a new device.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		addBtDeviceAndGatt(device, mBluetoothGatt);
		
		Log.d(TAG, "Trying to create a new connection.");
	}

	// Disconnect an existing connection or cancel a pending connection. The disconnection result will callback.
	public void disconnect(BluetoothDevice device) {
		
		// A device without a stored GATT handle returns with only a log entry.
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		
		mBluetoothGatt.disconnect();
	}

	/**
	 * The same mLeScanCallback object is passed to start and stop, because stopLeScan identifies
	 * the scan by its callback.
	 */
	public void scan(boolean start) {
		Log.i(TAG, "scan:"+start);
		if (mBluetoothAdapter != null) {
			if (start) {
			    mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
			    mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/**
	 * Returns whether the RSSI read request was accepted. The value itself arrives later in
	 * onReadRemoteRssi as GATT_CHARACTERISTIC_RSSI_MSG.
	 */
	public boolean readRssi(BluetoothDevice device) {

		boolean b = false;
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			if (null != mBluetoothGatt) {
				b = mBluetoothGatt.readRemoteRssi();
			}
		}

		return b;
	}
	
	/**
	 * Writes the caller's bytes to the control characteristic unchanged, with no header or
	 * checksum. A null device throws at the address log line.
	 */
	public void sendPetCtrl(BluetoothDevice device, byte[] petCtrlData) {
		Log.i(TAG,"sendPetCtrl:"+Arrays.toString(petCtrlData));
		
		Log.i(TAG,"sendPetCtrl dev:"+device.getAddress());
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			
			BluetoothGattService mPetService = mBluetoothGatt.getService(PET_SERVICE);
			if (mPetService == null) {
				Log.e(TAG, "PET service not found!");
			} else {
				BluetoothGattCharacteristic mControlCharac = mPetService.getCharacteristic(PET_CONTROL_CHARAC);
				if (mControlCharac == null) {
					Log.e(TAG, "PET control charateristic not found!");
				} else {
					// Any length other than 3 is dropped after logging.
					if( PET_CTRL_LENGTH != petCtrlData.length ) {
						Log.e(TAG, "Error pet control data:%@"+petCtrlData.toString());
						return;
					}
					mControlCharac.setValue(petCtrlData);
					mBluetoothGatt.writeCharacteristic(mControlCharac);   
				}
			}		
		}
	}

	/**
	 * Builds an 11-byte frame: 0xAB, 0xCD, command 0, length 6, the password bytes at indexes 4 to
	 * 9 with zeros after them, and the XOR of bytes 0 to 9 at index 10. Each char is cast to byte,
	 * keeping only its low 8 bits.
	 */
	public void savePassword(BluetoothDevice device, char[] password) {
		
		Log.i(TAG,"savePassword:"+password.toString());
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			
			BluetoothGattService mPetService = mBluetoothGatt.getService(PET_SERVICE);
			if (mPetService == null) {
				Log.e(TAG, "PET service not found!");
			} else {
				BluetoothGattCharacteristic mSettingCharac = mPetService.getCharacteristic(PET_SETTING_CHARAC);
				if (mSettingCharac == null) {
					Log.e(TAG, "PET setting charateristic not found!");
				} else {
					// Passwords longer than 6 characters are rejected. Shorter ones are
					// zero-padded, and onCharacteristicRead cuts the read-back value at the first
					// zero byte.
					if( PASSWORD_LENGTH_MAX < password.length) {
						Log.e(TAG, "Error password:%@"+password.toString());
						return;
					}
					
					byte[] sendValue = new byte[PASSWORD_LENGTH_MAX + CMD_PAD_LENGTH];
					
					for(int i = 0; i < (PASSWORD_LENGTH_MAX + CMD_PAD_LENGTH); i++) {
						sendValue[i] = 0;
					}
					
					sendValue[0] = (byte)0xAB;
					sendValue[1] = (byte)0xCD;
					sendValue[2] = CMD_PSWD_CHANGE; //command                                           					
					// The length field is always the maximum of 6, not the actual password length.
					sendValue[3] = PASSWORD_LENGTH_MAX;
					for(int i = 0; i < password.length; i++) {
						sendValue[i+4] = (byte)password[i];
					}
					
					// Example for password "12": 0xAB^0xCD=0x66, ^0x00=0x66, ^0x06=0x60,
					// ^0x31=0x51, ^0x32=0x63, and the zero padding changes nothing, so index 10 is
					// 0x63.
					sendValue[10] = calculateXor(sendValue, (byte)10);
					mSettingCharac.setValue(sendValue);
					mBluetoothGatt.writeCharacteristic(mSettingCharac);
					Log.i(TAG,"save pswd: "+sendValue.toString());
				}
			}	
		}

	}
	
	/**
	 * Builds a 13-byte frame: 0xAB, 0xCD, command 1, length 8, the name bytes at indexes 4 to 11
	 * with zero padding, and the XOR of bytes 0 to 11 at index 12.
	 */
	public void saveDeviceName(BluetoothDevice device, String deviceName) {
		
		Log.i(TAG,"save pet Name:"+deviceName);
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			BluetoothGattService mPetService = mBluetoothGatt.getService(PET_SERVICE);
			if (mPetService == null) {
				Log.e(TAG, "PET service not found!");
			} else {
				BluetoothGattCharacteristic mSettingCharac = mPetService.getCharacteristic(PET_SETTING_CHARAC);
				if (mSettingCharac == null) {
					Log.e(TAG, "PET setting charateristic not found!");
				} else {
					// length() counts UTF-16 chars, and each char is cast to a byte below, so only
					// names of up to 8 chars fit and only the low 8 bits of each char are sent.
					if(DEVICE_NAME_LENGTH_MAX < deviceName.length()) {
						Log.e(TAG, "device name error: "+deviceName.toString());
						return;
					}
				    
					byte[] sendValue = new byte[DEVICE_NAME_LENGTH_MAX + CMD_PAD_LENGTH];
					
					for(int i = 0; i < (DEVICE_NAME_LENGTH_MAX + CMD_PAD_LENGTH); i++) {
						sendValue[i] = 0;
					}
					
					sendValue[0] = (byte)0xAB;
					sendValue[1] = (byte)0xCD;
					sendValue[2] = CMD_DEV_NAME_CHANGE; //command                                           					
					sendValue[3] = DEVICE_NAME_LENGTH_MAX;
					
					char[] caDeviceName = deviceName.toCharArray();
					for(int i = 0; i < deviceName.length(); i++) {
						sendValue[i+4] = (byte)caDeviceName[i];
					}
					
					// The checksum index equals the frame length minus one, so every byte before
					// it is covered.
					sendValue[12] = calculateXor(sendValue, (byte)12);
					
					mSettingCharac.setValue(sendValue);
					mBluetoothGatt.writeCharacteristic(mSettingCharac);
					Log.i(TAG,"save dev name: "+sendValue.toString());
				}
			}
		}
	}
	
	/**
	 * Builds a 6-byte frame: 0xAB, 0xCD, command 2, length 1, a flag byte of 1 or 0, and the XOR
	 * checksum. A null Boolean throws at the log line.
	 */
	public void enableFence(BluetoothDevice device, Boolean bFenceEnable) {
		
		Log.i(TAG,"enableFence:"+bFenceEnable.toString());
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			BluetoothGattService mPetService = mBluetoothGatt.getService(PET_SERVICE);
			if (mPetService == null) {
				Log.e(TAG, "PET service not found!");
			} else {
				BluetoothGattCharacteristic mSettingCharac = mPetService.getCharacteristic(PET_SETTING_CHARAC);
				if (mSettingCharac == null) {
					Log.e(TAG, "PET setting charateristic not found!");
				} else {
					byte[] sendValue = new byte[ENABLE_FENCE_MAX + CMD_PAD_LENGTH];
					
					for(int i = 0; i < (ENABLE_FENCE_MAX + CMD_PAD_LENGTH); i++) {
						sendValue[i] = 0;
					}
					
					sendValue[0] = (byte)0xAB;
					sendValue[1] = (byte)0xCD;
					sendValue[2] = CMD_SWITCH_FENCE; //command                                           					
					sendValue[3] = ENABLE_FENCE_MAX;
					if(bFenceEnable) {
						sendValue[4] = 1;
					} else {
						sendValue[4] = 0;
					}
					
					// Example: 0x66^0x02^0x01 = 0x65, so the checksum is 0x64 when enabling and
					// 0x65 when disabling.
					sendValue[5] = calculateXor(sendValue, (byte)5);
					
					mSettingCharac.setValue(sendValue);
					mBluetoothGatt.writeCharacteristic(mSettingCharac);
					Log.i(TAG,"enable fence: "+sendValue);
				}
			}
		}
	}

	/**
	 * Only issues the read. The value comes back in onCharacteristicRead as PET_SETTING_RECV_MSG,
	 * with the bytes before the first zero.
	 */
	public void readPassword(BluetoothDevice device) {
		Log.i(TAG,"readPassword");
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			BluetoothGattService mPetService = mBluetoothGatt.getService(PET_SERVICE);
			if(mPetService == null) {
				Log.e(TAG,"mPetService = null");
			} else {
				BluetoothGattCharacteristic mSettingCharac = mPetService.getCharacteristic(PET_SETTING_CHARAC);
				if(mSettingCharac == null) {
					Log.e(TAG,"mSettingCharac = null");
				} else {
					mBluetoothGatt.readCharacteristic(mSettingCharac);
				}
			}
		}
	}
	
	/**
	 * Reads the model string from the device information service. The result arrives as
	 * PET_MODEL_RECV_MSG.
	 */
	public void readModel(BluetoothDevice device) {
		Log.i(TAG,"readModel");
		
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			BluetoothGattService mDevInfoService = mBluetoothGatt.getService(PET_DEV_INFO_SERVICE);
			if(mDevInfoService == null) {
				Log.e(TAG,"mDevInfoService = null");
			} else {
				BluetoothGattCharacteristic mDevModelCharac = mDevInfoService.getCharacteristic(PET_MODEL_CHARAC);
				if(mDevModelCharac == null) {
					Log.e(TAG,"mDevModelCharac = null");
				} else {
					mBluetoothGatt.readCharacteristic(mDevModelCharac);
				}
			}
		}
	}
	
	/**
	 * The result arrives in onCharacteristicRead as PET_SW_VER_RECV_MSG.
	 */
	public void readSoftVer(BluetoothDevice device) {
		Log.i(TAG,"readSoftVer");
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			BluetoothGattService mDevInfoService = mBluetoothGatt.getService(PET_DEV_INFO_SERVICE);
			if(mDevInfoService == null) {
				Log.e(TAG,"mDevInfoService = null");
			} else {
				BluetoothGattCharacteristic mSwVerCharac = mDevInfoService.getCharacteristic(PET_SW_VER_CHARAC);
				if(mSwVerCharac == null) {
					Log.e(TAG,"mSwVerCharac = null");
				} else {
					mBluetoothGatt.readCharacteristic(mSwVerCharac);
				}
			}
		}
	}
	
	/**
	 * The result arrives in onCharacteristicRead as PET_HW_VER_RECV_MSG.
	 */
	public void readHardVer(BluetoothDevice device) {
		Log.i(TAG,"readHardVer");
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			BluetoothGattService mDevInfoService = mBluetoothGatt.getService(PET_DEV_INFO_SERVICE);
			if(mDevInfoService == null) {
				Log.e(TAG,"mDevInfoService = null");
			} else {
				BluetoothGattCharacteristic mHwVerCharac = mDevInfoService.getCharacteristic(PET_HW_VER_CHARAC);
				if(mHwVerCharac == null) {
					Log.e(TAG,"mHwVerCharac = null");
				} else {
					mBluetoothGatt.readCharacteristic(mHwVerCharac);
				}
			}
		}
	}

	/**
	 * XORs bytes 0 to ucDataLen-1 of the array, so the checksum slot itself is left out when its
	 * index is passed. The byte counter is enough for the frame lengths used here, which are 5, 10
	 * and 12.
	 */
	private byte calculateXor(byte[] scanRecord, byte ucDataLen) {   
		byte ucXor = 0;
		byte i;
		
		for(i = 0; i < ucDataLen; i++){  
		    ucXor = (byte)(ucXor ^ scanRecord[i]);  
		}
		
		return ucXor;  
	}


	// Implements callback methods for GATT events that the app cares about.
	// For example, connection change and services discovered.
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// Maps the GATT handle back to its device through the list and posts connect or disconnect
		// Messages carrying that device. Other states post nothing.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothDevice device = getDeviceByBtGatt(gatt);
			Log.d(TAG, "onConnectionStateChange (" + device.getAddress() + "):" + status + ":" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {

				Bundle mBundle = new Bundle();
				Message msg = Message.obtain(mCallbackHandler, PET_CONNECT_MSG);
				mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
				msg.setData(mBundle);
				msg.sendToTarget();
				// Service discovery starts only after a connection. Its completion posts
				// PET_READY_MSG, and the service and characteristic lookups in this class need it
				// to have finished.
				gatt.discoverServices();

			}
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Message msg = Message.obtain(mCallbackHandler, PET_DISCONNECT_MSG);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
				msg.setData(mBundle);
				msg.sendToTarget();
			}
		}

		// PET_READY_MSG is posted whatever the status value is.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothDevice device = getDeviceByBtGatt(gatt);
			Log.d(TAG, "onServicesDiscovered (" + device.getAddress() + ")");
			Bundle mBundle = new Bundle();
			mBundle.putParcelable(EXTRA_DEVICE, device);
			Message msg = Message.obtain(mCallbackHandler, PET_READY_MSG);
			msg.setData(mBundle);
			msg.sendToTarget();
		}

		// Only notifications from the control characteristic are forwarded, as
		// PET_CONTROL_RECV_MSG with the raw bytes. Other characteristics are only logged.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged");
			
			Bundle mBundle = new Bundle();
			
			if (characteristic.getUuid().equals(PET_CONTROL_CHARAC)) {
				
				Message msg = Message.obtain(mCallbackHandler, PET_CONTROL_RECV_MSG);
				mBundle.putByteArray(PET_CONTROL_RECV_VALUE, characteristic.getValue());
				msg.setData(mBundle);
				msg.sendToTarget();
				
			}
		}
		
		// Dispatches on the characteristic UUID. Each known characteristic posts its own message
		// code. An unknown UUID builds a Bundle but posts nothing.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic charac, int status) {
			
			UUID charUuid = charac.getUuid();
			Bundle mBundle = new Bundle();
			
			Log.i(TAG, "onCharacteristicRead");
			
			if(charUuid.equals(PET_CONTROL_CHARAC)) {
				Message msg = Message.obtain(mCallbackHandler, PET_CONTROL_RECV_MSG);
				mBundle.putByteArray(PET_CONTROL_RECV_VALUE, charac.getValue());
				msg.setData(mBundle);
				msg.sendToTarget();
			} else if(charUuid.equals(PET_SETTING_CHARAC)) {
				Message msg = Message.obtain(mCallbackHandler, PET_SETTING_RECV_MSG);
				
				byte[] baPassword = charac.getValue();
				byte bCount = 0;
				
				// The password ends at the first zero byte
				for(int i = 0; i < baPassword.length; i++) {
					if(baPassword[i] == 0) {
						break;
					}	
					bCount++;	
				}
				
				// Example: a read of 31 32 00 00 00 00 gives bCount 2, so a 2-byte array {0x31,
				// 0x32} is sent.
				byte[] baRealPswd = new byte[bCount];
				
				for(int i = 0; i < bCount; i++) {
					baRealPswd[i] = baPassword[i];
				}
				
				
				
				mBundle.putByteArray(PET_SETTING_RECV_VALUE, baRealPswd);
				
				msg.setData(mBundle);
				msg.sendToTarget();
			} else if(charUuid.equals(PET_MODEL_CHARAC)) {
				Message msg = Message.obtain(mCallbackHandler, PET_MODEL_RECV_MSG);
				// getStringValue(0) decodes the whole value, starting at offset 0, as a string.
				mBundle.putString(PET_MODEL_RECV_VALUE, charac.getStringValue(0));
				msg.setData(mBundle);
				msg.sendToTarget();
			} else if(charUuid.equals(PET_SW_VER_CHARAC)) {
				Message msg = Message.obtain(mCallbackHandler, PET_SW_VER_RECV_MSG);
				mBundle.putString(PET_SW_VER_RECV_VALUE, charac.getStringValue(0));
				msg.setData(mBundle);
				msg.sendToTarget();
			} else if(charUuid.equals(PET_HW_VER_CHARAC)) {
				Message msg = Message.obtain(mCallbackHandler, PET_HW_VER_RECV_MSG);
				mBundle.putString(PET_HW_VER_RECV_VALUE, charac.getStringValue(0));
				msg.setData(mBundle);
				msg.sendToTarget();
			}

		}

		// Posts the device, RSSI and status together so the receiver can tell which device the
		// reading belongs to.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			BluetoothDevice device = getDeviceByBtGatt(gatt);
			Log.i(TAG, "onRssiRead rssi value is " + rssi);
			Bundle mBundle = new Bundle();
			mBundle.putParcelable(EXTRA_DEVICE, device);
			mBundle.putInt(EXTRA_RSSI, rssi);
			mBundle.putInt(EXTRA_STATUS, status);
			Message msg = Message.obtain(mCallbackHandler, GATT_CHARACTERISTIC_RSSI_MSG);
			msg.setData(mBundle);
			msg.sendToTarget();	
		}
	};
	
	/**
	 * Walks the advertising record as a series of length, type and data fields. Returns false if
	 * the flags field has the limited or general discoverable bits set, true if a flags field has
	 * neither bit set, and false when no flags field is found before a zero length or the end.
	 */
	public boolean checkIfBroadcastMode(byte[] scanRecord)
	{
		int i = 0;
		int fieldLen;
		int fiedType;
		
        // Stopping two bytes before the end keeps the length and type reads inside the array.
        while (i < scanRecord.length - 2) {
        	fieldLen = scanRecord[i++] & 0xFF;
            if( fieldLen == 0)
            	break; 
            
            fiedType = scanRecord[i++];
            
            switch( fiedType )
            {
            
              case ADV_DATA_FLAG:
                if (fieldLen >= 2)
                {
                  byte ucByte1 = scanRecord[i++];
                  // Example: the field 02 01 06 gives 0x06 & 3 = 2, so the result is false. The
                  // field 02 01 04 gives 0, so the result is true.
                  if ( ( ucByte1 & LIMITED_AND_GENERAL_DISC_MASK) > 0)
                  { 
                    // Not a broadcaster
                    return false;
                  }
                  return true;
                }
                if (fieldLen == 1) {

                	continue;
                }
                break;
              default:
                break;
            } 
            // The length counts the type byte, which has already been consumed, so fieldLen - 1
            // skips to the next field.
            i += (fieldLen - 1); 
        } 
        
        return false;
		
	}

	/**
	 * Reports only advertisements that carry an 8-byte shortened name. Other devices are ignored
	 * without any message.
	 */
	private LeScanCallback mLeScanCallback = 
			new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			
			String strPetName = getPetNameFromBroadcast(scanRecord);
			
			if (null != strPetName) {
				Bundle mBundle = new Bundle();
				Message msg = Message.obtain(mCallbackHandler, GATT_DEVICE_FOUND_MSG);
				mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
				mBundle.putInt(EXTRA_RSSI, rssi);
				mBundle.putInt(EXTRA_SOURCE, DEVICE_SOURCE_SCAN);
				mBundle.putString(EXTRA_DEV_NAME, strPetName);
				msg.setData(mBundle);
				msg.sendToTarget();
				Log.i(TAG,"strPetName:"+strPetName);
			}

		}

	};
	/**
	 * Uses the same field walk as checkIfBroadcastMode. Returns the first shortened local name
	 * whose data is exactly 8 bytes, and null if there is none or a zero-length field comes first.
	 */
	private String getPetNameFromBroadcast(byte[] scanRecord)
	{

		String strPetRawName=null;
		int fieldLen;
		int fiedType;
		int i=0;
		while(i<scanRecord.length-2)
		{
			fieldLen=scanRecord[i++] & 0xFF;
			 if(fieldLen==0)
				return strPetRawName; 
			 
			 fiedType=scanRecord[i++];
			 switch( fiedType )
	            {
	            
				case GAP_ADTYPE_LOCAL_NAME_SHORT:
					// Example: the bytes 09 08 followed by 8 name bytes match, since the length of
					// 9 covers the type byte plus 8 data bytes. A name field of any other length
					// is skipped.
					if(fieldLen==9 && i + 8 <= scanRecord.length)
					{
						byte chars[]=new byte[8];
						System.arraycopy(scanRecord,i,chars, 0,8);
						// new String(byte[]) decodes with the platform default charset, and any
						// padding bytes inside the 8 are kept in the string.
						strPetRawName=new String(chars);
						return strPetRawName;
					}
					break;
				default:
					break;
				} 
			
			 i+=(fieldLen-1);
		}
		return strPetRawName;
		
	}
	/**
	 * Turns on local delivery of changes for the characteristic, then writes the
	 * notification-enable value to its CCC descriptor if one exists. Changes then arrive in
	 * onCharacteristicChanged.
	 */
	public void setCharacteristicNotification(BluetoothGatt mBluetoothGatt, 
			  BluetoothGattCharacteristic characteristic, boolean enabled) {
			
	    if (mBluetoothAdapter == null || mBluetoothGatt == null) { 
	      Log.w(TAG, "BluetoothAdapter not initialized"); 
	      return;
	    }
	    
	    mBluetoothGatt.setCharacteristicNotification(characteristic, enabled); 
	    
	    final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
	    if (descriptor != null) {
	      System.out.println("write descriptor");
	      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	      mBluetoothGatt.writeDescriptor(descriptor);
	    } 

	}
	
	/**
	 * Takes the GATT handle rather than a device, so it works only after service discovery on that
	 * handle.
	 */
	public void enablePetControlNotification(BluetoothGatt mBluetoothGatt) {
		  Log.i(TAG, "enablePetControlNotification ");
		  isNoti = true;
		  BluetoothGattService mPetService = mBluetoothGatt.getService(PET_SERVICE);
		  if (mPetService == null) {
		    Log.e(TAG, "PET service not found!");
		  } else {
		    BluetoothGattCharacteristic mControlCharac = mPetService.getCharacteristic(PET_CONTROL_CHARAC);
		    if (mControlCharac == null) {
		      Log.e(TAG, "PET control charateristic not found!");
		    } else {
		      setCharacteristicNotification(mBluetoothGatt, mControlCharac, true);
		    }
		  }
		  
		}
	
	/**
	 * Without a stored GATT handle it reports STATE_DISCONNECTED without asking the system.
	 * Otherwise it asks BluetoothManager for the GATT profile state of the device.
	 */
	public int get_connect_state(BluetoothDevice device)
	{
		BluetoothGatt mBluetoothGatt = getBtGattByDevice(device);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return BluetoothProfile.STATE_DISCONNECTED;
		} else {
			return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
		}		
	}
}
