/*
 * Holds one pet's live state: connection state, an RSSI buffer, alarm playback and the anti-lost
 * fence routine. The settings setters store the new value in the field and commit it to the
 * SharedPreferences passed to the constructor. fenceStart launches one thread that steps a vibrate
 * and shock schedule every 500 ms by rewriting a three-byte control frame. When a PetService is
 * given, a second thread sends that frame every 500 ms. Both loops run while isFenceing is true.
 * fenceStop zeroes the frame, clears the flag and sends the zeroed frame three more times.
 */
package com.jalrovan.i.pet;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public final class PetItem extends Activity{

	public static final String TAG = "PetItem";
	/**
	 * Time in milliseconds when the pet was last seen; PetItemList marks idle pets DISPEAR once
	 * this is more than 2000 ms old.
	 */
	private long refreshTime;
	/**
	 * Volatile because the schedule and send threads poll it; clearing it ends both loops after
	 * their current sleep.
	 */
	private volatile boolean isFenceing;
	/**
	 * Tick counter of the fence schedule, each tick 500 ms long; it is set to 1 on start and 0 on
	 * stop.
	 */
	private int nFenceStep;
	/**
	 * Guards alarmStart and alarmStop so each takes effect only once per playback.
	 */
	private boolean alarmIsPlaying;
	
	private static final String SP_PASSWORD = "Password";
	private static final String SP_IS_AUTOBARK = "AutoBark";
	private static final String SP_IS_PHONE_VIBRATE = "PhoneVibrate";
	private static final String SP_ANTILOST_LEVEL = "AntiLevelFloat";
	private static final String SP_ALARM_SOUND_NAME = "AlarmSoundName";
	private static final String SP_ALARM_SOUND = "AlarmSound";

	private SharedPreferences thisPetPreferences;

	public BluetoothDevice petDevice;	
	public String petName;
	public String petPassword;
	public String petAlarmSoundName;
	public String petAlarmSound;
	public ConnectState connectState;
	public boolean isTraining;
	public boolean isAutoBark;
	public boolean isPhoneVibrate;
	public boolean isAntiLostFence;
	public int nAntiLostDispColor;
	public float antilostLevel;
	public String petAddress;
	public int shakeVibreteIntensity;
	/**
	 * Absolute RSSI values, seeded with 80 in all eight slots; getAverigeRssi averages the slots.
	 */
	public int nRssiAbs;
	public int aRssiAbs[] = {80, 80, 80, 80, 80, 80, 80, 80};
	public int nRssiArrayPos = 0;
	
	private boolean myselfDisconnect;
	private PetService fencePetService;
	private MediaPlayer alarmPlayer = new MediaPlayer();
	/**
	 * Control frame: the low 7 bits of byte 0 hold shock intensity and the low 7 bits of byte 1
	 * hold vibrate intensity. Byte 2 is never written here. The schedule thread writes it and the
	 * send thread reads it without locking.
	 */
	private byte[] g_petCtrlData = new byte[3];

	/**
	 * DISPEAR marks a pet that stays in PetItemList but is left out of the display list.
	 */
	public enum ConnectState {DISPEAR, DISCONNECT, CONNECTING, CONNECTED}

	public PetItem(BluetoothDevice cPetDevice, String strPetName, SharedPreferences thisPetPreferences){
		
		Log.i(TAG, "new pet item:" + cPetDevice);
		petDevice = cPetDevice;
		petName = strPetName;
		this.thisPetPreferences = thisPetPreferences;
		// The address is read at once, so a null device throws here.
		petAddress = petDevice.getAddress();
		// Used for both vibrate and shock; the 7-bit mask means only 0 to 127 reaches the frame.
		shakeVibreteIntensity = 30;
		refreshTime = System.currentTimeMillis();
		connectState = ConnectState.DISCONNECT;
		nAntiLostDispColor = Color.BLACK;
		nRssiAbs = 80;
		alarmIsPlaying = false;
		myselfDisconnect = false;
		// With null preferences, the password, sound and level fields keep Java defaults (null,
		// false, 0f), and every committing setter would throw NullPointerException.
		if(thisPetPreferences != null){
			petPassword = thisPetPreferences.getString(SP_PASSWORD, "");
			isAutoBark = thisPetPreferences.getBoolean(SP_IS_AUTOBARK, true);
			isPhoneVibrate = thisPetPreferences.getBoolean(SP_IS_PHONE_VIBRATE, false);
			antilostLevel = thisPetPreferences.getFloat(SP_ANTILOST_LEVEL, 80f);
			petAlarmSoundName = thisPetPreferences.getString(SP_ALARM_SOUND_NAME, "Default Ringtone");
			// By default the alarm is the system default ringtone, stored as a URI string.
			petAlarmSound = thisPetPreferences.getString(SP_ALARM_SOUND, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		}
	}
	
	
	public void setPetName(String strPetName){
		
		petName = strPetName;
	}

	public String getPetName(){
		
		return petName;
	}
	
	public void setPassword(String strPassword){
		
		petPassword = strPassword;
		SharedPreferences.Editor se = thisPetPreferences.edit();
		se.putString(SP_PASSWORD, strPassword);
		se.commit();
	}

	public String getPassword(){
		
		return petPassword;
	}

	public void setAlarmSoundName(String strAlarmSoundName){
		
		petAlarmSoundName = strAlarmSoundName;
		SharedPreferences.Editor se = thisPetPreferences.edit();
		se.putString(SP_ALARM_SOUND_NAME, strAlarmSoundName);
		se.commit();
	}

	public String getAlarmSoundName(){
		
		return petAlarmSoundName;
	}
	
	public void setAlarmSound(String strAlarmSound){
		
		petAlarmSound = strAlarmSound;
		SharedPreferences.Editor se = thisPetPreferences.edit();
		se.putString(SP_ALARM_SOUND, strAlarmSound);
		se.commit();
	}

	public String getAlarmSound(){
		
		return petAlarmSound;
	}
	
	public void setConnectState(ConnectState eConnectState){
		
		connectState = eConnectState;
	}
	
	public ConnectState getConnectState(){
		
		return connectState;
	}
	
	public void setIsTraining(boolean bIsTraining){
		
		isTraining = bIsTraining;
	}

	public boolean getIsTraining(){
		
		return isTraining;
	}
	
	public void setIsAutoBark(boolean bIsAutoBark){
		
		isAutoBark = bIsAutoBark;
		SharedPreferences.Editor se = thisPetPreferences.edit();
		se.putBoolean(SP_IS_AUTOBARK, isAutoBark);
		se.commit();
	}

	public boolean getIsAutoBark(){
		
		return isAutoBark;
	}
	
	public void setIsPhoneVibrate(boolean bIsPhoneVibrate){
		
		isPhoneVibrate = bIsPhoneVibrate;
		SharedPreferences.Editor se = thisPetPreferences.edit();
		se.putBoolean(SP_IS_PHONE_VIBRATE, isPhoneVibrate);
		se.commit();
	}

	public boolean getIsPhoneVibrate(){
		
		return isPhoneVibrate;
	}
	
	public void setMyselfDisconnect(boolean bMyselfDisconnect){
		
		myselfDisconnect = bMyselfDisconnect;
	}

	public boolean getMyselfDisconnect(){
		
		return myselfDisconnect;
	}
	
	public void setIsAntiLostFence(boolean bIsAntilostFence){
		
		isAntiLostFence = bIsAntilostFence;
		// Any change of fence mode resets the display color to black.
		nAntiLostDispColor = Color.BLACK;
	}

	public boolean getIsAntiLostFence(){
		
		return isAntiLostFence;
	}
	
	public void setAntiLostDispColor(int nAntiLostDispColor){
		
		this.nAntiLostDispColor = nAntiLostDispColor;
	}
	
	public int getAntiLostDispColor(){
		
		return nAntiLostDispColor;
	}
	
	public void setAntiLostLevel(float nAntiLostLevel){
		
		antilostLevel = nAntiLostLevel;
		SharedPreferences.Editor se = thisPetPreferences.edit();
		se.putFloat(SP_ANTILOST_LEVEL, nAntiLostLevel);
		se.commit();
	}
	
	public float getAntiLostLevel(){
		
		return antilostLevel;
	}
	
	public void setRefreshTime(){
		
		refreshTime = System.currentTimeMillis();
	}
	
	public long getRefreshTime(){
		
		return refreshTime;
	}
	
	public void setShakeVibreteIntensity(int nshakeVibreteIntensity){
		
		this.shakeVibreteIntensity = nshakeVibreteIntensity;
	}
	
	public int getShakeVibreteIntensity(){
		
		return shakeVibreteIntensity;
	}
	
	/**
	 * Integer division truncates: seven slots of 80 and one of 87 sum to 647, giving 80, not
	 * 80.875.
	 */
	public int getAverigeRssi(){
		
		return (aRssiAbs[0] + aRssiAbs[1] + aRssiAbs[2] + aRssiAbs[3] + aRssiAbs[4] + aRssiAbs[5] + aRssiAbs[6] + aRssiAbs[7]) / 8;
	}
	
	/**
	 * Returns true only when playback actually started. It returns false if an alarm is already
	 * playing or prepare fails; in the failure case the player is released and nulled.
	 */
	public boolean alarmStart(Context cContext){
		
		if(alarmIsPlaying == false){
			
			try {
				Log.i(TAG, "pet(" + petAddress + ") start alarm:" +  petAlarmSound);
				// alarmStop and a failed prepare both null the player, so each new alarm gets a
				// fresh MediaPlayer.
				if (alarmPlayer == null){
					alarmPlayer = new MediaPlayer();
				}
				// Errors here are only logged; prepare below then fails and the start gives up.
				alarmPlayer.setDataSource(cContext, Uri.parse(petAlarmSound));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The alarm stream makes volume follow the phone's alarm volume, and looping keeps it
			// sounding until alarmStop.
			alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			alarmPlayer.setLooping(true);
			try {
				alarmPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				alarmPlayer.release();
				alarmPlayer = null;
				return false;
			}
			alarmPlayer.start();
			alarmIsPlaying = true;
			
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only if an alarm was playing; the player is released, so alarmStart must build
	 * a new one.
	 */
	public boolean alarmStop(){
		
		if(alarmIsPlaying){
			Log.i(TAG, "pet(" + petAddress + ") stop alarm:" +  petAlarmSound);
			alarmPlayer.stop();
			alarmPlayer.release();
			alarmPlayer = null;
			alarmIsPlaying = false;
			
			return true;
		}
		return false;
	}
	
	public void fenceStart(PetService cPetService){
		
		// A call made while fencing is ignored. Because the schedule thread exits at step 24
		// without clearing the flag, restarting needs fenceStop first.
		if(isFenceing){
		}
		else{
			
			fencePetService = cPetService;
			// The step and the flag are set before the threads start, since both loops test
			// isFenceing on entry.
			nFenceStep = 1;
			isFenceing = true;
			new PetFenceOperateThread().start();
			
			// Without a service only the schedule runs, and no frame is ever sent.
			if(fencePetService != null){
		
				//keep sending control data while fencing
				new delaySendDataThread().start();
			}
			
			Log.i(TAG, "fenceStart");
		}
	}
	
	public void fenceStop(){
		
		if(isFenceing){
			
			// The frame is zeroed before the flag is cleared, so the last frames sent carry no
			// intensity.
			setVibrateIntensity(0);
			setShokeIntensity(0);
			if(fencePetService != null){
				
				//stop send
				new delayStopFence().start();
			}
			nFenceStep = 0;
			isFenceing = false;
			Log.i(TAG, "fenceStop");
		}
	}
	
	private void setShokeIntensity(int nShokeIntensity){
		
		// Bit 7 of byte 0 is kept and the low 7 bits are replaced: 30 becomes 0x1E, and 200
		// becomes 200 & 0x7f = 72.
		g_petCtrlData[0] &= 0x80;
		g_petCtrlData[0] |= (byte)(nShokeIntensity & 0x7f);
	}
	
	private void setVibrateIntensity(int nVibrateIntensity){
		
		g_petCtrlData[1] &= 0x80;
		g_petCtrlData[1] |= (byte)(nVibrateIntensity & 0x7f);
	}

	/**
	 * Step n is reached (n-1) × 500 ms after start. Vibrate runs 0–1.5 s, shock 1.5–3 s, then off
	 * until 8 s; vibrate runs 8–9.5 s, shock 9.5–11 s, and the loop exits at step 24 (11.5 s).
	 * Steps not listed keep the previous frame.
	 */
	class PetFenceOperateThread extends Thread{
		
		@Override
		public void run() {
			
			while(isFenceing){
				
				try {
					Log.i(TAG, "nFenceStep:" + nFenceStep);
					if(nFenceStep == 1){
						setVibrateIntensity(shakeVibreteIntensity);
						setShokeIntensity(0);
					}
					else if(nFenceStep == 4){
						setVibrateIntensity(0);
						setShokeIntensity(shakeVibreteIntensity);
					}
					else if(nFenceStep == 7){
						setVibrateIntensity(0);
						setShokeIntensity(0);
					}
					else if(nFenceStep == 17){
						setVibrateIntensity(shakeVibreteIntensity);
						setShokeIntensity(0);
					}
					else if(nFenceStep == 20){
						setVibrateIntensity(0);
						setShokeIntensity(shakeVibreteIntensity);
					}
					else if(nFenceStep > 23){
						setVibrateIntensity(0);
						setShokeIntensity(0);
						break;
					}
					Thread.sleep(500);
					// An interrupt skips this increment, so the same step runs again after the
					// next sleep.
					nFenceStep++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends whatever the frame holds every 500 ms, with no sync to the schedule thread, so a
	 * change can reach the pet up to 500 ms late. After the schedule ends, it keeps sending the
	 * zeroed frame until fenceStop.
	 */
	class delaySendDataThread extends Thread{
		
		@Override
		public void run() {
			
			while(isFenceing){
				
				try {
					fencePetService.sendPetCtrl(petDevice, g_petCtrlData);
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Repeats the zeroed frame three times, 100 ms apart, so the stop reaches the pet even if one
	 * send is lost.
	 */
	class delayStopFence extends Thread{
		
		@Override
		public void run() {
			
			try {
				fencePetService.sendPetCtrl(petDevice, g_petCtrlData);
				Thread.sleep(100);
				fencePetService.sendPetCtrl(petDevice, g_petCtrlData);
				Thread.sleep(100);
				fencePetService.sendPetCtrl(petDevice, g_petCtrlData);
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}

}
