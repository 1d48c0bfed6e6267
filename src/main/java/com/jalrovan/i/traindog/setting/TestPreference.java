/*
 * Settings screen for one connected pet device: it shows and edits the device's name, password,
 * anti-lost level and alarm sound, and displays its model and firmware versions read over
 * Bluetooth. onCreate takes the item at position cur from List_Activity's static petItemList,
 * fills the preference summaries from it, then binds PetService and registers for bond and
 * adapter-state broadcasts. Edits are only staged in fields until the Save button writes them to
 * the PetItem, and for name and password also to the device through the service. mHandler receives
 * service messages that update connection state, chain the version reads, and queue dropped
 * devices so that a later found message reconnects them.
 */
package com.jalrovan.i.traindog.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.PetItemList;
import com.jalrovan.i.pet.PetService;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.traindog.list.List_Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Its onSharedPreferenceChanged body is empty, so edits are handled only by the per-preference
 * listeners installed in setListeners.
 */
public class TestPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	public static final String TAG = "Setting";
    /**
     * Holds BLE_PROFILE_CONNECTED, BLE_PROFILE_DISCONNECTED or STATE_READY, set from the adapter
     * broadcast and from service messages.
     */
    public int mState = BLE_PROFILE_DISCONNECTED;
    
	private final static int BLE_PROFILE_CONNECTED = 20;
	private final static int BLE_PROFILE_DISCONNECTED = 21;
	/**
	 * Request code passed to startActivityForResult for the ringtone picker and matched again in
	 * onActivityResult.
	 */
	private final static int RINGTONE_PICKED = 5;
	private final static int STATE_READY = 10;
	private final static int STATE_OFF = 10;
	private int cur;
	/**
	 * Anti-lost level on a 0 to 100 scale; the anti-lost listener and Save both read this static
	 * field rather than the preference's new value.
	 */
	public static int nAntilostLevel;
	private EditTextPreference mNamePref;
	private EditTextPreference mPasswordPref;
	private SeekBarPreference mAntilostLevelPref;
	private Preference  mAlarmSoundsPref;
	private Preference model, software, hardware;
	/**
	 * Staged name and password; null means nothing valid was entered, so Save leaves that setting
	 * alone.
	 */
	private String strPetNameNew, strPetPswdNew;
	/**
	 * Staged alarm sound title and URI string; Save applies them only when both are non-null.
	 */
	private String alarmSoundNameNew, alarmSoundNew;
	private PetItem curPetItem;
	public PetItemList petItemList;
	/**
	 * Items whose device dropped while this screen was open, waiting for a found message to
	 * reconnect them.
	 */
	private List<PetItem> needReconnectPetItemList;
	private PetService mService = null;
	private Button mSave, mBack;
	/**
	 * Device that Save and the version reads target; it starts as the current item's device, is
	 * replaced by any device that reports ready, and is cleared when the adapter turns off.
	 */
	private BluetoothDevice curConnectDevice = null;
	private Dialog mPromptDialog, mConnectDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// Must run before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_setting);
		addPreferencesFromResource(R.xml.preferencescategory);
		// setPreferences must come first because setDefaultPreferences and setListeners
		// dereference the fields it fills.
		setPreferences();
		getcur();
		Log.i(TAG, "sel device:" + cur);  //cur 是List_Activity中连接上的device position
		// curPetItem is dereferenced straight away, so an item must exist at position cur.
		curPetItem = List_Activity.petItemList.getConnectedPetItemByPosition(cur);
		curConnectDevice = curPetItem.petDevice;
		setDefaultPreferences();
		setListeners();
		
        Intent bindIntent = new Intent(this, PetService.class);
	    // Starting the service as well as binding it keeps the service running after unbindService
	    // in onDestroy.
	    startService(bindIntent);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);	//绑定
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);		//状态变化
        registerReceiver(deviceStateListener, filter);
        petItemList = List_Activity.petItemList;
        strPetNameNew = null;
        strPetPswdNew = null;
        alarmSoundNameNew = null;
        // Seeded with the saved sound so the picker preselects it; the name stays null until a new
        // pick.
        alarmSoundNew = curPetItem.getAlarmSound();
        needReconnectPetItemList = new ArrayList<PetItem>();
        
        // One dialog is reused for the reconnect wait: showConnectStatus sets its title and shows
        // it, and PET_READY_MSG dismisses it. Cancel drops the connection attempt and marks the
        // item disconnected.
        mConnectDialog = new AlertDialog.Builder(TestPreference.this).setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "connect dialog cancel");
				mService.disconnect(curPetItem.petDevice);
				curPetItem.setConnectState(PetItem.ConnectState.DISCONNECT);
				
			}
		}).create();
        
        // Shown on Save and closed by delayCloseDialogThread after 1.5 seconds; OK only logs.
        mPromptDialog = new AlertDialog.Builder(TestPreference.this).setTitle(R.string.SettingWait)
				.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "dialog ok");
						
					}
				}).create();

        
	}

    private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();  //得到action
    		// Only adapter state changes are acted on; bond state changes are received but not
    		// handled.
    		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {  //蓝牙适配器状态变化
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);
                runOnUiThread(new Runnable() {
           	     public void run() {
           	  	     // Turning Bluetooth off forgets the target device, so saves and reads have no
           	  	     // device until a ready message sets one again.
           	  	     if(state == BluetoothAdapter.STATE_OFF){
           	    	    curConnectDevice = null;
           		        mState = BLE_PROFILE_DISCONNECTED;	    		 
           		     }
           	     }
           	    });
    		}
    	}
    };
    
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		// Stops the scan started in onServiceConnected; the null check covers a pause before the
		// service is bound.
		if(this.mService != null)
			this.mService.scan(false);
	}
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Undoes the bind and the receiver registration made in onCreate.
        unbindService(mServiceConnection);
        unregisterReceiver(this.deviceStateListener);
        super.onDestroy(); 
    }
    
    private enum ConnectState{
    	CONNECTING,
    	CONNECTED,
    	DISCONNECT,
    }
    /**
     * Only CONNECTING shows anything; every other state leaves the dialog as it is.
     */
    private void showConnectStatus(ConnectState eConnectState){
    	switch(eConnectState){
    	case CONNECTING:
    		this.mConnectDialog.setTitle(R.string.ConnectionWait);
    		this.mConnectDialog.show();
    		break;
    	default:
    		break;
    	}
    }
    
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}
	private void setPreferences()
	{
		mNamePref = (EditTextPreference) findPreference("edittext_name");
		mPasswordPref = (EditTextPreference) findPreference("edittext_password");
		mAlarmSoundsPref = findPreference("ringtone");
		model = findPreference("model");
		software = findPreference("software");
		hardware = findPreference("hardware");
		mAntilostLevelPref = (SeekBarPreference)findPreference("antilost_fence");
		mSave = findViewById(R.id.save);
		mBack = findViewById(R.id.back);

	}
	/**
	 * getExtras() is used without a check, so the launching intent must carry extras that include
	 * "cur".
	 */
	private void getcur()
	{
		cur = getIntent().getExtras().getInt("cur");
		
	}
	private void setDefaultPreferences()
	{
		mNamePref.setSummary(curPetItem.petName);
		mPasswordPref.setSummary("******");
		float fAntilostLevel = this.curPetItem.getAntiLostLevel();
		// Inverse of the mapping in Save, where 0 to 100 becomes 80 to 100. Adding 0.5 before the
		// int cast rounds to nearest for non-negative results, e.g. 90.3 gives 10.3 * 5 = 51.5,
		// plus 0.5 = 52.
		nAntilostLevel = (int)((fAntilostLevel - 80.0) * 5.0 + 0.5); // 四舍五入取整
		String strAntilostLevel = String.valueOf(nAntilostLevel);
		mAntilostLevelPref.setSummary(strAntilostLevel + "/" + "100");
	    mAlarmSoundsPref.setSummary(curPetItem.getAlarmSoundName());
	}
	private void setListeners()
	{
		mNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Accepts 1 to 8 characters. Returning true lets the preference store the text
				// even when it is rejected; only strPetNameNew decides what Save sends.
				int nLength = newValue.toString().length();
				Log.i(TAG, "new name:" + newValue.toString() + "(" + nLength + ")");
				if((nLength > 0)&&(nLength < 9))
				{
					strPetNameNew = newValue.toString();
					mNamePref.setSummary(strPetNameNew);
				}
				else
				{
					strPetNameNew = null;
					Toast.makeText(getApplicationContext(), "The name's length is error!", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		mPasswordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int nLength = newValue.toString().length();
				// Accepts 1 to 6 characters; returning false means the preference never stores the
				// password, which is kept only in strPetPswdNew until Save.
				if((nLength > 0)&&(nLength < 7))
				{
					strPetPswdNew = newValue.toString();
					mPasswordPref.setSummary("******");
					
				}
				else
				{
					strPetPswdNew = null;
					Toast.makeText(getApplicationContext(), "The password is error!", Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});

        mAntilostLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Uses the static nAntilostLevel, not newValue, so the summary shows whatever that
                // field holds when the change fires.
                Log.i(TAG, "new antilost level:" + TestPreference.nAntilostLevel);
                String strAntilostLevel = String.valueOf(TestPreference.nAntilostLevel);
                mAntilostLevelPref.setSummary(strAntilostLevel + "/" + "100");
                return true;
            }
        });

	    mSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click already runs on the UI thread, so the runOnUiThread blocks below
				// execute immediately and in order.
				mPromptDialog.show();
				if(strPetNameNew!=null)
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.i(TAG, "save pet name:" + strPetNameNew);
							curPetItem.setPetName(strPetNameNew);
							mService.saveDeviceName(curConnectDevice, strPetNameNew);
						}
					});
				}
				if(strPetPswdNew!=null)
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.i(TAG, "save pet pswd");
							curPetItem.setPassword(strPetPswdNew);
							mService.savePassword(curConnectDevice, strPetPswdNew.toCharArray());
						}
					});
				}
			
				// Inverse of setDefaultPreferences, e.g. level 52 gives 80 + 52 / 5 = 90.4. It is
				// written on every save, whether or not the level was changed.
				float fAntilostLevel = 80.0f + nAntilostLevel / 5.0f;
				curPetItem.setAntiLostLevel(fAntilostLevel);
				Log.i(TAG, "antilost level:" + curPetItem.getAntiLostLevel());

				if((alarmSoundNameNew != null) && (alarmSoundNew != null))
				{
					curPetItem.setAlarmSoundName(alarmSoundNameNew);
					curPetItem.setAlarmSound(alarmSoundNew);
				}

				// Closes the prompt after a delay without blocking the UI thread.
				new delayCloseDialogThread().start();
				
			}
		});
	    mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
    private ServiceConnection mServiceConnection = new ServiceConnection() { 
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Casting to the local binder means the service must run in this process.
            mService = ((PetService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // The handler is registered before any request so that the readModel reply reaches
            // mHandler.
            mService.setCallbackHandler(mHandler); 
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");

            }
            // Starts a chained read. The model reply requests the software version, and that reply
            // requests the hardware version, so only one read is
            // outstanding at a time.
            mService.readModel(curConnectDevice);
            mService.scan(true);
        }
        public void onServiceDisconnected(ComponentName classname) {
               Log.d(TAG, "onServiceDisconnected");
               mService = null;
        }
    };  
    
    /**
     * Created on the main thread with the default constructor, so it runs on the main looper.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
				case PetService.PET_CONNECT_MSG:
					Log.d(TAG, "mHandler.PET_CONNECT_MSG");
					runOnUiThread(new Runnable() {
				     public void run() {
						mState = BLE_PROFILE_CONNECTED;
				     }
					});
					break;
				case PetService.PET_DISCONNECT_MSG:
					Log.d(TAG, "PET_DISCONNECT_MSG");
					// The payload is read under BluetoothDevice.EXTRA_DEVICE; a null device skips
					// the whole case.
					final BluetoothDevice disconnect_device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
					if(disconnect_device!= null)
				     runOnUiThread(new Runnable() {
				    	 public void run() {
				    		 PetItem thisPetItem = petItemList.getPetItemByAddress(disconnect_device.getAddress());
				    		 mState = BLE_PROFILE_DISCONNECTED;
				    		 if(thisPetItem != null)
				    			 needReconnectPetItemList.add(thisPetItem);
				    		 petItemList.removeDevice(disconnect_device);
				    		 // For the item this screen edits, the connect dialog is shown so the
				    		 // user can wait or cancel; other items are only marked disconnected.
				    		 if(curPetItem == thisPetItem){
				    			showConnectStatus(ConnectState.CONNECTING);
				    		 }else{
				    			if(thisPetItem != null)	 
				    			    thisPetItem.setConnectState(PetItem.ConnectState.DISCONNECT);
				    		 }
				     }});
				     break;
				// This message carries the device under PetService.EXTRA_DEVICE, not BluetoothDevice.EXTRA_DEVICE.
				// Whichever device reports ready becomes curConnectDevice, and only a known item
				// closes the connect dialog.
				case PetService.PET_READY_MSG:
					 Log.d(TAG, "PET_READY_MSG");
					 curConnectDevice = msg.getData().getParcelable(PetService.EXTRA_DEVICE);
					 Log.i(TAG,"curConnectDevice:"+curConnectDevice);
					 PetItem thisPetItem = petItemList.getPetItemByAddress(curConnectDevice.getAddress());
					 if(thisPetItem != null){
						 Log.i(TAG,"thisPetItem:"+thisPetItem);
						 thisPetItem.setConnectState(PetItem.ConnectState.CONNECTED);
						 mState = STATE_READY;
						 mConnectDialog.dismiss();
					 }else{
						 Log.i(TAG,"Fail to find pet item");
					 }
					 break;
				case PetService.GATT_DEVICE_FOUND_MSG: // 断开后重新连接
					final BluetoothDevice deviceForReconnect = 
							msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
					runOnUiThread(new Runnable() {
				    	 public void run() {
				    		 for(PetItem listItem: needReconnectPetItemList){
				    			 // Only a device that dropped while this screen was open is
				    			 // reconnected; any other found device is ignored.
				    			 if(listItem.petAddress.equals(deviceForReconnect.getAddress()) == false) continue;

				    			 mService.connect(deviceForReconnect, true);
				    			 PetItem thisPetItem = petItemList.getPetItemByAddress(deviceForReconnect.getAddress());
				    			 if(thisPetItem != null)
				    				 thisPetItem.setConnectState(PetItem.ConnectState.CONNECTING);
				    			 // The removal during the for-each is followed at once by break,
				    			 // so the iterator is never advanced after the change, which would
				    			 // throw ConcurrentModificationException.
				    			 needReconnectPetItemList.remove(listItem);
				    			 break;
				    		 }
				    		 
				     }});
					break;
				case PetService.PET_MODEL_RECV_MSG:
     	             Log.d(TAG, "mHandler.PET_MODEL_RECV_MSG");
     	             final String strModel = msg.getData().getString(PetService.PET_MODEL_RECV_VALUE);
     	             
     	             runOnUiThread(new Runnable() {
     	                 public void run() {
     	                	try {
     	                	     // A null model stops the chain, so no software or hardware read
     	                	     // is requested.
     	                	     if(strModel != null)
     	                		 {
     	                		    Log.i(TAG, "model:" + strModel);
     	                		    model.setSummary(strModel);
     	                		    mService.readSoftVer(curConnectDevice);
     	                		 }
     	                	} catch (Exception e) {
     	                		Log.e(TAG, e.toString());
     	                	}
     	                 }
     	             });
     	             break;
				case PetService.PET_SW_VER_RECV_MSG:
				     Log.d(TAG, "PET_SW_VER_RECV_MSG");
	    	         final String strSwVer = msg.getData().getString(PetService.PET_SW_VER_RECV_VALUE);
	    	         
	    	         runOnUiThread(new Runnable() {
	    	              public void run() {
	    	            	  try {
	    	                	    if(strSwVer != null)
	    	                		{
	    	                	    	Log.i(TAG, "sw:" + strSwVer);
	    	                	    	software.setSummary(strSwVer);
	    	                	    	// Last link of the chain; the hardware reply only fills
	    	                	    	// its summary.
	    	                	    	mService.readHardVer(curConnectDevice);
	    	                		}
	    	                	} catch (Exception e) {
	    	                		Log.e(TAG, e.toString());
	    	               		 }
	    	         }});
	    	         break;
				case PetService.PET_HW_VER_RECV_MSG:
					Log.d(TAG, "PET_HW_VER_RECV_MSG");
		    	    final String strHwVer = msg.getData().getString(PetService.PET_HW_VER_RECV_VALUE);
		    	    
		    	    runOnUiThread(new Runnable() {
		    	         public void run() {
		    	        	try {
     	                	    if(strHwVer != null)
     	                		{
     	                	    	Log.i(TAG, "hw:" + strHwVer);
     	                	        hardware.setSummary(strHwVer);
     	                		}
     	                	} catch (Exception e) {
     	                		Log.e(TAG, e.toString());
     	               		 }
	    	             }
	    	         });
				default:
					super.handleMessage(msg);
			}
		}
	};
    

	
	/**
	 * Sleeps 1500 ms off the UI thread and then dismisses mPromptDialog; an interrupt skips the
	 * dismiss and only prints the trace.
	 */
	class delayCloseDialogThread extends Thread{
		@Override
		public void run() {
			try{
				Thread.sleep(1500);
				mPromptDialog.dismiss();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The picker is launched, and the click still goes to super so the default handling also
		// runs.
		if (preference == mAlarmSoundsPref) {
			doPickAlarmRingtone();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	private void doPickAlarmRingtone() {    
	    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);    
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);  //传递系统默认的铃声头给的那个Intent Ektra。    
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);   //传递RingtoneManager.EXTRA_RINGTONE_TYPE type给那个Intent Ektra。    
	    // The default entry points at the system ringtone, while TYPE_ALL lists every kind of
	    // sound.
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	                  //传递RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI default_lingsheng uri给那个Intent Ektra。    
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);   //传递RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT boolean给那个Intent Ektra。    
	    // Preselects the current sound in the picker. alarmSoundNew starts as the item's saved
	    // sound and later holds the last pick, null after silent.
	    Uri uri = alarmSoundNew != null ? Uri.parse(alarmSoundNew) : null;
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
	                   //传递RingtoneManager.EXTRA_RINGTONE_EXISTING_URI existing_lingsheng  uri给那个Intent Ektra,既设置定好的那个铃声的uri。
	    startActivityForResult(intent, RINGTONE_PICKED); 
	}
	@Override
	protected void onResume() {
		super.onResume();
		// removeAll with the list itself empties it, so drops recorded before a pause are not
		// reconnected after resuming.
		needReconnectPetItemList.removeAll(needReconnectPetItemList);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  //铃声选择对话框关闭之后的处理
		// A cancelled picker keeps the previous pick.
		if (resultCode != RESULT_OK) {   //判断这个铃声是否被选择了    
			return;  
		}  
		switch(requestCode) {  
		   case RINGTONE_PICKED:
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI); //从intent中得到选中铃声的uri
			// A null URI is the silent choice; both staged values become null, and Save then
			// leaves the item's sound unchanged.
			if(uri != null) {    
			   Ringtone ring = RingtoneManager.getRingtone(this, uri);  //根据uri得到铃声对象    
			   // The title is staged for the item and shown in the summary, while the URI string
			   // is what the picker preselects next time.
			   alarmSoundNameNew = ring.getTitle(this);
			   alarmSoundNew = uri.toString();
			   mAlarmSoundsPref.setSummary(ring.getTitle(this));
			   Log.i(TAG, "new alarm sound name:" + alarmSoundNameNew);
			   Log.i(TAG, "new alarm sound:" + alarmSoundNew);
			}
			else
			{
				alarmSoundNameNew = null;
			    alarmSoundNew = null;
			}
		   break;  
	    }
	}
	
}
