/*
 * Static facade over a native library: InitiateLibrary loads either the TCP build (passing it an
 * IP and port) or the BLE build (after ToBle.init), and records the choice in useBle. The init
 * overloads add the optional callback to Callbacks and then call nclInitNative. Nearly every other
 * public method forwards its arguments to a private native method, turning enums into their
 * ordinals. Because each native method needs the library loaded, InitiateLibrary (directly or
 * through init) must run before any other call. The BLE helpers consult the shared useBle flag
 * and, in TCP mode, return fixed codes instead of calling ToBle.
 */
package com.valnedex.ncl;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

public class Ncl {

	/**
	 * Codes returned by getBleStatus, enableBle and disableBle; in TCP mode those methods answer
	 * with OK or DISABLED and do not call ToBle.
	 */
	public static final int BLE_STATUS_OK = 0;
	public static final int BLE_STATUS_DISABLED = 1;
	public static final int BLE_STATUS_DISABLED_AIRPLANE_MODE = 2;
	public static final int BLE_STATUS_NO_BLE = -1;

	// True if a native library was loaded
	protected static boolean mLibLoaded = false;

	/**
	 * Starts true, is cleared by the TCP InitiateLibrary and set again by the BLE one;
	 * getBleStatus, enableBle, disableBle and stopScan branch on it.
	 */
	protected static boolean useBle = true;

	/**
	 * Context from the most recent InitiateLibrary call; the BLE path passes it to ToBle.init.
	 */
	protected static Context mContext = null;

	/**
	 * Initialize library for TCP connection
	 * 
	 * @param context
	 * @param ip
	 * @param port
	 * @return 0 - success, -2 - failed loading library
	 */
	public static int InitiateLibrary(Context context, String ip, int port) {

		mContext = context;
		// Cleared before the load is attempted, so the BLE helpers bypass ToBle even when the load
		// below fails.
		useBle = false;

		try {
			System.loadLibrary("_nymi_sdk_net");
			mLibLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			// On failure setIPandPortNative is skipped, because it is itself native and could not
			// be called without the library.
			return -2;
		}
		setIPandPortNative(ip, port);

		return 0;
	}

	/**
	 * Initialize library for BLE connection
	 * 
	 * @param context
	 * @return 0 - success, -1 - BLE initialization failed, -2 - failed
	 *         loading library
	 */
	public static int InitiateLibrary(Context context) {

		// Later failures overwrite earlier ones. If ToBle.init fails and the load succeeds, the
		// result is -1; if the load fails, it is -2 whatever ToBle.init returned.
		int return_val = 0;

		mContext = context;

		if (ToBle.init(mContext) == false) {
			return_val = -1;
		}

		// Set only after ToBle.init has been tried, and set even when that attempt failed.
		useBle = true;

		try {
			System.loadLibrary("_nymi_sdk");
			mLibLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			return_val = -2;
		}

		return return_val;
	}

	/**
	 * Adds the callback, carrying its user data, to Callbacks before native init; a null callback
	 * registers nothing. The mode is sent as its ordinal, so NclMode's declaration order fixes the
	 * number the native side receives.
	 */
	public static boolean init(NclCallback callback, Object userData,
			String manufacturerId, NclMode mode, String errorStreamPath) {

		if (callback != null) {
			callback.setUserData(userData);
			Callbacks.add(callback);
		}

		return nclInitNative(manufacturerId, mode.ordinal(), errorStreamPath);
	}

	public static boolean init(Context context, NclCallback callback,
			Object userData, String manufacturerId) {

		// The code returned by InitiateLibrary is discarded; the result of this method comes only
		// from nclInitNative.
		InitiateLibrary(context);

		if (callback != null) {
			callback.setUserData(userData);
			Callbacks.add(callback);
		}

		// The BLE overload always uses the default mode and sends the error stream to logs.txt at
		// the root of external storage.
		return nclInitNative(manufacturerId, NclMode.NCL_MODE_DEFAULT.ordinal(),
				Environment.getExternalStorageDirectory() + "/logs.txt");
	}

	public static boolean init(Context context, NclCallback callback,
			Object userData, String manufacturerId, String ip, int port) {

		InitiateLibrary(context, ip, port);

		if (callback != null) {
			callback.setUserData(userData);
			Callbacks.add(callback);
		}

		// The TCP overload always uses NCL_MODE_DEV and the same logs.txt path.
		return nclInitNative(manufacturerId, NclMode.NCL_MODE_DEV.ordinal(),
				Environment.getExternalStorageDirectory() + "/logs.txt");
	}

	public static boolean finish() {

		// Listeners are removed before the native shutdown, so none remain registered when
		// nclFinishNative runs.
		Callbacks.removeAllCallBacks();

		return nclFinishNative();
	}

	public static boolean update(int timeout) {

		// The timeout is passed through unchanged; the native declaration names it ms.
		return nclUpdateNative(timeout);
	}

	/**
	 * Always reports true; the result from Callbacks is not inspected.
	 */
	public static boolean addBehavior(NclCallback callback) {

		Callbacks.add(callback);

		return true;
	}

