/*
 * Drives a collar training screen. It binds to PetService, picks one connected pet as the training
 * target, and turns button touches and a 0–99 seek bar into a three-byte control packet for that
 * pet's device. Touch listeners edit the shared packet in g_petCtrlData, and background threads
 * send it. A loop thread resends it every 500 ms while keyPressDetectthreadFlag is true, and a 5 s
 * timer zeroes both intensities after a press. PetService messages arrive on mHandler, which
 * tracks disconnects, queues lost pets until the scan finds them again, and restarts the send loop
 * once a pet is ready.
 */
package com.jalrovan.i.traindog.training;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrovan.i.pet.PetItem;
import com.jalrovan.i.pet.PetItemList;
import com.jalrovan.i.pet.PetService;
import com.jalrovan.i.pet.R;
import com.jalrovan.i.traindog.list.List_Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrainingActivity extends Activity {
    public static final String TAG="Training";
    private Button mButtonLeft;
    private Button mButtonRight;
    private Button mButtonSelect;
    private Button 		mButtonIpet;
    private Button 		mButtonS;
    private Button 		mButtonShake;
    private Button 		mButtonVibrate;
    private SeekBar seekbar;

    private TextView mipetTitleText;
    private TextView mTextView;

    private Dialog mDialog;
    private Dialog mConnectDialog;
    private Dialog mPromptDialog;

    private SingleSelListAdapter singleSelListAdapter;

    private int 		whichChosed = 0, lastChosed = 100;
    private boolean   	conflag=false;
    private Vibrator	mVibrator;
    /**
     * progressValue is the intensity applied when shake or vibrate is pressed. It stays equal to
     * the seek bar except while no pet is selected. currentProgress is only scratch space for the
     * left and right buttons.
     */
    private int currentProgress,progressValue;
    /**
     * Every keyPressDetectThread checks this flag before each pass. Setting it false stops all
     * running loops after their current 500 ms sleep and send.
     */
    private boolean keyPressDetectthreadFlag=true;
    public int mState=BLE_PROFILE_DISCONNECTED;
    private PetService mService = null;
    public PetItemList petItemList;
    /**
     * Pets whose disconnect was reported and that are waiting to be found again by the scan. The
     * list is cleared on each onResume, and an entry is removed once a reconnect is started for
     * it.
     */
    private List<PetItem> needReconnectPetItemList;
    /**
     * This is the pet that receives the packets. While it is null, the seek bar and all buttons
     * except the selector ignore input.
     */
    private PetItem curTrainPetItem=null;
    /**
     * Packet layout: byte 0 bit 7 is the auto-bark flag and bits 0–6 are the shock intensity. Byte
     * 1 bits 0–6 are the vibrate intensity. Byte 2 stays 0 throughout this class.
     */
    private byte[] g_petCtrlData=new byte[3];
    /**
     * Together these hold a one-shot 5 s stop timer. startTimer schedules only while the timer
     * field is null, so at most one stop is pending.
     */
    private Timer shockVibrateLastTimer=null;
    private TimerTask shockVibrateLastTimerTask=null;
    public static String[] deviceName = new String[]{
            ""
    };
    private static final int STATE_OFF = 10;
    private static final int STATE_READY = 10;
    private static final int BLE_PROFILE_CONNECTED=20;
    private static final int BLE_PROFILE_DISCONNECTED=21;
    /**
     * showConnectStatus acts only on CONNECTING; the other two values fall to its default branch.
     */
    private enum ConnectState{
        CONNECTING,
        CONNECTED,
        DISCONNECT
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_activity);

        // The receiver spans onCreate to onDestroy, while the service binding is redone on every
        // resume and pause.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(deviceStateListener, filter);

        g_petCtrlData[0] =0;
        g_petCtrlData[1]=0;
        g_petCtrlData[2]=0;
        // The pet list is shared from List_Activity and must be non-null here, because init
        // immediately calls setIsTrainingByPosition on it.
        petItemList=List_Activity.petItemList;
        needReconnectPetItemList=new ArrayList<PetItem>();
        init();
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

        // Starts each visible period with no pending reconnects, so pets lost before a pause are
        // not reconnected by this screen.
        needReconnectPetItemList.removeAll(needReconnectPetItemList);
        // Starting the service before binding keeps it running after onPause unbinds, so
        // connections survive while the screen is hidden.
        startService(new Intent(this, PetService.class));
        //Bind to the service
        Intent bindIntent = new Intent(this, PetService.class);
        // The binding is made on the application context, and onPause unbinds on the same context,
        // which Android requires to pair the two.
        boolean result=getApplicationContext().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG,"bindService:"+result);
        Log.i(TAG,"thisConnectDevice:"+petItemList);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // mService is still null when the screen leaves before onServiceConnected.
        if (mService != null)
            mService.scan(false);
        // Stops the resend loop while the screen is not visible. It restarts after trainingStart
        // or PET_READY_MSG.
        keyPressDetectthreadFlag=false;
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
     * Syncs both toggle buttons and the auto-bark bit with the pet's saved settings, pushes the
     * packet once through delaySendDataThread, and then starts a new resend loop. If no pet is
     * selected, it does nothing.
     */
    private void trainingStart(){
        if(curTrainPetItem!=null) {
            mipetTitleText.setText(curTrainPetItem.petName);
            if (curTrainPetItem.getIsAutoBark()) {
                mButtonIpet.setBackgroundResource(R.drawable.ipetbtnsel);
                enableAutoBark(true);
            } else {
                mButtonIpet.setBackgroundResource(R.drawable.ipetbtn);
                enableAutoBark(false);
            }
            if (curTrainPetItem.getIsPhoneVibrate()) {
                mButtonS.setBackgroundResource(R.drawable.sbtnsel);
            } else {
                mButtonS.setBackgroundResource(R.drawable.sbtn);
            }
            new delaySendDataThread().start();
            keyPressDetectthreadFlag=true;
            new keyPressDetectThread().start();
        }
    }

    /**
     * Only CONNECTING has an effect, titling and showing the connect dialog. The dialog is
     * dismissed by the PET_READY_MSG handling.
     */
    private void showConnectStatus(ConnectState eConnectState){
        switch(eConnectState){
            case CONNECTING:
                mConnectDialog.setTitle(R.string.ConnectionWait);
                mConnectDialog.show();
            break;
            default:
                break;
        }


    }

    /**
     * Cancels any running buzz, fetches the Vibrator again and buzzes for 500 ms. The key loop
     * calls this every 500 ms while a button is held, which makes the buzz continuous.
     */
    private void vibreteEnable()
    {
        if(mVibrator != null){
            mVibrator.cancel();
            mVibrator = null;
        }

        mVibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        if(mVibrator != null){
            mVibrator.vibrate(500);
        }
    }

    /**
     * Nulling mVibrator here is harmless, because vibreteEnable fetches the service again each
     * time.
     */
    private void vibreteStop()
    {

        if(mVibrator != null){
            mVibrator.cancel();
            mVibrator = null;
        }
    }
    /**
     * Only bit 7 changes and the intensity bits are kept. For example, 0x1E becomes 0x9E when
     * enabled, and 0x9E goes back to 0x1E when disabled.
     */
    private void enableAutoBark(boolean isEnable){
        if(isEnable){
            g_petCtrlData[0]=(byte)(g_petCtrlData[0]|0x80);
        }
        else {
            g_petCtrlData[0]=(byte)(g_petCtrlData[0]&0x7f);
        }
    }

    /**
     * The first line keeps only the auto-bark bit, and the second line puts the new intensity in
     * the low seven bits. With bark on and intensity 30, the byte becomes 0x80 | 0x1E = 0x9E.
     * Values above 127 wrap, so 130 gives 2. The seek bar tops out at 99, so it always fits.
     */
    private void setShokeIntensity(int nShokeIntensity){
        g_petCtrlData[0]=(byte)(g_petCtrlData[0]&0x80);
        g_petCtrlData[0]=(byte)(g_petCtrlData[0]|(nShokeIntensity&0x7f));
    }
    /**
     * Works the same way as setShokeIntensity but on byte 1. Bit 7 of byte 1 is preserved, and the
     * low seven bits are replaced.
     */
    private void setVibrateIntensity(int nVibrateIntensity){
        g_petCtrlData[1]=(byte)(g_petCtrlData[1]&0x80);
        g_petCtrlData[1]=(byte)(g_petCtrlData[1]|(nVibrateIntensity&0x7f));
    }
    /**
     * The mask removes the bark flag and also stops sign extension of the signed byte. For
     * example, 0x9E is −98 as a byte, and −98 & 0x7f gives 30.
     */
    private int getShokeIntensity(){
        return g_petCtrlData[0]&0x7f;
    }
    private int getVibrateIntensity(){
        return g_petCtrlData[1]&0x7f;
    }

    /**
     * Schedules a single stop 5000 ms later that zeroes both intensities and sends the packet. If
     * a timer already exists, this does nothing, so the touch handlers call stopTimer first to
     * restart the countdown on every press.
     */
    private void startTimer(){
        if(shockVibrateLastTimer==null) {
            shockVibrateLastTimer = new Timer();
            // A new task is made whenever stopTimer has cleared the old one, because a cancelled
            // TimerTask cannot be scheduled again.
            if (shockVibrateLastTimerTask == null) {
                shockVibrateLastTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.i(TAG,"shoke vibrate stop");
                        // This runs on the Timer's own thread. It writes the shared packet outside
                        // the UI thread, like the other sender threads do.
                        setShokeIntensity(0);
                        setVibrateIntensity(0);
                        new delaySendDataThread().start();
                    }
                };
            }
            if (shockVibrateLastTimer != null && shockVibrateLastTimerTask != null) {
                Log.i(TAG,"timer start");
                shockVibrateLastTimer.schedule(shockVibrateLastTimerTask, 5000);
            }
        }
        else{
            Log.i(TAG,"timer is started");
        }
    }
    /**
     * Cancelling the Timer also ends its thread. Both fields are nulled so the next startTimer
     * builds a fresh timer and task.
     */
    private void stopTimer(){
        Log.i(TAG,"timer stop");
        if(shockVibrateLastTimer!=null) {
            shockVibrateLastTimer.cancel();
            shockVibrateLastTimer = null;
        }
        if(shockVibrateLastTimerTask!=null) {
            shockVibrateLastTimerTask.cancel();
            shockVibrateLastTimerTask = null;
        }
    }

    /**
     * Must run after setContentView and after petItemList is set. It looks up the views, builds
     * the three dialogs and wires every listener.
     */
    private void init() {

        mVibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        mButtonLeft = findViewById(R.id.imageBtn_left);
        mButtonRight = findViewById(R.id.imageBtn_right);
        mButtonSelect = findViewById(R.id.ipetTitleButton);
        mButtonIpet = findViewById(R.id.btnipet);
        mButtonS = findViewById(R.id.btns);
        mButtonShake = findViewById(R.id.btnshake);
        mButtonVibrate = findViewById(R.id.btnvibrate);
        mipetTitleText=findViewById(R.id.ipetTitleText);
        mTextView = findViewById(R.id.ipetTextView);
        seekbar = findViewById(R.id.seekBar1);
        progressValue=30;
        mButtonIpet.setBackgroundResource(R.drawable.ipetbtnsel);

        singleSelListAdapter=new SingleSelListAdapter(getApplicationContext());
        // Marks the first connected pet, matching item 0 that the picker dialog shows checked.
        petItemList.setIsTrainingByPosition(0);

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.selTrainCollar)
                .setSingleChoiceItems(singleSelListAdapter, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        petItemList.setIsTrainingByPosition(item);
                    }
                })
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                           // Takes whichever pet was last marked. If it is null, trainingStart
                           // does nothing.
                           curTrainPetItem=petItemList.getTrainingPetItem();
                            trainingStart();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "dialog cancel");
                        // Without a target, every input listener ignores touches and the resend
                        // loop ends after its current pass.
                        mipetTitleText.setText("");
                        curTrainPetItem=null;

                        keyPressDetectthreadFlag=false;
                    }

                }).create();

        // This dialog is shown while the current target is reconnecting, and its title is set in
        // showConnectStatus. Cancel gives up on that pet.
        mConnectDialog =new AlertDialog.Builder(this)
                .setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "connect dialog cancel");
                        // Reached only while the dialog is up for the current target, so
                        // curTrainPetItem and mService must both be non-null here.
                        mService.disconnect(curTrainPetItem.petDevice);
                        curTrainPetItem.setConnectState(PetItem.ConnectState.DISCONNECT);
                    }

                }).create();

        // Shown when shake or vibrate is touched while auto-bark is on, since manual stimuli are
        // refused in that mode.
        mPromptDialog =new AlertDialog.Builder(this)
                .setTitle(R.string.barkContent)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "dialog ok");
                    }

                }).create();

        // 0–99 fits the seven intensity bits of the packet.
        seekbar.setMax(99);
        seekbar.setProgress(progressValue);
        mTextView.setText("" + progressValue);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // With no target, the bar is snapped back to progressValue, so the value cannot
                // drift while nothing is selected. The new intensity only reaches the packet on
                // the next shake or vibrate press.
                if(curTrainPetItem!=null) {
                    mTextView.setText("" + progress);
                    progressValue = progress;
                    curTrainPetItem.setShakeVibreteIntensity(progressValue);
                }
                else{
                    seekBar.setProgress(progressValue);
                }
            }
        });

        // Each tap moves the bar by one step, from 30 to 29 for example. setProgress then fires
        // onProgressChanged, which updates progressValue and the label.
        mButtonLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(curTrainPetItem!=null) {
                    currentProgress = seekbar.getProgress();
                    if (currentProgress > 0) {
                        seekbar.setProgress(currentProgress - 1);
                    }
                }

            }
        });

        mButtonRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(curTrainPetItem!=null) {
                    currentProgress = seekbar.getProgress();
                    if (currentProgress < 100) {
                        seekbar.setProgress(currentProgress + 1);
                    }
                }
            }
        });

        mButtonSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refreshing after show makes the rows match the current connected count, which
                // changes as devices drop.
                mDialog.show();
                singleSelListAdapter.notifyDataSetChanged();
            }
        });
        // On ACTION_DOWN this flips the pet's auto-bark setting, the button image and bit 7, then
        // sends the packet. With a pet selected it returns false so the button still handles the
        // touch; with none it returns true, which consumes the touch and gives no press feedback.
        mButtonIpet.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if(curTrainPetItem!=null) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            if (curTrainPetItem.getIsAutoBark() == false) {
                                curTrainPetItem.setIsAutoBark(true);
                                mButtonIpet.setBackgroundResource(R.drawable.ipetbtnsel);
                                enableAutoBark(true);
                                new delaySendDataThread().start();
                            } else {
                                curTrainPetItem.setIsAutoBark(false);
                                mButtonIpet.setBackgroundResource(R.drawable.ipetbtn);
                                enableAutoBark(false);
                                new delaySendDataThread().start();
                            }
                            break;

                        default:
                            break;

                    }
                    return false;
                }
                return true;
            }
        });
        // Toggles only whether the phone itself buzzes along with presses. No packet is sent,
        // because the phone buzz is not part of the packet.
        mButtonS.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(curTrainPetItem==null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        if (curTrainPetItem.getIsPhoneVibrate() == false) {
                            curTrainPetItem.setIsPhoneVibrate(true);
                            mButtonS.setBackgroundResource(R.drawable.sbtnsel);
                        }
                        else
                        {
                            curTrainPetItem.setIsPhoneVibrate(false);
                            mButtonS.setBackgroundResource(R.drawable.sbtn);
                        }
                        break;

                    default:
                        break;

                }
                return false;
            }

        });
        // When auto-bark is on, every touch event shows the prompt and is consumed, so no shock is
        // sent.
        mButtonShake.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(curTrainPetItem!=null) {
                    if(curTrainPetItem.getIsAutoBark()){
                        mPromptDialog.show();
                    }
                    else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.i(TAG,"shake down");
                                if (curTrainPetItem.getIsPhoneVibrate() == true) {
                                    vibreteEnable();
                                }
                                // Sends the current intensity and restarts the 5 s stop. This caps
                                // a held press at about 5 s, because the key loop never raises the
                                // intensity again once the timer has zeroed it.
                                setShokeIntensity(progressValue);
                                new delaySendDataThread().start();
                                stopTimer();
                                startTimer();
                                break;
                            case MotionEvent.ACTION_UP:
                                Log.i(TAG,"shake up");
                                // Only the shock bits are cleared, and any vibrate value in byte 1
                                // is left as it is. The pending timer still runs and later zeroes
                                // both intensities.
                                setShokeIntensity(0);
                                new delaySendDataThread().start();
                                if (curTrainPetItem.getIsPhoneVibrate() == true) {
                                    vibreteStop();
                                }
                                break;
                            default:
                                break;

                        }
                        // Returning false lets the button keep its pressed state, which
                        // keyPressDetectThread reads through isPressed.
                        return false;
                    }
                }
                    return true;

            }
        });
        // Mirrors the shake listener but drives the vibrate intensity in byte 1.
        mButtonVibrate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(curTrainPetItem!=null) {
                    if(curTrainPetItem.getIsAutoBark()){
                        mPromptDialog.show();
                    }
                    else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.i(TAG,"vibrate down");
                                if (curTrainPetItem.getIsPhoneVibrate() == true) {
                                    vibreteEnable();
                                }
                                setVibrateIntensity(progressValue);
                                new delaySendDataThread().start();
                                stopTimer();
                                startTimer();
                                break;
                            case MotionEvent.ACTION_UP:
                                Log.i(TAG,"vibrate up");
                                setVibrateIntensity(0);
                                new delaySendDataThread().start();
                                if (curTrainPetItem.getIsPhoneVibrate() == true) {
                                    vibreteStop();
                                }
                                break;
                            default:
                                break;

                        }
                        return false;
                    }
                }
                return true;
            }
        });

    }


    /**
     * Sends the packet three times, 100 ms apart. It reads g_petCtrlData at each send, so a change
     * made in between goes out with the later sends. The pet is the one selected when the thread
     * starts; with none selected nothing is sent. mService must be non-null when each send runs.
     */
    class delaySendDataThread extends Thread{
        @Override
        public void run() {
            PetItem thisPetItem = curTrainPetItem;
            if (thisPetItem == null)
                return;
            try {
                sleep(100);
                mService.sendPetCtrl(thisPetItem.petDevice,g_petCtrlData);
                sleep(100);
                mService.sendPetCtrl(thisPetItem.petDevice,g_petCtrlData);
                sleep(100);
                mService.sendPetCtrl(thisPetItem.petDevice,g_petCtrlData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each pet in anti-lost fence mode, this stops the fence on the phone side and then tells
     * the device to disable its fence, pausing 100 ms around each command. It is started from
     * onServiceConnected, so mService is set by then.
     */
    class disableFenceAllThread extends Thread{
        @Override
        public void run() {
            try {
                // The count is read once, so pets that join the fence list during the loop are not
                // covered.
                int nAntilostFenceCount = petItemList.getAntilostFenceCount();
                PetItem thisPetItem;
                for(int j=0;j<nAntilostFenceCount;j++) {
                    thisPetItem = petItemList.getAntilostFencePetItemByPosition(j);
                    if(thisPetItem!=null) {
                        thisPetItem.fenceStop();
                        sleep(100);
                        mService.enableFence(thisPetItem.petDevice,false);
                        sleep(100);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every 500 ms, this zeroes the intensity of any released button, buzzes the phone if needed
     * and resends the whole packet to the target. Several of these threads can be running at once,
     * and all of them stop when the flag goes false.
     */
    class keyPressDetectThread extends Thread{
        @Override
        public void run() {
            while(keyPressDetectthreadFlag) {
                try {
                    sleep(500);
                    if (mButtonShake.isPressed() == false) {
                        setShokeIntensity(0);
                    }
                    if (mButtonVibrate.isPressed() == false) {
                        setVibrateIntensity(0);
                    }
                    // A local copy keeps the pet stable for this pass, even if another thread sets
                    // curTrainPetItem to null.
                    PetItem thisPetItem = curTrainPetItem;
                    if (thisPetItem != null) {
                        // For example, with shake held at 30 and phone vibrate on, this restarts
                        // the 500 ms buzz on each pass. Once the 5 s timer zeroes both
                        // intensities, the buzz stops even though the button is still held.
                        if ((mButtonVibrate.isPressed() == true || mButtonShake.isPressed()) && thisPetItem.getIsPhoneVibrate() == true &&
                                (getShokeIntensity() > 0 || getVibrateIntensity() > 0)) {
                            vibreteEnable();
                        }
                        // An all-zero intensity packet is still sent each pass, which keeps the
                        // device told to stay off.
                        mService.sendPetCtrl(thisPetItem.petDevice, g_petCtrlData);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Bond-state broadcasts are registered too, but only the adapter state change has a branch
     * here.
     */
    private BroadcastReceiver deviceStateListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Bluetooth adapter state changed
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED" + "state is" + state);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 10 is the value of BluetoothAdapter.STATE_OFF. When Bluetooth goes off,
                        // the target is dropped and the resend loop ends.
                        if(state==STATE_OFF) {
                            curTrainPetItem=null;
                            keyPressDetectthreadFlag=false;
                            mState=BLE_PROFILE_DISCONNECTED;
                        }
                    }
                });
            }
        }
    };

    /**
     * Fences are switched off first. With one connected pet, training starts on it directly. With
     * several, the user picks one. With none, nothing is selected and the key loop is stopped.
     * Scanning is turned on last so that devices found again can come back as
     * GATT_DEVICE_FOUND_MSG.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((PetService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // The handler is set before anything else so that no connection message sent from here
            // on is missed.
            mService.setCallbackHandler(mHandler);
            // A failed initialize is only logged, and the steps below still run.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            new disableFenceAllThread().start();
            if(petItemList.getConnectedCount()==1)
            {
                curTrainPetItem=petItemList.getConnectedPetItemByPosition(0);
                // Marks the pet the same way the picker's OK path does, so getTrainingPetItem
                // agrees with curTrainPetItem.
                curTrainPetItem.setIsTraining(true);
                trainingStart();
            }
            else if(petItemList.getConnectedCount()>1){
                mDialog.show();
                singleSelListAdapter.notifyDataSetChanged();
            }
            else{
                curTrainPetItem=null;
                mipetTitleText.setText("");
                keyPressDetectthreadFlag=false;
            }
            mService.scan(true);
        }

        // Android calls this only when the service is lost unexpectedly, not after unbindService.
        public void onServiceDisconnected(ComponentName classname) {
            Log.i(TAG, "onServiceDisconnected");
            mService = null;

        }
    };
    /**
     * Rows are the connected pets in list order. getItem and getItemId both return the position,
     * and the pet is looked up again by that position.
     */
    class SingleSelListAdapter extends BaseAdapter {

        Context mContext;
        public SingleSelListAdapter(Context context) {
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
        public View getView(int position, View convertView, ViewGroup  parent) {

            //实例view视图对象
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            //设置布局
            if(convertView==null)
            {
                // A recycled row is reused, and a new one is inflated only when none is given.
                convertView = mInflater.inflate(R.layout.single_sel_dialog, null);
            }
            CheckedTextView petNameDisp=  convertView.findViewById(R.id.text1);
            // The position must be below getConnectedCount. The handler refreshes the adapter when
            // a device is removed so positions stay valid.
            petNameDisp.setText(petItemList.getConnectedPetItemByPosition(position).petName);
            Log.i(TAG,"dialog item:"+position+":"+petItemList.getConnectedPetItemByPosition(position).petName);
            return convertView;
        }
        class ViewHolder{
            CheckedTextView txt_icon_name;
        }
    }


    // Handles connection and data messages from PetService
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            // The handler is built during construction on the main thread, so this runs there. The
            // runOnUiThread calls below therefore run their code straight away.
            switch (msg.what) {

                case PetService.PET_CONNECT_MSG:
                    Log.d(TAG, "PET_CONNECT_MSG");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mState = BLE_PROFILE_CONNECTED;
                        }
                    });
                    break;
                case PetService.PET_DISCONNECT_MSG:
                        Log.d(TAG, "PET_DISCONNECT_MSG");
                        // A disconnect queues the pet for reconnection and removes it from the
                        // list. If it was the target, the loop stops and the connect dialog opens;
                        // other pets are just marked DISCONNECT.
                        final BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The lookup must happen before removeDevice so the pet can
                                    // still be found by address.
                                    PetItem thisPetItem=petItemList.getPetItemByAddress(device.getAddress());
                                    mState = BLE_PROFILE_DISCONNECTED;
                                    if(thisPetItem!=null)
                                        needReconnectPetItemList.add(thisPetItem);
                                    petItemList.removeDevice(device);
                                    if(thisPetItem!=null && curTrainPetItem==thisPetItem) {
                                        keyPressDetectthreadFlag = false;
                                        showConnectStatus(ConnectState.CONNECTING);
                                    }
                                    else if(thisPetItem!=null){
                                        thisPetItem.setConnectState(PetItem.ConnectState.DISCONNECT);
                                    }

                                    if(mDialog.isShowing()){
                                        singleSelListAdapter.notifyDataSetChanged();
                                    }
                                }
                            });

                        }
                    break;
                case PetService.PET_READY_MSG:
                    Log.d(TAG, "PET_READY_MSG");
                    // This message carries the device under PetService.EXTRA_DEVICE, not
                    // BluetoothDevice.EXTRA_DEVICE.
                    BluetoothDevice curConnectDevice = msg.getData().getParcelable(PetService.EXTRA_DEVICE);

                    Log.i(TAG,"curConnectDevice:"+curConnectDevice);
                    // curConnectDevice must be non-null here, because getAddress is called on it
                    // without a check.
                    PetItem thisPetItem=petItemList.getPetItemByAddress(curConnectDevice.getAddress());
                    if(thisPetItem!=null) {
                        Log.i(TAG,"thisPetItem:"+thisPetItem);
                        thisPetItem.setConnectState(PetItem.ConnectState.CONNECTED);
                        mState = STATE_READY;
                        if(mDialog.isShowing()){
                            singleSelListAdapter.notifyDataSetChanged();
                        }
                        if(mConnectDialog.isShowing()){
                            mConnectDialog.dismiss();
                        }
                        // Starts a fresh resend loop, because a disconnect of the target set the
                        // flag false.
                        keyPressDetectthreadFlag=true;
                        new keyPressDetectThread().start();
                    }
                    else{
                        Log.i(TAG,"Fail to find pet item");
                    }

                    break;
                case PetService.PET_CONTROL_RECV_MSG:
                    Log.d(TAG, "PET_CONTROL_RECV_MSG");
                    final byte[] bslval = msg.getData().getByteArray(PetService.PET_CONTROL_RECV_VALUE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(bslval == null)
                                return;
                            try{
                                String bvstrVal = new String(bslval);

                            }
                            catch(Exception e){
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                    break;
                case PetService.GATT_DEVICE_FOUND_MSG: // reconnect a device found again by the scan
                    final BluetoothDevice device2 = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reconnects the first queued pet whose address matches the found
                            // device, marks it CONNECTING and takes it off the queue. The break
                            // right after remove is what keeps the for-each iterator from throwing
                            // ConcurrentModificationException.
                            for(PetItem thisPetItem:needReconnectPetItemList){
                                if(thisPetItem.petAddress.equals(device2.getAddress())){
                                    mService.connect(device2,true);
                                    PetItem curpetItem=petItemList.getPetItemByAddress(device2.getAddress());
                                    if(curpetItem!=null) {
                                        curpetItem.setConnectState(PetItem.ConnectState.CONNECTING);
                                    }
                                    needReconnectPetItemList.remove(thisPetItem);
                                    break;
                                }
                            }
                        }
                    });
                    break;
                default:
                    // Unknown message codes go to the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
    };

}
