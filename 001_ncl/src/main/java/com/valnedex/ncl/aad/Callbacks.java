package com.valnedex.ncl.aad;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility to invoke all registered callbacks.
 * 
 */
public class Callbacks {
	final static String LOG_TAG = "Nymi Aad Callbacks";
	
	/**
	 * List of registered callbacks.
	 */
	protected static ArrayList<AadCallback> callbacks = new ArrayList<AadCallback>();
	
	/**
	 * Snapshot of the registered callbacks, iterated outside the lock on the callback list.
	 */
	protected static ArrayList<AadCallback> callbackSnapshot = new ArrayList<AadCallback>();
	
	/**
	 * Invoke all callbacks with data from an AAD event.
	 * 
	 * @param event The event to pass to matching callbacks.
	 */
	protected synchronized static void invokeCallbacks(AadEvent event) {
		//gain access to callbacks object and copy it to the snapshot object. 
		synchronized(callbacks) {
			// The snapshot is rebuilt on every dispatch, so callbacks added or removed while
			// handlers run take effect from the next event only.
			callbackSnapshot.clear();
			callbackSnapshot.addAll(callbacks);
		}
		
		// Iterating the snapshot outside the list lock lets a handler call add or removeCallBack
		// without changing the list being iterated.
		for (AadCallback cb : callbackSnapshot) {
			// A handle of -1 on the callback matches events from every Nymi Band; a null
			// event-type set skips the type filter entirely.
			if ((cb.getNymiHandle() == -1 || cb.getNymiHandle() == event.getNymiHandle()) && (cb.getEventTypes() == null || cb.getEventTypes().contains(event.getEventType().ordinal()))) {
				// An exception from one handler is logged and swallowed so the remaining matching
				// callbacks still receive the event; the handler's boolean result is ignored.
				try {
					cb.handleEvent(event);
				} catch (Exception e) {
					// failed to invoke callback
					Log.d(LOG_TAG, "Failed to invoke callback!", e);
				}
			}
		}
	}
	
	/**
	 * The exposed method which will add an object which implements the AadCallback interface to the registered list of callbacks.
	 * 
	 * @param callback The callback object to be registered.
	 */
	public static void add(AadCallback callback) {
		//gain access to callbacks object and add to it. 
		synchronized(callbacks) {
			// Duplicates are allowed; a callback added twice is invoked twice per matching event.
			callbacks.add(callback);
		}
		
	}
	
	/**
	 * Remove a single instance of a callback from the registry. Identity is checked by object equality.
	 * 
	 * @param callback The callback to remove
	 */
	public static void removeCallBack(AadCallback callback) {
		//gain access to callbacks object and remove a single instance of it from the object. 
		synchronized(callbacks) {
			// Only the first equal entry is removed, so a callback added twice stays registered
			// once.
			callbacks.remove(callback);
		}
	}

	/**
	 * Remove all registered callbacks.
	 */
	public static void removeAllCallBacks() {
		synchronized(callbacks) {
			callbacks.clear();
		}
	}
	
	/**
	 * The function from the payload sink. 
	 * Dispatch the biometric template key event.
	 * 
	 * @param handle The handle of the Nymi Band.
	 * @param key The AES cyphertext key for last successful biometric template transaction.
	 */
	protected static void dispatchBioTemplateKeyEvent(int handle, char[] key) {
		BioTemplateKeyEvent e = new BioTemplateKeyEvent();
		e.setNymiHandle(handle);
		e.setKey(key);
		
		// Handlers run synchronously on the calling thread before the dispatch is logged.
		invokeCallbacks(e);
		Log.d(LOG_TAG, "Dispatching BioTemplateKeyEvent: " + handle);
	}
	
	/**
	 * The function from the payload sink. 
	 * Dispatch the authentication event.
	 * 
	 * @param handle The handle of the Nymi Band.
	 */
	protected static void dispatchAuthenticationEvent(int handle) {
		AuthenticationEvent e = new AuthenticationEvent();
		e.setNymiHandle(handle);
		
		invokeCallbacks(e);
		Log.d(LOG_TAG, "Dispatching AuthenticationEvent: " + handle);
	}
	
	/**
	 * The function from the payload sink. 
	 * Dispatch the firmware update progress event.
	 *
	 * Sent during firmware upload. Use to show bytes sent.
	 *
	 *   @param handle The handle of the Nymi Band.
	 *   @param bytes_sent The number of bytes sent thus far.
	 *   @param sending_ble Non-zero if bluetooth is currently sending bytes.
	 *
	 */
	protected static void dispatchFirmwareUpdateProgressEvent(int handle, int bytes_sent, int sending_ble) {
		FirmwareUpdateProgressEvent e = new FirmwareUpdateProgressEvent();
		e.setNymiHandle(handle);
		e.setBytesSent(bytes_sent);
		// Any non-zero value maps to true, for example 1 or -1.
		e.setSendingBle(sending_ble != 0);
		
		invokeCallbacks(e);
		Log.d(LOG_TAG, "Dispatching FirmwareUpdateProgressEvent: " + handle + " byte sent: " + bytes_sent + " BLE: " + e.isSendingBle());
	}
	
	/**
	 * The function from the payload sink. 
	 * Dispatch the updated firmware event.
	 *
	 * Sent after firmware upload is complete.
	 *
	 *   @param handle The handle of the Nymi Band.
	 */
	protected static void dispatchFirmwareUpdatedEvent(int handle) {
		FirmwareUpdatedEvent e = new FirmwareUpdatedEvent();
		e.setNymiHandle(handle);
		
		invokeCallbacks(e);
		Log.d(LOG_TAG, "Dispatching FirmwareUpdatedEvent: " + handle);
	}
	
	/**
	 * The function from the payload sink. 
	 * Dispatch the provisioned NEA count event.
	 *
	 *   @param handle The handle of the Nymi Band.
	 *   @param count The total number of provisioned NEAs on the Nymi Band.
	 */
	protected static void dispatchProvisionedNeaCountEvent(int handle, int count) {
		ProvisionedNeaCountEvent e = new ProvisionedNeaCountEvent();
		e.setNymiHandle(handle);
		e.setCount(count);
		
		invokeCallbacks(e);
		Log.d(LOG_TAG, "Dispatching ProvisionedNeaCount: " + handle + " count: " + count);
	}
	
	/**
	 * The function from the payload sink. 
	 * Dispatch the provisioned NEA event.
	 *
	 *   @param handle The handle of the Nymi Band.
	 *   @param id The NEA id number
	 *   @param name The NEA name.
	 */
	protected static void dispatchProvisionedNeaEvent(int handle, char [] id, char [] name) {
		ProvisionedNeaEvent e = new ProvisionedNeaEvent();
		e.setNymiHandle(handle);
		// A new String is built from the array, so the event's id and name do not change if the
		// caller later modifies the arrays.
		e.setId(new String(id));
		e.setName(new String(name));
		
		invokeCallbacks(e);
		Log.d(LOG_TAG, "Dispatching ProvisionedNea: " + handle + " id: " + (new String(id)) + " name: " + (new String(name)));
	}
}