	public static boolean removeBehavior(NclCallback callback) {

		Callbacks.removeCallBack(callback);

		return true;
	}

	public static boolean lockErrorStream() {

		return nclLockErrorStreamNative();
	}

	public static boolean unlockErrorStream() {

		return nclUnlockErrorStreamNative();
	}

	public static NclErrorCode getErrorCode() {

		// The native code is used as an index into NclErrorCode.values(), so the enum order must
		// match the native numbering; for example, a code of 0 yields the first declared constant.
		return NclErrorCode.values()[nclGetErrorCodeNative()];
	}

	public static int getBleStatus() {
		if (useBle)
			return ToBle.getBleStatus();
		else
			return BLE_STATUS_OK;
	}

	public static int enableBle() {
		if (useBle)
			return ToBle.enableBle();
		else
			return BLE_STATUS_OK;
	}

	/**
	 * Unlike the other two helpers, TCP mode reports DISABLED here rather than OK.
	 */
	public static int disableBle() {
		if (useBle)
			return ToBle.disableBle();
		else
			return BLE_STATUS_DISABLED;
	}

	public static boolean startDiscovery() {

		return nclStartDiscoveryNative();
	}

	public static boolean startFinding(char[] key, char[] id) {

		return nclStartFindingNative(key, id);
	}

	/**
	 * Each provision's key and id are sent to the native side one at a time before the search
	 * starts; a null list adds nothing.
	 */
	public static boolean startFinding(
			ArrayList<NclProvision> nclProvisionsEntries,
			int numberOfProvisions, NclBool eventOnDetection) {

		if (nclProvisionsEntries != null) {
			for (NclProvision p : nclProvisionsEntries) {
				addProvisionsNative(p.key, p.id);
			}
		}

		// numberOfProvisions is passed as given and is not computed from the list size;
		// eventOnDetection is sent as its ordinal, which is 0 for NCL_FALSE and 1 for NCL_TRUE.
		return nclStartFindingNative2(numberOfProvisions,
				eventOnDetection.ordinal());
	}

	public static boolean stopScan() {

		// The native scan is stopped first, and then the BLE scanner if BLE is in use; only the
		// native result is returned.
		boolean result = nclStopScanNative();

		if (useBle)
			ToBle.StopScanning();

		return result;
	}

	public static boolean clearScannedNymis() {

		return nclClearScannedNymisNative();
	}

	/**
	 * Not supported; always returns false.
	 */
	public static boolean hintConnectionParams(int intervalMin,
			int intervalMax, int timeout, int latency) {

		return false;
	}

	public static boolean agree(int nymiHandle) {

		return nclAgreeNative(nymiHandle);
	}

	public static boolean provision(int nymiHandle) {

		return nclProvisionNative(nymiHandle);
	}

	public static boolean validate(int nymiHandle) {

		return nclValidateNative(nymiHandle);
	}

	public static boolean disconnect(int nymiHandle) {

		return nclDisconnectNative(nymiHandle);
	}

	public static boolean startEcgStream(int nymiHandle) {

		return nclStartEcgStreamNative(nymiHandle);
	}

	public static boolean stopEcgStream(int nymiHandle) {

		return nclStopEcgStreamNative(nymiHandle);
	}

	public static boolean startAccelStream(int nymiHandle) {

		return nclStartAccelStreamNative(nymiHandle);
	}

	public static boolean stopAccelStream(int nymiHandle) {

		return nclStopAccelStreamNative(nymiHandle);
	}

	public static boolean startGyroStream(int nymiHandle) {

		return nclStartGyroStreamNative(nymiHandle);
	}

	public static boolean stopGyroStream(int nymiHandle) {

		return nclStopGyroStreamNative(nymiHandle);
	}

	public static boolean startGestureStream(int nymiHandle) {

		return nclStartGestureStreamNative(nymiHandle);
	}

	public static boolean stopGestureStream(int nymiHandle) {

		return nclStopGestureStreamNative(nymiHandle);
	}

	public static boolean createSigKeyPair(int nymiHandle,
			NclSignatureScheme scheme) {

		// The scheme is sent as its ordinal, so NclSignatureScheme's order fixes the native value.
		return nclCreateSigKeyPairNative(nymiHandle, scheme.ordinal());
	}

	public static boolean sign(int nymiHandle, char[] vkId, char[] message) {

		return nclSignNative(nymiHandle, vkId, message);
	}

	public static boolean createGlobalSigKeyPair(int nymiHandle,
			char[] partnerPublicKey, char[] valnedexSignature) {

		return nclCreateGlobalSigKeyPairNative(nymiHandle, partnerPublicKey,
				valnedexSignature);
	}

	/**
	 * Returns the array produced by the native side as is.
	 */
	public static char[] getAdvertisment(int nymiHandle) {

		return nclGetAdvertismentNative(nymiHandle);
	}

	public static char[] signAdvertisment(char[] partnerSecretKey,
			char[] partnerId, char[] vkId) {

		return nclSignAdvertismentNative(partnerSecretKey, partnerId, vkId);
	}

