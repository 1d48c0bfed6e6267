/*
 * Lists nearby pet Bluetooth devices, lets the user connect or disconnect each one with a slide
 * switch, and returns a chosen unconnected device to the caller as the activity result. A bound
 * PetService does the scanning and connecting and reports back through mHandler. Found devices go
 * into the shared petItemList, are copied into petDispItemList and are shown by DeviceAdapter.
 * Once a connection is ready, the device's password is read and checked against the saved one,
 * which may open a set-password or enter-password dialog. Background threads turn off fences when
 * the service connects and prune disconnected devices every second, signalling the main thread
 * through a custom broadcast action.
 */
package com.jalrovan.i.traindog.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.PetItemList;
import com.jalrovan.i.pet.PetService;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.util.SlipButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class List_Activity extends Activity {
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the handler, listeners and
	 * threads all call the service through it.
	 */
	private PetService mService = null;
	private BluetoothAdapter mBtAdapter;
	
	private DeviceAdapter deviceAdapter;
	/**
	 * Display copy that getDispPetItem refills from petItemList before each adapter refresh; the
	 * adapter holds this same list instance.
	 */
	private List<PetItem> petDispItemList;
	/**
	 * Devices that dropped without the user asking. When a scan finds one again it is reconnected
	 * and taken off this list; the list is emptied on each onResume.
	 */
	private List<PetItem> needReconnectPetItemList;
	/**
	 * The pruning thread keeps looping while this is true. onServiceConnected sets it before
	 * starting the thread, so only one thread starts per bind, and onPause clears it to end the
	 * loop.
	 */
	private boolean bRemoveScanFlag;
	/**
	 * Password last read from the device; the text typed into the dialog in enter mode is compared
	 * with it.
	 */
	private String s_strPetPswd;
	private Dialog mDialog;
	private Dialog mConnectDialog;
	/**
	 * Device the user last started connecting, or that last reported ready; password reading and
	 * both dialogs act on it.
	 */
	private PetItem curPetItem;
	private InputMethodManager mInputMethodManager;
	private int nDialogType = 0;//0 for Set password, 1 for Enter password
	public static final String TAG = "Dev List";	
	/**
	 * Static and read from the worker threads as well as the main thread; a new instance is made
	 * in every onCreate.
	 */
	static public PetItemList petItemList;
	private static final String   ACTION_UPDATE_DEV_LIST = "android.ipet.list.update.dev.list"; 

	private enum ConnectState {
		CONNECTING,
		CONNECTED,
		DISCONNECT
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		Log.i(TAG, "onCreate");
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction(ACTION_UPDATE_DEV_LIST);
        registerReceiver(mReceiver, filter);

        petItemList = new PetItemList();
        petDispItemList = new ArrayList<PetItem>();
        needReconnectPetItemList = new ArrayList<PetItem>();
        bRemoveScanFlag = false;
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        final EditText inputPswd = new EditText(this);
        inputPswd.setFocusable(true);
        inputPswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mDialog = new AlertDialog.Builder(this).setTitle("Set Password").
        		setView(inputPswd).
        		setPositiveButton(R.string.Enter, 
        				new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Accepts 1 to 6 characters, so an empty entry or "1234567" goes
								// to the length error branch and the dialog stays open. In mode 0
								// the text becomes the new password on both the item and the
								// device. In mode 1 it must equal s_strPetPswd, and nothing is
								// saved.
								String strInputPswd = inputPswd.getText().toString();
								if ((strInputPswd.length() > 0) && (strInputPswd.length() < 7)) {
									if (nDialogType == 0) {
										curPetItem.setPassword(strInputPswd);
										mService.savePassword(curPetItem.petDevice, strInputPswd.toCharArray());
									} else {
										Log.i(TAG, "input password entered");                     
										Log.i(TAG, "dev password checked");
										if (!s_strPetPswd.equals(strInputPswd))
										{
											showMessage("The password is error!");
					        				try { 
					        		            // mShowing is declared on Dialog, the superclass of
					        		            // AlertDialog, which is why getSuperclass is used;
					        		            // if the field cannot be set, the exception is only
					        		            // printed.
					        		            Field field = dialog.getClass().getSuperclass()                       
					        		                .getDeclaredField( "mShowing" ); 
					        		            field.setAccessible(true); 
					        		            // mShowing=false keeps the dialog open after the click
					        		            field.set(dialog, false); 
					        		        } catch (Exception e) { 
					        		            e.printStackTrace(); 
					        		        }
					        				return;
										}
										
									}
        							// Reached for a valid new password or a matching entered one.
        							// Clearing the field and restoring mShowing lets the dialog
        							// close and start empty the next time it opens.
        							inputPswd.setText("");
    				        		try { 
    				        		    Field field = dialog.getClass().getSuperclass()             
    				        		        .getDeclaredField( "mShowing" ); 
    				        		    field.setAccessible(true);                                  
    				        		    // mShowing=true lets the dialog close
    				        		    field.set(dialog, true); 
    				        		} catch (Exception e) { 
    				        		    e.printStackTrace(); 
    				        		}
        				        	
								}
								else
								{
									showMessage("The password length is error!");
									// mShowing=false keeps the dialog open after the click
									try {     
										Field field = dialog.getClass().getSuperclass()          
												.getDeclaredField( "mShowing" );           
										field.setAccessible(true);                                  
										field.set(dialog, false);     
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// Runs on every path except the mismatch return, so the switches
								// are redrawn after the dialog is handled.
								petItemList.getDispPetItem(petDispItemList);
								deviceAdapter.notifyDataSetChanged(petDispItemList.size());
							}
        				}).
        				setNegativeButton(R.string.Cancel,
        						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i(TAG, "dialog cancel");
								// Marked as a user disconnect so that the resulting disconnect
								// message does not queue the device for reconnecting.
								curPetItem.setMyselfDisconnect(true);
								mService.disconnect(curPetItem.petDevice);
								inputPswd.setText("");
				        		try { 
				        		    Field field = dialog.getClass().getSuperclass() 
				        		        .getDeclaredField( "mShowing" ); 
				        		    field.setAccessible(true);                                    
				        		    // mShowing=true lets the dialog close
				        		    field.set(dialog, true); 
				        		} catch (Exception e) { 
				        		    e.printStackTrace(); 
				        		}	
				        		petItemList.getDispPetItem(petDispItemList);
								deviceAdapter.notifyDataSetChanged(petDispItemList.size());
							}
    				    	}).create();
        
        // Shown while a connection is in progress and dismissed when the device's password
        // arrives.
        mConnectDialog = new AlertDialog.Builder(this).
        		setNegativeButton(R.string.Cancel,new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "connect dialog cancel");
						// Cancel aborts the current connection attempt, if there is one, and
						// resumes scanning.
						if (curPetItem != null)
							mService.disconnect(curPetItem.petDevice);
						
						mService.scan(true);
						petItemList.getDispPetItem(petDispItemList);
						deviceAdapter.notifyDataSetChanged(petDispItemList.size());
					}
				}).create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart mService= " + mService);
	}

	@Override
    public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();	
		// Calling removeAll with the list itself empties the reconnect queue, so devices lost
		// before the pause are not reconnected.
		needReconnectPetItemList.removeAll(needReconnectPetItemList);
		// Started as well as bound, so the service keeps running after this activity unbinds in
		// onPause.
		startService(new Intent(this, PetService.class));
    	Intent bindIntent = new Intent(this, PetService.class);
    	// Bound through the application context; onPause must unbind through the same context.
    	boolean result= getApplicationContext().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    	Log.i(TAG, "bindService:" + result);
    }
	
	@Override
    protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();	
		// mService can still be null if the binding has not connected yet.
		if (this.mService != null) {
			this.mService.scan(false);
		}
		getApplicationContext().unbindService(mServiceConnection);
		// Ends the pruning thread's loop after at most one more pass.
		bRemoveScanFlag = false;
    }
	
	@Override
    public void onStop() {
		Log.i(TAG, "onStop");
        super.onStop();
    }
	
	@Override
    protected void onDestroy() {
		Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }
	/**
	 * Called each time the service connects, so a new adapter is made over petDispItemList and
	 * scanning starts after every bind.
	 */
	private void populateList() {
		Log.i(TAG, "populateList");
		
		deviceAdapter = new DeviceAdapter(getApplicationContext(), petDispItemList ); 
		ListView newDevicesListView = findViewById(R.id.list_listview);
		newDevicesListView.setAdapter(deviceAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
		mService.scan(true);
	}
	
    private ServiceConnection mServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	        mService = ((PetService.LocalBinder) rawBinder).getService();
	        Log.i(TAG, "onServiceConnected:" + mService);
	        if (mService != null) {
	        	// The handler is set before initialize so that messages from setup and scanning
	        	// reach this activity.
	        	mService.setCallbackHandler(mHandler);
	            if (!mService.initialize()) {
	                Log.e(TAG, "Unable to initialize Bluetooth");
	            }
	        	
	        	new disableFenceAllThread().start();
	        	
	        	// The flag check stops a second pruning thread from starting if the service
	        	// connects again before onPause has cleared the flag.
	        	if (bRemoveScanFlag == false) {
	        		bRemoveScanFlag = true;
	        		new removeScanResultThread().start();
	        	}    	
	        }
	        populateList();
	    }
	    public void onServiceDisconnected(ComponentName classname) {
	    	Log.i(TAG, "onServiceDisconnected");
	        mService = null;
	    }
	};
	
	/**
	 * Receives service events. A connection runs in this order: a switch turned on starts
	 * connecting, PET_READY_MSG marks the item connected and asks for its password, and
	 * PET_SETTING_RECV_MSG then decides which dialog, if any, to show.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case PetService.PET_CONNECT_MSG: {
	            	Log.i(TAG, "PET_CONNECT_MSG");
	            	break;
	            }
	            case PetService.PET_DISCONNECT_MSG: {
	            	Log.i(TAG, "PET_DISCONNECT_MSG");
	            	final BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
	            	if (device != null) {
	            		runOnUiThread(new Runnable() {
							@Override
							public void run() {
			            		PetItem thisPetItem = petItemList.getPetItemByAddress(device.getAddress());
			            		if (thisPetItem != null) {
			            			thisPetItem.setConnectState(PetItem.ConnectState.DISCONNECT);
			            			// Only drops the user did not request are queued for automatic
			            			// reconnection.
			            			if (!thisPetItem.getMyselfDisconnect()) {
			            				needReconnectPetItemList.add(thisPetItem);
			            			}
			            		}
			            					            		
			            		// The item leaves the list even when it is queued; a later
			            		// GATT_DEVICE_FOUND_MSG for the same address adds it back.
			            		petItemList.removeDevice(device);
			            		petItemList.getDispPetItem(petDispItemList);
								deviceAdapter.notifyDataSetChanged(petDispItemList.size());	 
							}
						});
	            	}
	            	
	            	break;
	            }
	            case PetService.PET_SETTING_RECV_MSG: {
	            	Log.d(TAG, "PET_SETTING_RECV_MSG");
	            	// Password bytes read from curPetItem's device, turned into text with the
	            	// platform default charset.
	            	final byte[] baPassword = msg.getData().getByteArray(PetService.PET_SETTING_RECV_VALUE);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (baPassword != null)
								{
	    							String strSavedPswd = curPetItem.getPassword();
	    							s_strPetPswd = new String(baPassword);
	    							Log.i(TAG, "dev password received");
	    							Log.i(TAG, "saved password loaded");
	    							mConnectDialog.dismiss();
	    							// A value of "000000" opens the dialog in set mode, a value
	    							// other than the saved password opens it in enter mode, and a
	    							// match only refreshes the list. Scanning restarts in all
	    							// three cases.
	    							if (s_strPetPswd.equals("000000")) {
	    								nDialogType = 0;
						        		mDialog.setTitle(R.string.SetPswd);
						        		mDialog.show();
	    							} else if (!strSavedPswd.equals(s_strPetPswd)) {
	    								nDialogType = 1;
						        		mDialog.setTitle(R.string.EnterPswd);
						        		mDialog.show();
	    							} else {
		    							petItemList.getDispPetItem(petDispItemList);
										deviceAdapter.notifyDataSetChanged(petDispItemList.size());
	    							}
	    							mService.scan(true);
								}
							} catch (Exception ex)
							{
								Log.e(TAG, ex.toString());
							}
						}
	            	});
	            	break;
	            }
	            
	            case PetService.PET_READY_MSG: {
	            	Log.i(TAG, "PET_READY_MSG");
	            	BluetoothDevice curConnectDevice = msg.getData().getParcelable(PetService.EXTRA_DEVICE);
        			Log.i(TAG, "curConnectDevice:" + curConnectDevice);
        			// Looked up by address because the message carries only the BluetoothDevice.
        			// The item found becomes curPetItem, so the password reply is checked against
        			// it.
        			curPetItem = petItemList.getPetItemByAddress(curConnectDevice.getAddress());
        			if (curPetItem != null) {
        				Log.i(TAG, "curPetItem:" + curPetItem);
        				curPetItem.setConnectState(PetItem.ConnectState.CONNECTED);
        				mService.readPassword(curConnectDevice);           				
        			} else {
        				Log.i(TAG, "Fail to find pet item");
        			}
	            	break;
	            }
	            case PetService.GATT_DEVICE_FOUND_MSG: {
	            	Bundle b = msg.getData();
	            	final BluetoothDevice device = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
	            	final String strPetName = b.getString(PetService.EXTRA_DEV_NAME);
	            	runOnUiThread(new Runnable() {
						@Override
						public void run() {
	    					// Each device has its own preferences file named by its address, which
	    					// is passed to addDevice; the list is refreshed only when addDevice
	    					// returns true.
	    					SharedPreferences petPreferences = getSharedPreferences(device.getAddress(), 0);
	    					if (petItemList.addDevice(device, strPetName, petPreferences)) {
	    						petItemList.getDispPetItem(petDispItemList);
	    						deviceAdapter.notifyDataSetChanged(petDispItemList.size());
	    					}
	    					
	    					// The loop stops right after removing the matching item, which avoids
	    					// changing the list while it is being iterated. Disconnecting first
	    					// clears any stale connection before reconnecting.
	    					for (PetItem listItem : needReconnectPetItemList) {
	    						if (listItem.petAddress.equals(device.getAddress())) {
	    							mService.disconnect(device);//first disconnect
	    							mService.connect(device, true);
	    							PetItem thisPetItem = petItemList.getPetItemByAddress(device.getAddress());
	    							if (thisPetItem != null) {
	    								thisPetItem.setConnectState(PetItem.ConnectState.CONNECTING);
	    							}
	    							needReconnectPetItemList.remove(listItem);
	    							break;
	    						}
	    					}
						}
	            	});
	            	break;
	            }
	            
            default:
                super.handleMessage(msg);
            }
        }
    };
    
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// position indexes petDispItemList, the same list the adapter shows.
        	PetItem thisPetItem = petDispItemList.get(position);
            if (mService.get_connect_state(thisPetItem.petDevice) == BluetoothProfile.STATE_CONNECTED)
            {
            	Log.i(TAG, "connected devcie");
            	showMessage("The pet has already been connected");
            }
            else
            {
            	// Scanning stops before the chosen device is returned in the result intent and the
            	// activity closes.
            	mService.scan(false);
	            Bundle b = new Bundle();
	            b.putParcelable(BluetoothDevice.EXTRA_DEVICE, thisPetItem.petDevice);
	            Intent result = new Intent();
	            result.putExtras(b);
	            setResult(Activity.RESULT_OK, result);
	            finish();
            }
        }
    };
	
	/**
	 * onReceive runs on the main thread, which is how the refresh action lets the pruning thread
	 * update the list view.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery is finished, hide the progress indicator
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                petItemList.getDeviceCount();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            	// When the bluetooth state changed, care the bluetooth is stopped or not.
            	if (!mBtAdapter.isEnabled()) {
            		finish();
            	}
            } else if (ACTION_UPDATE_DEV_LIST.equals(intent.getAction())) {
            	Log.i(TAG, "ACTION_UPDATE_DEV_LIST");
            	petItemList.getDispPetItem(petDispItemList);
				deviceAdapter.notifyDataSetChanged(petDispItemList.size());	
            }
        }
    };

	/**
	 * Shows petDispItemList rows, each with a name, a switch and a rounded background chosen per
	 * position by itemState. setItemState rebuilds itemState on every notifyDataSetChanged(int).
	 */
	class DeviceAdapter extends BaseAdapter {
		public static final String ROUND_TEXT_1 = "name";
		String devicepassword;
		/**
		 * State codes stored in itemState; they are unboxed when compared with the ints in getView
		 * and setItemState.
		 */
		final Integer TOP_CAP = 1;
		final Integer BOTTOM_CAP = 2;
		final Integer NO_CAP = 3;
		final Integer TOP_AND_BOTTOM = 4;
		boolean isChecked=false;		 
		 StringBuilder sb = new StringBuilder();
		
		Context mContext;
		LayoutInflater inflater;
		List<PetItem> PetViewList;
		Map<Integer, Integer> itemState = null;
		List<String> itemHeader = null;
		
		public DeviceAdapter(Context context, List<PetItem> devices) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
			PetViewList= devices;
			itemState = new HashMap<Integer, Integer>();
			itemHeader = null;
			// Builds the states for the initial list so that getView finds an entry for each row.
			setItemState(devices.size());
		}
		 @Override
		public int getCount() {
			return PetViewList.size();
		}
		 @Override
		public Object getItem(int position) {
			return PetViewList.get(position);
		}
		 @Override
		public long getItemId(int position) {
			return position;
		}
		 
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "update list view:" + position);
			ViewGroup vg;
			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				vg = (ViewGroup) inflater.inflate(R.layout.list_itemwith_slipbutton,null);
			}
			final TextView textHeader = vg.findViewById(R.id.sectionHeader);
			final TextView textView = vg.findViewById(R.id.textValue);
			// This sb is the row's SlipButton and hides the StringBuilder field of the same name.
			final SlipButton sb = vg.findViewById(R.id.item_sb);
			final PetItem thisPetItem = PetViewList.get(position);
			final BluetoothDevice thisDevice = thisPetItem.petDevice;
			// The switch is set from the item's connect state on every bind, since a reused row
			// may have shown another device.
			if (thisPetItem.getConnectState() == PetItem.ConnectState.CONNECTED) {
				sb.setCheck(true);
			} else {
				sb.setCheck(false);
			}
			
			// The value comes from setItemState: 1 is a top row, 2 a bottom row, 3 a middle row
			// and 4 a single row, matching the cap constants.
			int state = itemState.get(position);
			textView.setText(thisPetItem.petName);
			sb.SetOnChangedListener(new SlipButton.OnChangedListener() {
				
				@Override
				public void OnChanged(boolean CheckState) {
					isChecked = CheckState;
					Log.i(TAG, "line:"+position+"  State:"+CheckState + "  thisDevice:"+ thisDevice);
					if (CheckState) {
						// The item becomes curPetItem so that the ready and password messages that
						// follow act on this device. Its fence and training flags are cleared
						// before connecting.
						curPetItem = thisPetItem;
						thisPetItem.setConnectState(PetItem.ConnectState.CONNECTING);
						thisPetItem.setMyselfDisconnect(false);
						thisPetItem.setIsAntiLostFence(false);
						thisPetItem.setIsTraining(false);
						mService.disconnect(thisDevice);//first disconnect
						mService.connect(thisDevice, true);
						showConnectStatus(ConnectState.CONNECTING);
					} else {
						Log.i(TAG, "disconnect:"+ thisDevice);
						// Flagged as a user disconnect so that it is not queued for reconnection.
						thisPetItem.setMyselfDisconnect(true);
						mService.disconnect(thisDevice);
					}
					sb.setCheck(isChecked);
				}
			});

			LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT); 
			// Rows other than top rows overlap the row above by 2 pixels; top and single rows
			// reset the margin to zero.
			layout.setMargins(0, -2, 0, 0);
			
			switch (state) {
			case 1:
				vg.findViewById(R.id.item_relative).setBackgroundResource(R.drawable.top_round);
				textHeader.setVisibility(View.VISIBLE);
				layout.setMargins(0, 0, 0, 0);
				vg.findViewById(R.id.item_relative).setLayoutParams(layout);
				break;
			case 2:
				vg.findViewById(R.id.item_relative).setBackgroundResource(R.drawable.bottom_round);
				vg.findViewById(R.id.item_relative).setLayoutParams(layout);
				textHeader.setVisibility(View.GONE);
				break;
			case 3:
				vg.findViewById(R.id.item_relative).setBackgroundResource(R.drawable.no_round);
				textHeader.setVisibility(View.GONE);
				vg.findViewById(R.id.item_relative).setLayoutParams(layout);
				break;

			case 4:
				vg.findViewById(R.id.item_relative).setBackgroundResource(R.drawable.bottom_and_top_round);
				textHeader.setVisibility(View.VISIBLE);
				layout.setMargins(0, 0, 0, 0);
				vg.findViewById(R.id.item_relative).setLayoutParams(layout);
				break;
			default:
				break;
			}
			// Header text comes from itemHeader only for top or single rows, and only when that
			// list is set; otherwise the text is cleared.
			if (itemHeader != null) {
				if (state == TOP_CAP || state == TOP_AND_BOTTOM) {
					String header = itemHeader.get(getHeaderIndexForPosition(position));
					textHeader.setText(header);
				} else {
					textHeader.setText("");
				}				
			} else {
				textHeader.setText("");
			}
			return vg;
		 
		}
		public int numberOfRowsInSection(){
			return PetViewList.size();
		}
		public int numberOfSectionsInRow(int row){
			return row;
		}
		//Items set state 
		public void setItemState(int rowInSection){
			// Assigns each position a shape code. With rowInSection equal to the list size, 3
			// items give top, middle and bottom, and 1 item gives a single row rounded on both
			// ends. Positions beyond rowInSection form a second group, and a first group that ends
			// on a top or middle row has that last row turned into a single row.
			int i = 0;
			int j = 0;
			int tmp = 0;
			int num = 0;
			int row = numberOfRowsInSection();
			
			// An empty list leaves itemState unchanged.
			if (row != 0){
				int section = numberOfSectionsInRow(rowInSection);
					for (i = 0; i < section; i++) {
				
						if (tmp == PetViewList.size()){
							
							break;
						}
				
						if ( (i == 0) && (section == 1)) {
				
							itemState.put(tmp++, TOP_AND_BOTTOM);
							break;
						}
				
						if ((i == 0)) {
				
							itemState.put(tmp++, TOP_CAP);
						}
				
						else if (i == (section -1)) {
				
							itemState.put(tmp++, BOTTOM_CAP);
						}
				
						else {
				
							itemState.put(tmp++, NO_CAP);
						}
					   		 
					}
					i = 0;
					// tmp is the number of positions the first loop placed; i is reused as a flag,
					// set to 1 when the first group ended on a bottom row.
					int ss = itemState.get(tmp - 1);
					if ( (ss == TOP_CAP) || (ss == NO_CAP) ) {
				
						itemState.put(tmp - 1, TOP_AND_BOTTOM);
						
					}else {
				
						i = 1;
				
					}
					
					// num counts the positions the first loop did not reach; if there is only one,
					// it becomes its own rounded row.
					num = PetViewList.size() - tmp;
					
					if (tmp < PetViewList.size()){
						for (j = 0; j < num; j++){
				
							if (num == 1){
				
								itemState.put(tmp++, TOP_AND_BOTTOM);
								break;
							}
				
							if ((j == 0) && (i == 1)) {
				
								itemState.put(tmp++, TOP_CAP);
							}
				
							else if (j == (num -1)) {
				
								itemState.put(tmp++, BOTTOM_CAP);
				
								
							}else {
				
								itemState.put(tmp++, NO_CAP);
				
				
							}
						   		 
						}
					}
			} 
		}
		private int getHeaderIndexForPosition(int position) {
			// Walks i upward from 0, adding i to the running total each time, so the totals are 0,
			// 1, 3, 6. For position 2, the total first exceeds 2 when it reaches 3 at i = 2, so
			// the header index is 2.
			int sec = numberOfRowsInSection();
			int sum_count = 0;
			int i = 0;
			for (i = 0; i < sec; i++) {
				int row_count = numberOfSectionsInRow(i);
				sum_count += row_count;
				if (sum_count > position) {
					break;
				}
			}
			return i;
		}
		
		public void notifyDataSetChanged(int rowInSection){
			// Rebuilds the shape states for the given row count before the base class redraws;
			// callers pass the size of the display list.
			setItemState(rowInSection);
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Started on each service connection. For every item with an anti-lost fence, it stops the
	 * fence on the item, then disables it on the device, pausing 100 ms after each step; an
	 * interrupt ends the loop early.
	 */
	class disableFenceAllThread extends Thread {
		@Override
		public void run() {
			try {
            	int nAntilostFenceCount = petItemList.getAntilostFenceCount();
            	for (int j = 0; j < nAntilostFenceCount; j ++) {
            		PetItem thisPetItem = petItemList.getAntilostFencePetItemByPosition(j);
            		if (thisPetItem != null) {
            			thisPetItem.fenceStop();
            			Thread.sleep(100);
            			mService.enableFence(thisPetItem.petDevice, false);
            			Thread.sleep(100);
            		}
            	}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts a scan after a one-second delay, on its own thread.
	 */
	class scanStartThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
            	mService.scan(true);			
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Every second, asks petItemList to drop disconnected devices and, if any were removed,
	 * broadcasts the refresh action so the main thread redraws the list.
	 */
	class removeScanResultThread extends Thread {
		@Override
		public void run() {
            while (bRemoveScanFlag) {
				try {
					Thread.sleep(1000);
					if( petItemList.removeDisconnectDevice()){
						sendBroadcast(new Intent(ACTION_UPDATE_DEV_LIST));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	
            }
		}
	}
	
	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Only CONNECTING shows anything, the connect dialog titled with the wait text; the other
	 * states do nothing here.
	 */
	private void showConnectStatus(ConnectState eConnectState) {
		switch (eConnectState) {
		case CONNECTING:
			mConnectDialog.setTitle(R.string.ConnectionWait);
			mConnectDialog.show();
			break;
		case CONNECTED:
			break;
		case DISCONNECT:
			break;
		}
	}

}
