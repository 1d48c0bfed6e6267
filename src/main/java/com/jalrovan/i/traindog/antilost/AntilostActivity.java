/*
 * Screen that watches each selected collar's Bluetooth signal strength and triggers an alarm or a
 * fence command when the averaged reading passes that pet's level. On resume it starts and binds
 * PetService. Once bound, it hands mHandler to the service, starts scanning and, if exactly one
 * pet is selected, starts the fence and RSSI polling threads. openRssiThread asks the service for
 * readings, and the replies reach mHandler, which keeps a rolling average per pet. The volatile
 * readRssiThreadFlag and GameSurfaceView.startflag start and stop polling and drawing, and the two
 * slip buttons, the selection dialog and onPause all toggle them.
 */
package com.jalrovan.i.traindog.antilost;

import android.app.Activity;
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.PetItemList;
import com.jalrovan.i.pet.PetService;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.traindog.list.List_Activity;
import com.jalrovan.i.traindog.surface.GameSurfaceView;
import com.jalrovan.i.util.SlipButton;

import java.util.ArrayList;
import java.util.List;

public class AntilostActivity extends Activity {
	public static final String TAG = "AntiLost";
	public static int whichChosed = 0;
	// RSSI thread status
	private volatile boolean readRssiThreadFlag = false;
	/**
	 * Pets whose link dropped, waiting for a scan to report their address again. It is touched
	 * only on the UI thread and is emptied on every resume.
	 */
	private List<PetItem> needReconnectPetItemList;
    /**
     * Same value as BluetoothAdapter.STATE_OFF, so it can be compared directly with the adapter's
     * EXTRA_STATE extra.
     */
    private static final int STATE_OFF = 10;
    private static final int BLE_PROFILE_CONNECTED = 20;
    private static final int BLE_PROFILE_DISCONNECTED = 21;
    private static final int STATE_READY = 10;
    private PetService mService = null;
    private ServiceConnection onService = null;
    public PetItemList petItemList;
    public int mState = BLE_PROFILE_DISCONNECTED;
    private SlipButton antilostbtn;
    private SlipButton fencebtn;
    /**
     * Switch states, both set true in init. The dialog, the service connection, the handler and
     * the threads read them to choose between starting and stopping the alarm or the fence.
     */
    private boolean antilost,fence;
    private GameSurfaceView mSurface;
    private Button mSelect;

    /**
     * Acts only on adapter state changes; when the adapter reports off, mState falls back to
     * disconnected on the UI thread.
     */
    private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR as the default means a missing extra can never match STATE_OFF.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED" + "state is" + state);
                
				AntilostActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		                    if (state == STATE_OFF) {
		                    	mState = BLE_PROFILE_DISCONNECTED;
		                    }
					}});
            }
        }
    };

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.antilost_activity);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity, not only while it is resumed.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(deviceStateListener, filter);
        // Takes the static list object held by List_Activity, so selection and state changes made
        // here are visible there too.
        petItemList = List_Activity.petItemList;
        needReconnectPetItemList = new ArrayList<PetItem>();
    	// init turns both switches on and hooks their listeners before any dialog reads antilost
    	// or fence.
    	init();
    	mSelect = findViewById(R.id.button_select_circle);
    	Log.i(TAG, "select btn:"+mSelect.getPaddingLeft()+","+mSelect.getPaddingTop()+","+mSelect.getHeight()+","+mSelect.getWidth());
		mSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While both switches are off, the select button does nothing.
				if(antilost || fence){
					selectDialogShow();
				}
			}
		});
	}

	@Override
	public void onStart(){
		super.onStart();
        Log.d(TAG, "onStart mService= " + mService);
	}
	@Override
	public void onResume() {
        Log.i(TAG, "onResume");
	    super.onResume();
	    // Removing the list from itself empties it, dropping reconnects queued during an earlier
	    // visit.
	    needReconnectPetItemList.removeAll(needReconnectPetItemList);
        // Starting the service before binding keeps it alive after the unbind in onPause.
        startService(new Intent(this, PetService.class));
        Intent bindIntent = new Intent(this, PetService.class);
        // Binds through the application context because onPause unbinds through the same context
        // with the same connection object.
        boolean result = getApplicationContext().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bindService:"+result);
        Log.i(TAG, "petList:"+petItemList);
        mSurface = findViewById(R.id.surfaceView1);
        mSurface.setVisibility(View.VISIBLE);
        getResources().getDisplayMetrics();
        // Zero devices shows a toast and halts polling. One connected pet is selected without
        // asking, and two or more open the dialog. If devices exist but none is connected, no
        // branch runs.
        if(petItemList.getDeviceCount()==0){
    		Toast.makeText(this, R.string.notCollar, Toast.LENGTH_LONG).show();
        	readRssiThreadFlag = false;
        	GameSurfaceView.startflag = false;
        }
    	else if(petItemList.getConnectedCount()==1){
          	// If the selected count is then one, onServiceConnected starts the polling itself.
          	petItemList.setIsAntilostFenceByPosition(0,true);
    	}
    	else if(petItemList.getConnectedCount()>1){
    		selectDialogShow();
    	}
	}

	@Override
	protected void onPause(){
		Log.i(TAG, "onPause");
        super.onPause();
        // mService is still null when the screen leaves before onServiceConnected.
        if(mService!=null)
        	mService.scan(false);
        // disable all Fence
        int nAntilostFenceCount=petItemList.getAntilostFenceCount();
        // Sends a fence-off command to each selected pet; it is skipped when the service was never
        // bound.
        for(int j=0; j<nAntilostFenceCount; j++){
        	PetItem thisPetItem = petItemList.getAntilostFencePetItemByPosition(j);
        	if(thisPetItem!=null && mService!=null){
        		mService.enableFence(thisPetItem.petDevice, false);
        	}
        }
        // stop all read rssi thread
        readRssiThreadFlag = false;
		mSurface = findViewById(R.id.surfaceView1);
		mSurface.enable(false);
        mSurface.setVisibility(View.GONE);
        GameSurfaceView.startflag = false;
        petItemList.stopAllAlarm();
        //Unbinding service
		getApplicationContext().unbindService(mServiceConnection);
	}
	@Override
	public void onStop() {
        Log.i(TAG, "onStop");		
        super.onStop();
	}
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        unregisterReceiver(deviceStateListener);
        super.onDestroy();
    }

	/**
	 * Polling, alarms and drawing stop first, so readings cannot act on a selection that is being
	 * changed.
	 */
	private void selectDialogShow() {
		readRssiThreadFlag = false;
		petItemList.stopAllAlarm();
        GameSurfaceView.startflag = false;
		
		int i=0;
	    String[] deviceName = new String[petItemList.getConnectedCount()];
	    boolean[] isAntilost = new boolean[petItemList.getConnectedCount()];
        //add connected device names to item lists
        for(PetItem listDev: petItemList.petList) {
        	if(listDev.getConnectState()==PetItem.ConnectState.CONNECTED){
        		deviceName[i] = listDev.petName;
        		isAntilost[i] = listDev.isAntiLostFence;
        		i++;
        	}
        }

		Dialog mDialog = new AlertDialog.Builder(
					AntilostActivity.this)
					.setTitle(R.string.selectCollars)
					.setMultiChoiceItems(deviceName,isAntilost,
				            new DialogInterface.OnMultiChoiceClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which,
				                    boolean isChecked) {
				            	// Each tick changes the selection at once; Cancel does not undo
				            	// ticks.
				            	petItemList.setIsAntilostFenceByPosition(which,isChecked);
				            }
				        })
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// selectDialogShow cleared the flag, so the first OK starts
									// one fence thread chosen by the fence switch and one polling
									// thread. Later presses start nothing while polling runs.
									if(!readRssiThreadFlag){
										if(fence){
											new enableFenceAllThread().start();
										}
										else{
											new disableFenceAllThread().start();
										}
									    readRssiThreadFlag = true;									     	
									    new openRssiThread().start();
									}
								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									Log.i(TAG,"dialog cancel");
									// After Cancel, polling and drawing stay off until another
									// selection or a switch turns them on.
									readRssiThreadFlag = false;
									petItemList.stopAllAlarm();
									GameSurfaceView.startflag = false;
								}
							}).create();
		    mDialog.show();
	}
	
    class MultipleSelListAdapter extends BaseAdapter{
    	Context mContext;
    	class ViewHolder {
    		CheckedTextView txt_icon_name;
    	}
    	
        public MultipleSelListAdapter(Context context) {
            mContext = context;
        }

		@Override
		public int getCount() {
			return petItemList.getConnectedCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	            if (convertView == null) {
	                convertView = LayoutInflater.from(mContext).inflate(
	                        R.layout.single_sel_dialog, null);
	            }
	            CheckedTextView petNameDisp = convertView.findViewById(R.id.text1);
	            petNameDisp.setText(petItemList.getConnectedPetItemByPosition(position).petName);
	            Log.i(TAG, "dialog item:"+position+":"+petItemList.getConnectedPetItemByPosition(position).petName);

	            return convertView;
		}
    }

  	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((PetService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // The handler is set before initialize and scan, so messages caused by those calls
            // reach it.
            mService.setCallbackHandler(mHandler);
            // A failed initialize is only logged; scanning and polling still go ahead.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            
            // Auto-starts only for exactly one selected pet, the case onResume sets up without a
            // dialog. With several pets, the dialog's OK starts the threads.
            if(petItemList.getAntilostFenceCount()==1){
            	if(!readRssiThreadFlag){
            		if(fence){
            			new enableFenceAllThread().start();
            		}
            		else{
            			new disableFenceAllThread().start();
            		}
                    readRssiThreadFlag = true;
                    new openRssiThread().start();
                }
            }
            
    		// Scanning stays on until onPause turns it off; found devices drive reconnects in
    		// mHandler.
    		mService.scan(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
        	Log.i(TAG, "onServiceDisconnected");
			// Cleared so onPause skips the service calls once the link is gone.
			mService = null;
		}

	};

	/**
	 * Handles connected, disconnected, ready, a found device (reconnect check for a queued device)
	 * and RSSI reading messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PetService.PET_CONNECT_MSG:
					Log.i(TAG, "mHandler.PET_CONNECT_MSG");
					AntilostActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mState = BLE_PROFILE_CONNECTED;
						}});
					break;
				// On a disconnect, reconnection is requested at once. The pet is queued in
				// needReconnectPetItemList so a later GATT_DEVICE_FOUND_MSG for the same address
				// retries the connection, and it is shown red with the alarm sounding if anti-lost
				// is on.
				case PetService.PET_DISCONNECT_MSG:
					Log.d(TAG, "PET_DISCONNECT_MSG");
					final BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
					if(device!=null){
				        AntilostActivity.this.runOnUiThread(new Runnable() {
				        	@Override
							public void run() {
								PetItem thisPetItem = petItemList.getPetItemByAddress(device.getAddress());
						    	mState = BLE_PROFILE_DISCONNECTED;
						        // Reconnection is requested before the list lookup, so it is tried
						        // even for an address missing from petItemList.
						        mService.connect(device,true);
								if(thisPetItem!=null){
				        			thisPetItem.setConnectState(PetItem.ConnectState.DISCONNECT);
				        			needReconnectPetItemList.add(thisPetItem);
				       				petItemList.removeDevice(device);
				        			if(antilost){
				        				thisPetItem.alarmStart(AntilostActivity.this);
				        			}
				        			thisPetItem.setAntiLostDispColor(Color.RED);
				        		}
				        	}
					        });
				        }
					break;
				// Undoes the disconnect handling once the pet is ready again: state connected,
				// alarm off, colour back to black.
				case PetService.PET_READY_MSG: {
					Log.d(TAG, "PET_READY_MSG");
					BluetoothDevice curConnectDevice = msg.getData().getParcelable(PetService.EXTRA_DEVICE);
					Log.i(TAG, "curConnectDevice:"+curConnectDevice);
						PetItem thisPetItem = petItemList.getPetItemByAddress(curConnectDevice.getAddress());
						if(thisPetItem != null){
							Log.i(TAG, "thisPetItem:"+thisPetItem);
							thisPetItem.setConnectState(PetItem.ConnectState.CONNECTED);
							thisPetItem.alarmStop();
							thisPetItem.setAntiLostDispColor(Color.BLACK);
							mState = STATE_READY;
						}
						else Log.i(TAG, "Fail to find pet item");
					break;
				}
				case PetService.GATT_DEVICE_FOUND_MSG:
		            final Bundle data = msg.getData();
		            final BluetoothDevice device2 = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
		            data.getString(PetService.EXTRA_DEV_NAME);
	           
			        AntilostActivity.this.runOnUiThread(new Runnable() {
			        	@Override
						public void run() {
			            	 // Only the first queued match is retried per found message. The break
			            	 // right after the removal keeps the for-each from hitting a
			            	 // ConcurrentModificationException.
			            	 for(PetItem listItem: needReconnectPetItemList){
			            		 if(listItem.petAddress.equals(device2.getAddress())){
			 			            mService.connect(device2,true);
			 			            PetItem thisPetItem = petItemList.getPetItemByAddress(device2.getAddress());
			 			            if(thisPetItem!=null)
			 			            	thisPetItem.setConnectState(PetItem.ConnectState.CONNECTING);
			 			            needReconnectPetItemList.remove(listItem);
			 			            break;
			            		 }
			            	 }
			        	}
			        });
					break;
				case PetService.GATT_CHARACTERISTIC_RSSI_MSG:
					final Bundle data2 = msg.getData();
		            final BluetoothDevice device3 = data2.getParcelable(PetService.EXTRA_DEVICE);
		            final int rssi = data2.getInt(PetService.EXTRA_RSSI);
		            Log.i(TAG, "PET:"+device3.getAddress()+"rssi:"+rssi);
					// Readings that arrive while polling is off are ignored.
					if(AntilostActivity.this.readRssiThreadFlag==true){
				   		// A null item, for an address missing from the list, throws inside the try
				   		// below and is only logged.
				   		final PetItem thisPetItem = petItemList.getPetItemByAddress(device3.getAddress());
				   		AntilostActivity.this.runOnUiThread(new Runnable() {
				   			@Override
							public void run() {
				    			try{
				    				// keep the last 8 readings for averaging
				    				thisPetItem.aRssiAbs[thisPetItem.nRssiArrayPos]=Math.abs(rssi);
					    			thisPetItem.nRssiArrayPos++;
					    			// Ring index over slots 0 to 7. After writing slot 7 the index
					    			// reaches 8 and wraps to 0, so the ninth reading overwrites
					    			// the first.
					    			if(thisPetItem.nRssiArrayPos>7)
					    				thisPetItem.nRssiArrayPos=0;
					    			thisPetItem.nRssiAbs = thisPetItem.getAverigeRssi();
					    			// With a level of 80, an average of 85 counts as out of range.
					    			// Alarm and fence each start or stop according to their own
					    			// switch.
					    			if(thisPetItem.nRssiAbs>thisPetItem.getAntiLostLevel()){
					    				if(antilost){
					    					thisPetItem.alarmStart(AntilostActivity.this);
					    					thisPetItem.setAntiLostDispColor(0xAFAFAF00);
					    				}
					    				else{
					    					thisPetItem.alarmStop();
					    				}
					    				if(fence){
					    					thisPetItem.fenceStart(mService);
					    					thisPetItem.setAntiLostDispColor(0xAFAFAF00);
					    				}
					    				else{
					    					thisPetItem.fenceStop();
					    				}
					    			}
					    			else{
					    				// Back in range, the alarm stops and the colour resets
					    				// whatever the switches say. The fence is stopped only
					    				// while the fence switch is on.
					    				thisPetItem.alarmStop();
					    				thisPetItem.setAntiLostDispColor(Color.BLACK);
					    				if(fence){
					    					thisPetItem.fenceStop();
					    				}
					    			}
		    					} catch (Exception e) {
		    					    Log.e(TAG, e.toString());
		    					}
				   			}
				   		});
					}
					break;
				default:
					super.handleMessage(msg); 
					break;
			}
		}
	};
	
 
 	/**
 	 * Runs off the UI thread and sends fence-on to each selected pet, 100 ms apart. The count is
 	 * read once at the start, and the pause happens even when an item is null.
 	 */
 	class enableFenceAllThread extends Thread{
        @Override
        public void run() {
		    try {
		    		int nAntilostFenceCount=petItemList.getAntilostFenceCount();
		    		for(int j=0; j<nAntilostFenceCount; j++){
		    				PetItem thisPetItem = petItemList.getAntilostFencePetItemByPosition(j);
		    				if(thisPetItem!=null){
		    					Log.i(TAG, "enable Fence:"+thisPetItem.petAddress);
		    					mService.enableFence(thisPetItem.petDevice, true);
		    				}
		           			Thread.sleep(100);
		    		}
		    }
		    catch(InterruptedException e) 
		    {
		        e.printStackTrace();
		    }
        }
    }

 	/**
 	 * For each selected pet, stops the local fence, then sends fence-off, waiting 100 ms after
 	 * each step. An interrupt ends the whole loop.
 	 */
 	class disableFenceAllThread extends Thread{
        @Override
        public void run() {
		    try {
		    		int nAntilostFenceCount=petItemList.getAntilostFenceCount();
		    		for(int j=0; j<nAntilostFenceCount; j++){
		    				PetItem thisPetItem = petItemList.getAntilostFencePetItemByPosition(j);
		    				if(thisPetItem!=null){
		    					Log.i(TAG, "disable Fence:"+thisPetItem.petAddress);
		    					thisPetItem.fenceStop();
		    		           	Thread.sleep(100);
		    					mService.enableFence(thisPetItem.petDevice, false);
		    		           	Thread.sleep(100);
		    				}
		    		}
		    }
		    catch(InterruptedException e) 
		    {
		        e.printStackTrace();
		    }
        }
    }
 	   
	// polls the RSSI of all selected pets while readRssiThreadFlag is set
    class openRssiThread extends Thread{
        @Override
        public void run() {
            // Set when polling starts so the surface starts drawing; the switch and dialog
            // handlers clear it when polling stops.
            GameSurfaceView.startflag = true;
	    	// The flag is checked only between rounds. With three pets a round takes about 0.3 s
	    	// plus the 1 s pause, so a stop takes effect up to about 1.3 s later.
	    	while(AntilostActivity.this.readRssiThreadFlag==true){
			    try {
		    		int nAntilostFenceCount=petItemList.getAntilostFenceCount();
		    		for(int j=0; j<nAntilostFenceCount; j++){
		    				PetItem thisPetItem = petItemList.getAntilostFencePetItemByPosition(j);
		    				if(thisPetItem!=null){
		    					mService.readRssi(thisPetItem.petDevice);
		    				}
		           			Thread.sleep(100);
		    		}
		    		Thread.sleep(1000);
			    }
			    catch(InterruptedException e) 
			    {
			        e.printStackTrace();
			    }
     		}
        }
    }
    
	/**
	 * Both features start on. Each listener starts polling if it is off, and polling stops only
	 * when both switches are off.
	 */
	public void init() {
    	antilostbtn =findViewById(R.id.slipButton1);
    	fencebtn =findViewById(R.id.slipButton2);
    	antilost = true;
		antilostbtn.setCheck(antilost);
		fence = true;
		fencebtn.setCheck(fence);

		antilostbtn.SetOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
					AntilostActivity.this.antilost = CheckState;
					if(AntilostActivity.this.antilost){
						if(!AntilostActivity.this.readRssiThreadFlag){
						    AntilostActivity.this.readRssiThreadFlag = true;
						    new openRssiThread().start();
						}
	      			}
			    	else{
			    		// Turning anti-lost off stops polling only when the fence is also off;
			    		// alarms stop in either case.
			    		if(!fence){
			    			GameSurfaceView.startflag = false;
			    			AntilostActivity.this.readRssiThreadFlag = false;
			    		}
			        	petItemList.stopAllAlarm();
	        		}
			}
		});
		
		fencebtn.SetOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
					AntilostActivity.this.fence = CheckState;
					if(AntilostActivity.this.fence){
						if(!AntilostActivity.this.readRssiThreadFlag){
						    AntilostActivity.this.readRssiThreadFlag = true;
						    new openRssiThread().start();
						}
			        	// The fence-on thread starts even when polling was already running, so
			        	// every selected pet gets the command again.
			        	new enableFenceAllThread().start();
	      			}
			    	else{
			    		// Fence-off is sent to every selected pet; polling continues while
			    		// anti-lost is still on.
			    		new disableFenceAllThread().start();
			    		if(!antilost){
			    			GameSurfaceView.startflag = false;
			    			AntilostActivity.this.readRssiThreadFlag = false;
			    		}
	        		}
			}
		});			
	}
}