	public static boolean globalSign(int nymiHandle, char[] signedAdvertisment,
			char[] vkId, char[] message) {

		return nclGlobalSignNative(nymiHandle, signedAdvertisment, vkId,
				message);
	}

	public static boolean verify(char[] _vk, char[] _sig, char[] _message,
			NclSignatureScheme _scheme) {

		// The native method takes the message before the signature, so the two arrays are passed
		// in a different order from this method's parameters.
		return nclVerifyNative(_vk, _message, _sig, _scheme.ordinal());
	}

	public static boolean createSk(int nymiHandle) {

		return nclCreateSkNative(nymiHandle);
	}

	public static boolean getSk(int nymiHandle, char[] _skId) {

		return nclGetSkNative(nymiHandle, _skId);
	}

	public static boolean prg(int nymiHandle) {

		return nclPrgNative(nymiHandle);
	}

	/**
	 * nymiCmd is forwarded as a raw int with no range check at this level.
	 */
	public static boolean notify(int nymiHandle, int nymiCmd) {

		return nclNotifyNative(nymiHandle, nymiCmd);
	}

	public static boolean getRssi(int nymiHandle) {

		return nclGetRssiNative(nymiHandle);
	}

	public static boolean getFirmwareVersion(int nymiHandle) {

		return nclGetFirmwareVersionNative(nymiHandle);
	}

	public static boolean getStatus(int nymiHandle) {

		return nclGetStatusNative(nymiHandle);
	}

	public static boolean mirror(int nymiHandle) {

		return nclMirrorNative(nymiHandle);
	}

	// /////////////////////////////////////////////////////////
	// Native Methods
	// /////////////////////////////////////////////////////////

	// Application commands
	private native static boolean nclStartDiscoveryNative();

	private native static boolean nclStartFindingNative(char[] key, char[] id);

	/**
	 * Starts a search over the entries queued earlier through addProvisionsNative, as opposed to
	 * the single key and id form above.
	 */
	private native static boolean nclStartFindingNative2(
			int numberOfProvisions, int eventOnDetection);

	// Add a key value pair to the saved entries
	private native static boolean addProvisionsNative(char[] key, char[] id);

	private native static boolean nclClearScannedNymisNative();

	private native static boolean nclStopScanNative();

	private native static boolean nclProvisionNative(int nymiHandle);

	private native static boolean nclAgreeNative(int nymiHandle);

	private native static boolean nclValidateNative(int nymiHandle);

	private native static boolean nclDisconnectNative(int nymiHandle);

	private native static boolean nclStartEcgStreamNative(int nymiHandle);

	private native static boolean nclStopEcgStreamNative(int nymiHandle);

	private native static boolean nclStartAccelStreamNative(int nymiHandle);

	private native static boolean nclStopAccelStreamNative(int nymiHandle);

	private native static boolean nclStartGyroStreamNative(int nymiHandle);

	private native static boolean nclStopGyroStreamNative(int nymiHandle);

	private native static boolean nclStartGestureStreamNative(int nymiHandle);

	private native static boolean nclStopGestureStreamNative(int nymiHandle);

	// Cryptographic commands

	private native static boolean nclCreateSigKeyPairNative(int nymiHandle,
			int scheme);

	private native static char[] nclGetAdvertismentNative(int nymiHandle);

	private native static char[] nclSignAdvertismentNative(
			char[] partnerSecretKey, char[] partnerId, char[] vkId);

	private native static boolean nclSignNative(int nymiHandle, char[] vkId,
			char[] message);

	private native static boolean nclCreateGlobalSigKeyPairNative(
			int nymiHandle, char[] partnerPublicKey, char[] valnedexSignature);

	private native static boolean nclGlobalSignNative(int nymiHandle,
			char[] signedAdvertisment, char[] partnerId, char[] message);

	private native static boolean nclVerifyNative(char[] _vk, char[] _message,
			char[] _sig, int _scheme);

	private native static boolean nclCreateSkNative(int nymiHandle);

	private native static boolean nclGetSkNative(int nymiHandle, char[] _skId);

	private native static boolean nclPrgNative(int nymiHandle);

	// REQUEST COMMANDS

	private native static boolean nclNotifyNative(int nymiHandle,
			int nymiCommand);

	private native static boolean nclGetRssiNative(int nymiHandle);

	private native static boolean nclGetFirmwareVersionNative(int nymiHandle);

	private native static boolean nclGetStatusNative(int nymiHandle);

	private native static boolean nclMirrorNative(int nymiHandle);

	/**
	 * Called only from the TCP InitiateLibrary, right after a successful load.
	 */
	private native static void setIPandPortNative(String ip, int port);

	private native static boolean nclInitNative(String manufacturerId, int mode,
			String errorStreamPath);

	private native static boolean nclFinishNative();

	private native static boolean nclUpdateNative(int ms);

	private native static boolean nclLockErrorStreamNative();

	private native static boolean nclUnlockErrorStreamNative();

	/**
	 * Raw code that getErrorCode turns into an NclErrorCode by ordinal.
	 */
	private native static int nclGetErrorCodeNative();
}
