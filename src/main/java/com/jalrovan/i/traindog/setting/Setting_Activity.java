/*
 * Lists the pets whose collars are connected in a rounded, grouped ListView and opens
 * TestPreference for the tapped pet. onCreate borrows the pet list held statically by
 * List_Activity. Each onResume starts and binds PetService, and fills the list only when at least
 * one pet is connected. Once bound, the service gets mHandler for its messages, and a background
 * thread switches off the anti-lost fence of each fenced pet. A disconnect message drops that pet
 * and redraws the list, and onPause stops scanning and unbinds.
 */
package com.jalrovan.i.traindog.setting;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.PetItemList;
import com.jalrovan.i.pet.PetService;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.traindog.list.List_Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Setting_Activity extends Activity
{	
	public static final String TAG="Setting main";
	public PetItemList petItemList;

    private List<PetItem> petDispItemList;
    ListView mListView;
	private DeviceAdapter deviceAdapter;
    private String[] deviceName;
    
    /**
     * Draws each pet name with a background chosen by its position in its section, so a run of
     * rows looks like one rounded card. Positions map to cap codes in itemState.
     */
    class DeviceAdapter extends BaseAdapter 
    {
    	/**
    	 * getView's switch compares against the literals 1 to 4, so these four values must stay in
    	 * step with its cases.
    	 */
    	final Integer TOP_CAP = 1;
    	final Integer BOTTOM_CAP = 2;
    	final Integer NO_CAP = 3;
    	final Integer TOP_AND_BOTTOM = 4;
    	
    	Context mContext;
    	LayoutInflater inflater;
    	List<PetItem> PetViewList;
    	//存放每一项的rounding类型，用来确定加载哪一项的background
    	Map<Integer,Integer> itemState; 
    	/**
    	 * The constructor leaves this null, so getView writes empty header text on every row.
    	 */
    	List<String> itemHeader; 
    	public DeviceAdapter(Context context,List<PetItem> devices)
    	{
    		mContext = context;
    		inflater = LayoutInflater.from(context);
    		this.PetViewList = devices; 
    		itemState=new HashMap <Integer,Integer>();
    		itemHeader=null;
    		// Caps must exist before the first getView, which unboxes itemState.get(position) and
    		// needs an entry for every shown position.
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
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewGroup view = null;
			Log.i(TAG, "update list view:"+position);
			
			// A recycled row keeps its old background, visibility and margins, so each branch
			// below sets all three again.
			if(convertView != null)
				view = (ViewGroup)convertView;
            else 
                view = (ViewGroup) inflater.inflate(R.layout.list_item, null);

            TextView textHeader = view.findViewById(R.id.sectionHeader);
            TextView textView = view.findViewById(R.id.textValue);
            
            PetItem thisPetItem = PetViewList.get(position);
            BluetoothDevice petDevice = thisPetItem.petDevice;
            int state=itemState.get(position).intValue();
		   	textView.setText(thisPetItem.petName);	    
		   	LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		   			LinearLayout.LayoutParams.WRAP_CONTENT);        
		   	// Rows start with a -2 top margin so they overlap the border of the row above. Rows
		   	// that open a section (cases 1 and 4) reset it to zero.
		   	layout.setMargins(0, -2, 0, 0);
		    switch(state)
		    {
		       	case 1:
		       		textView.setBackgroundResource(R.drawable.top_round);
		       		textHeader.setVisibility(View.VISIBLE);
		       		layout.setMargins(0, 0, 0, 0);
		       		textView.setLayoutParams(layout);
		       		break;
		       	case 2: 	
		       		textView.setBackgroundResource(R.drawable.bottom_round);
		       		textView.setLayoutParams(layout);
		       		textHeader.setVisibility(View.GONE);
		       		break;
		       	case 3:
		       		textView.setBackgroundResource(R.drawable.no_round);
		       		textHeader.setVisibility(View.GONE);
		       		textView.setLayoutParams(layout);
		       		break;
		       	case 4:
		       		textView.setBackgroundResource(R.drawable.bottom_and_top_round);
		       		textHeader.setVisibility(View.VISIBLE);
		       		layout.setMargins(0, 0, 0, 0);
		       		textView.setLayoutParams(layout);
		       		break;
		    }
		    // Only a row that opens a section can show a header, and only when itemHeader has been
		    // filled in.
		    if(itemHeader != null && (state == TOP_CAP || state == TOP_AND_BOTTOM))
		    {		
		       	String header = itemHeader.get(getHeaderIndexForPosition(position));
		       	textHeader.setText(header);
		    }
		    else
		    	textHeader.setText("");
            
            return view;
		}
	    public int numberOfRowsInSection() 
	    {
	        return PetViewList.size();
	    }
	    /**
	     * Returns its argument unchanged, so in setItemState the size of the first section is
	     * simply rowInSection.
	     */
	    public int numberOfSectionsInRow(int row)
	    {
	        return row;
	    }
	  /**
	   * Fills itemState for positions 0 to size-1, first for a section of rowInSection rows and
	   * then for any rows left over. For example, with three pets and rowInSection 3, the first
	   * loop gives TOP_CAP, NO_CAP and BOTTOM_CAP, and the second loop does not run. With one pet,
	   * the single row gets TOP_AND_BOTTOM. An empty list returns at once, before anything is read
	   * back.
	   */
	  public void setItemState(int rowInSection)
	  {
	    	int numSections=numberOfRowsInSection();
	    	if(numSections==0)
	    		return;
	    	int i=0;
	    	int index=0;
	    	int sectionItems = numberOfSectionsInRow(rowInSection);
	    	for (i=0;i<sectionItems;i++)
	    	{
	    		if(index==this.PetViewList.size())
	    		{
	    			break;
	    		}
	    		else
	    		{
		    		if(i==0&&sectionItems==1) 
		    		{
		    			this.itemState.put(index++,TOP_AND_BOTTOM); 
		    		}
		    		else
		    		{
				    	if(i==0) 
				    	{
				    		this.itemState.put(index++,TOP_CAP);
				    	}
				    	else
				    		if (i==sectionItems-1)
				    		{   
				    			this.itemState.put(index++, BOTTOM_CAP);
				    		}
				    		else
				    		{
				    			this.itemState.put(index++, NO_CAP); 
				    		}
		    		}
	    		}
		    }
	    	boolean isNeedSetTop = true;
    		// If the list ran out before the section closed, the last row filled ends as TOP_CAP
    		// or NO_CAP. That row is then recapped TOP_AND_BOTTOM, and the next section is told
    		// not to open with its own top.
    		if( (itemState.get(index-1).intValue()==TOP_CAP)||
	        		(itemState.get(index-1).intValue()==NO_CAP))
	        {
	            		itemState.put(index-1, TOP_AND_BOTTOM);
	            		isNeedSetTop = false;
	        }

	    	// The rows past the first section form a second section. A lone leftover row gets both
	    	// caps and the method returns.
	    	int scdItems=PetViewList.size()-index;
	    	if(index<PetViewList.size())
	    	{
	    		for(i=0;i<scdItems;i++)
	    		{
	    			if (scdItems==1)
	    		   	{
	    		   		this.itemState.put(index++, TOP_AND_BOTTOM); 
	    		    	return;
	    		   	}
		    		if(i==0&&isNeedSetTop) 
		    		{
		    			this.itemState.put(index++, TOP_CAP); 
		    		}
		    		else if (i==scdItems-1)
		    			 {
		    				 this.itemState.put(index++, BOTTOM_CAP);
		    			 }
		    			 else
		    			 {
		    				 this.itemState.put(index++, NO_CAP); 
		    			 }   	   		
		    	}
	    	}
	    }
	    /**
	     * Adds up numberOfSectionsInRow(i), which is just i, until the sum passes position. For
	     * position 0 the sums run 0 and then 1, so it returns 1. If the sum never passes position,
	     * it returns the row count.
	     */
	    private int getHeaderIndexForPosition(int position) 
	    {
	        int index = 0;
	        int sections = numberOfRowsInSection(); 
	        for(int i = 0; i < sections; i++) 
	        {
	            int rows = numberOfSectionsInRow(i);   
	            index += rows;
	            if(index > position) 
	            {
	                return i;
	            }   
	        }
	        return sections;
	    }
		/**
		 * Recomputes the caps for the new size before the ListView asks for rows. Old entries
		 * above the new size stay in the map, but getCount keeps getView from reaching them.
		 */
		public void notifyDataSetChanged(int rowInSection)
	    {
	    	setItemState(rowInSection);
	    	super.notifyDataSetChanged();
	    }
    }
    
    private PetService mService = null;
    
    /**
     * Only PET_DISCONNECT_MSG changes state: it drops the disconnected pet and redraws the list.
     * Connect and ready only log, and found devices and passwords are ignored.
     */
    private Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) 
            {               
            case PetService.PET_CONNECT_MSG:
            	Log.i(TAG, "PET_CONNECT_MSG");
                break;
                
            case PetService.PET_DISCONNECT_MSG:         	
            	Log.i(TAG, "PET_DISCONNECT_MSG");
                // The service puts the disconnected device under BluetoothDevice.EXTRA_DEVICE.
                // Without it the message changes nothing.
                final BluetoothDevice disconnectedDevice = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);  
                if(disconnectedDevice != null)
                {
                	runOnUiThread(new Runnable()
                    {
	                     public void run()
	                     {
	                    	PetItem thisPetItem = petItemList.getPetItemByAddress(disconnectedDevice.getAddress());              	 
	                    	if(thisPetItem!=null)
	                    	{
	                    		 thisPetItem.setConnectState(PetItem.ConnectState.DISCONNECT);
	                    	}
	                     	petItemList.removeDevice(disconnectedDevice);
	                     	int nConnectedPet = petItemList.getConnectedCount();
		                    deviceName  = new String[nConnectedPet];
		            		for (int i=0; i<nConnectedPet; i++)
		            		{		            			
		            			deviceName[i] = petItemList.getConnectedPetItemByPosition(i).petName;
		            		}
		            		// The adapter holds petDispItemList itself, so this list is refilled
		            		// in place and then the caps are rebuilt for its new size. No adapter
		            		// exists when the screen opened with no collar.
		            		petItemList.getConnectedPetItemList(petDispItemList);
		            		if(deviceAdapter != null)
		            			deviceAdapter.notifyDataSetChanged(petDispItemList.size());
	                     }
                     });
                 }                                  
            	break;
                
            case PetService.PET_READY_MSG:
            	Log.i(TAG, "PET_READY_MSG");
                break;
                
            case PetService.GATT_DEVICE_FOUND_MSG:
            case PetService.PET_SETTING_RECV_MSG:
                break;
                
            default:
                super.handleMessage(msg);
            }
        }
    };
    
    
    
    
    /**
     * Runs off the UI thread because it sleeps between Bluetooth calls. It stops the fence on the
     * pet object and then asks the service to turn it off on the device, once for each fenced pet.
     */
    class disableFenceAllThread extends Thread  
    {
	    public void run()  
	    {
		  try 
		  {	
			  	int j;                                 
        		PetItem thisPetItem;
        		
                int nAntilostFenceCount = petItemList.getAntilostFenceCount();
                for(j=0; j<nAntilostFenceCount; j++)
                {
            		thisPetItem = petItemList.getAntilostFencePetItemByPosition(j);
                	if(thisPetItem!=null)
                	{
                		thisPetItem.fenceStop();
						// These 100 ms pauses spread out the writes to the devices. An interrupt
						// skips the rest of the pets.
						Thread.sleep(100);
	                	mService.enableFence(thisPetItem.petDevice, false);
	                	Thread.sleep(100);
                	}
                }
		  } 
		  catch (InterruptedException e) 
		  {
			e.printStackTrace();
		  }
		  return;
	    }
    }
    
    
    
    
    
    private ServiceConnection mServiceConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The cast works only for the in-process binder PetService returns, since the service
            // is bound locally.
            mService = ((PetService.LocalBinder) rawBinder).getService();
            Log.i(TAG, "onServiceConnected:" + mService);
            if(mService != null)
            {
	            // From here on, the service posts its connect, disconnect and ready messages to
	            // mHandler.
	            mService.setCallbackHandler(mHandler);
	           
	            if (!mService.initialize())
	            {
	                Log.e(TAG, "Unable to initialize Bluetooth");
	            }
	            // Starts even when initialize fails. Because each onResume binds again, every
	            // reconnection runs another pass over the fenced pets.
	            new disableFenceAllThread().start();
            }
        }

        public void onServiceDisconnected(ComponentName classname) 
        {
            Log.i(TAG, "onServiceDisconnected");
            mService = null;
        }
    };
    
	@Override    
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_activity);   
        
        // The shared list must already be filled by List_Activity. This screen reads it and
        // removes pets from it, and does not copy it.
        petItemList = List_Activity.petItemList;
               				        
        // Created once so the adapter and the disconnect handler always work on the same list
        // object.
        petDispItemList = new ArrayList<PetItem>();
      
    }
	
	
	 @Override
     protected void onResume() 
     {
         super.onResume();
         // Starting the service as well as binding it keeps it running after onPause unbinds.
         startService(new Intent(this, PetService.class));
                  
         Intent bindIntent = new Intent(this, PetService.class);
         // Binds through the application context so that the unbind in onPause, which uses the
         // same context, matches this binding.
         boolean flag = getApplicationContext().bindService(bindIntent, mServiceConnection,Context.BIND_AUTO_CREATE);
         Log.i(TAG, "bindService:" + flag);                     
         
         if(petItemList.getConnectedCount()>0)
         {     
             int nConnectedPet = petItemList.getConnectedCount();
             deviceName = new String[nConnectedPet];
     		 for(int i=0; i<nConnectedPet; i++)
     		 {		            			
     			 deviceName[i] = petItemList.getConnectedPetItemByPosition(i).petName;
     		 }         
     		 init();
         }
         else
         {        	 
        	 Toast.makeText(this, R.string.notCollar, Toast.LENGTH_LONG).show();
         }
	}
	 
	    
	@Override
	protected void onPause() 
	{
		Log.i(TAG, "onPause");
        super.onPause();
        if(mService != null)
        {
	        mService.scan(false);
        }  
        // Stops the scan while still bound, then drops the binding made in onResume.
        getApplicationContext().unbindService(mServiceConnection);
    }
		

	
	private void init()  
	{		
		mListView = findViewById(R.id.roundList);
        petItemList.getConnectedPetItemList(petDispItemList);
        // Builds the adapter after petDispItemList is filled, because the constructor sizes the
        // caps from it.
        deviceAdapter = new DeviceAdapter(getApplicationContext(),petDispItemList);
        mListView.setAdapter(deviceAdapter);

        //listView的单击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{			    
				System.out.println(position+"++++");
				Bundle bundle=new Bundle ();
				// The position indexes the connected pets in petDispItemList, which is the order
				// getConnectedPetItemList produced.
				bundle.putInt("cur",position);
				Intent intent=new Intent();	
				intent.putExtras(bundle);
			    intent.setClass(Setting_Activity.this,TestPreference.class);
			    startActivity(intent);
			}
        });
       
    }
	
}
