/*
 * Keeps every discovered pet in insertion order. Pets are never removed one by one: they are
 * marked DISPEAR and brought back when seen again. The position-based methods count only pets that
 * pass the same filter, in list order. As a result, position i in getConnectedPetItemByPosition,
 * setIsTrainingByPosition and setIsAntilostFenceByPosition names the pet at index i of
 * getConnectedPetItemList.
 */
package com.jalrovan.i.pet;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrovan.i.pet.PetItem.ConnectState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PetItemList {

	public List<PetItem> petList = new ArrayList();
	public static final String TAG = "PetList";
	
	/**
	 * Compares address strings and returns the first match, or null.
	 */
	public PetItem getPetItemByAddress(String deviceAddress){
		
		Iterator<PetItem> it = petList.iterator();
		PetItem listDev;
		while (it.hasNext()) {
			listDev = it.next();
			if(listDev.petDevice.getAddress().equals(deviceAddress)){
				return listDev;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for any position outside 0 to size-1, including negatives.
	 */
	public PetItem getPetItemByPosition(int nPosition){
		
		int nCount = 0;
		PetItem listDev;
		Iterator<PetItem> it = petList.iterator();
		while (it.hasNext()) {
			listDev = it.next();
			if(nCount == nPosition) return listDev;
			nCount++;
		}
		return null;
	}
	
	/**
	 * Only connected pets are counted: for [A connected, B disconnected, C connected], position 1
	 * returns C.
	 */
	public PetItem getConnectedPetItemByPosition(int nPosition){
		
		int nCount = 0;
		PetItem listDev;
		Iterator<PetItem> it = petList.iterator();
		while (it.hasNext()) {
			listDev = it.next();
			if(ConnectState.CONNECTED != listDev.getConnectState()) continue;
			if(nCount == nPosition){
				return listDev;
			}
			nCount++;
		}
		return null;
	}
	
	public PetItem getAntilostFencePetItemByPosition(int nPosition){
		
		int nCount = 0;
		PetItem listDev;
		Iterator<PetItem> it = petList.iterator();
		while (it.hasNext()) {
			listDev = it.next();
			if(listDev.isAntiLostFence == false) continue;
			if(nCount == nPosition){
				return listDev;
			}
			nCount++;
		}
		return null;
	}
	
	public PetItem getTrainingPetItem(){
		
		PetItem listDev;
		Iterator<PetItem> it = petList.iterator();
		while (it.hasNext()) {
			listDev = it.next();
			if(listDev.isTraining){
				return listDev;
			}
		}
		return null;
	}
	
	public int getDeviceCount(){
		
		return petList.size();
	}
	
	public int getConnectedCount(){
		
		int nCount = 0;
		Iterator<PetItem> it = petList.iterator();
		PetItem listDev;
		while (it.hasNext()) {
			listDev = it.next();
			if(ConnectState.CONNECTED == listDev.getConnectState()){
				nCount++;
			}
		}
		
		return nCount;
	}
	
	public int getAntilostFenceCount(){
		
		int nCount = 0;
		Iterator<PetItem> it = petList.iterator();
		PetItem listDev;
		while (it.hasNext()) {
			listDev = it.next();
			if(listDev.isAntiLostFence){
				nCount++;
			}
		}
		
		return nCount;
	}
	
	/**
	 * Returns true for a newly added pet or for a DISPEAR pet restored to DISCONNECT. It returns
	 * false for a present known pet, whose refresh time is still updated.
	 */
	public boolean addDevice(BluetoothDevice device, String strDevName, SharedPreferences thisPetPreferences){
		
		Iterator<PetItem> it = petList.iterator();
		PetItem listDev;
		boolean isKnownDevice = false;
		while (it.hasNext()) {
			listDev = it.next();
			if(listDev.petDevice.getAddress().equals(device.getAddress())){
				isKnownDevice = true;
				listDev.setRefreshTime();
				if(listDev.getConnectState() == ConnectState.DISPEAR){
					listDev.setConnectState(ConnectState.DISCONNECT);
					return true;
				}
				break;
			}
		}
		
		if(isKnownDevice == false){
			PetItem cPetItem = new PetItem(device, strDevName, thisPetPreferences);
			petList.add(cPetItem);
			Log.i(TAG, "add pet:" + device.getAddress());
			return true;
		}
		return false;
		
	}
	
	/**
	 * The pet is only marked DISPEAR and stays in the list, so addDevice can restore it; the
	 * method returns false in every case.
	 */
	public boolean removeDevice(BluetoothDevice device){
		
		PetItem listDev;
		Iterator<PetItem> it = petList.iterator();
		while (it.hasNext()) {
			listDev = it.next();
			if(listDev.petDevice.getAddress().equals(device.getAddress())){
				listDev.setConnectState(ConnectState.DISPEAR);
				break;
			}
		}
		
		return false;
	}
	
	public boolean removeAllDevice(){
		
		// Removing the list's own elements empties it.
		petList.removeAll(petList);
		
		return true;
	}
	
	/**
	 * Clears the caller's list and refills it with every pet not in DISPEAR, in list order.
	 */
	public void getDispPetItem(List<PetItem> dispPetItemList){
		
		dispPetItemList.removeAll(dispPetItemList);
		Iterator<PetItem> it = petList.iterator();
		PetItem listDev;
		while(it.hasNext()){
			
			listDev = it.next();
			if(ConnectState.DISPEAR != listDev.getConnectState()){
				Log.i(TAG, "add disp pet list:" + listDev.petAddress);
				dispPetItemList.add(listDev);
			}
		}
		
		Log.i(TAG, "disp pet list size:" + dispPetItemList.size());
	}
	
	public void getConnectedPetItemList(List<PetItem> dispPetItemList){
		
		dispPetItemList.removeAll(dispPetItemList);
		Iterator<PetItem> it = petList.iterator();
		PetItem listDev;
		while(it.hasNext()){
			
			listDev = it.next();
			if(ConnectState.CONNECTED == listDev.getConnectState()){
				Log.i(TAG, "add connected pet list:" + listDev.petAddress);
				dispPetItemList.add(listDev);
			}
		}
		
		Log.i(TAG, "disp pet list size:" + dispPetItemList.size());
	}

	
	/**
	 * Pets in DISCONNECT or DISPEAR not refreshed for more than 2000 ms are marked DISPEAR. With a
	 * refresh at 10000, a check at 12001 marks the pet, while one at 12000 does not. The result is
	 * true if any pet matched, even one already DISPEAR.
	 */
	public boolean removeDisconnectDevice(){
		
		long	nowTime = System.currentTimeMillis();
		List<PetItem> removePetList = new ArrayList();

		Iterator<PetItem> it = petList.iterator();
		PetItem listDev;
		while (it.hasNext()) {
			listDev = it.next();
			if((ConnectState.DISCONNECT == listDev.getConnectState()) || (ConnectState.DISPEAR == listDev.getConnectState())){
				Log.i(TAG, "time interval:" + listDev.petAddress + "," + nowTime + "," + listDev.getRefreshTime());
				if((nowTime - listDev.getRefreshTime()) > 2000){
					removePetList.add(listDev);
				}
			}
		}
		if(removePetList.size() > 0){
			it = removePetList.iterator();
			PetItem removeDev;
			while(it.hasNext()) {
				removeDev = it.next();
				removeDev.setConnectState(ConnectState.DISPEAR);
				Log.i(TAG, "remove pet:" + removeDev.petDevice.getAddress());
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * All other pets, including any not connected, have training cleared. A position past the
	 * connected count leaves no pet training.
	 */
	public void setIsTrainingByPosition(int nPosition){
		
		int nCount = 0;
		PetItem listDev;
		Iterator<PetItem> it = petList.iterator();
		while (it.hasNext()) {
			listDev = it.next();
			if(listDev.connectState == ConnectState.CONNECTED){
				if(nCount == nPosition){
					listDev.setIsTraining(true);
					Log.i(TAG, "pet:" + listDev.petDevice.getAddress() + ",training:" + nPosition);
				}
				else{
					listDev.setIsTraining(false);
					Log.i(TAG, "pet:" + listDev.petDevice.getAddress() + ",idle");
				}
				nCount++;
			}
			else{
				listDev.setIsTraining(false);
				Log.i(TAG, "pet:" + listDev.petDevice.getAddress() + ",idle");
			}
		}
	}
	
	public void setIsAntilostFenceByPosition(int nPosition, boolean bIsAntilostFence){
		
		int nCount = 0;
		PetItem listDev;
		Iterator<PetItem> it = petList.iterator();
		while (it.hasNext()) {
			listDev = it.next();
			// Unconnected pets before the target lose fence mode, but the break leaves later pets
			// untouched: for [A disconnected, B connected, C disconnected], position 0 clears A,
			// sets B and skips C.
			if(listDev.connectState == ConnectState.CONNECTED){
				if(nCount == nPosition){
					listDev.setIsAntiLostFence(bIsAntilostFence);
					Log.i(TAG, "pet:" + listDev.petDevice.getAddress() + ",bIsAntilostFence:" + bIsAntilostFence);
					break;
				}
				nCount++;
			}
			else{
				listDev.setIsAntiLostFence(false);
			}
		}
	}
	
	/**
	 * alarmStop ignores pets with no alarm playing, so this is harmless to call at any time.
	 */
	public void stopAllAlarm(){
		
		Iterator<PetItem> it = petList.iterator();
		while(it.hasNext()){
			
			it.next().alarmStop();
		}
	}
}
