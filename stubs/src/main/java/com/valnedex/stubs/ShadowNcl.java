/*
 * Stand-in for the native SDK library (libnymi_sdk) behind Ncl's native methods: a Robolectric
 * shadow of com.valnedex.ncl.Ncl. It keeps what the native side keeps (the behaviors, the event
 * queue, a handle and a connection step for each band it has seen, the last error code) and, like
 * JNI code, reaches the library's classes by name only. ShadowNclAndroid is its other half.
 */
package com.valnedex.stubs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.valnedex.ncl.Ncl", isInAndroidSdk = false)
public class ShadowNcl {

	// NclEventType codes
	static final int INIT = 1, ERROR = 2, DISCOVERY = 3, DISCONNECTION = 9;

	// NclErrorCode codes
	static final int NOT_INITED = 1, NCL_FAILED = 2, INVALID_HANDLE = 5, WRONG_STATE = 7,
			BUSY = 8, BAD_VALUE = 9;

	/** The type byte and the largest event (NclEventVk and NclEventGlobalSig, 84 bytes). */
	static final int EVENT_SIZE = 85;

	// the library's state: not inited, waiting for the adapter, working, failed
	static final int NONE = 0, INITING = 1, GOOD = 2, FAILED = 3;

	// what the scan is for
	static final int NOT_SCANNING = 0, DISCOVERING = 1;

	/** A band seen advertising. */
	static final class BandState {
		int handle;
		String address;
	}

	static int state;
	static int errorCode;
	static String apId;
	static int scan;
	/** Behavior handle to {event type code, band handle}. */
	static TreeMap<Integer, int[]> behaviors = new TreeMap<>();
	static ArrayDeque<byte[]> events = new ArrayDeque<>();
	static Map<String, BandState> bandsByAddress = new HashMap<>();
	static Map<Integer, BandState> bands = new HashMap<>();
	/** Addresses already reported by the running scan. */
	static ArrayList<String> reported = new ArrayList<>();
	static int nextBandHandle;

	@Resetter
	public static void reset() {
		state = NONE;
		errorCode = 0;
		apId = null;
		scan = NOT_SCANNING;
		behaviors = new TreeMap<>();
		events = new ArrayDeque<>();
		bandsByAddress = new HashMap<>();
		bands = new HashMap<>();
		reported = new ArrayList<>();
		nextBandHandle = 0;
	}

	@Implementation
	protected static boolean nclInit(int handle, String apId, int mode, String libraryPath,
			int eventQueueMax) {
		reset();
		ShadowNcl.apId = apId;
		state = INITING;
		behaviors.put(handle, new int[] { 0, -1 });
		return true;
	}

	@Implementation
	protected static boolean nclFinish() {
		if (state == NONE)
			return refuse(NOT_INITED);
		if (scan != NOT_SCANNING)
			callAndroid("nclSStopScan");
		callAndroid("finish");
		reset();
		return true;
	}

	@Implementation
	protected static String nclInfo() {
		return "NCL native SDK stand-in (Robolectric shadow)\n";
	}

	@Implementation
	protected static boolean nclAddBehavior(int handle,
			@ClassName("com.valnedex.ncl.NclEventType") Object type, int nymiHandle) {
		if (state == NONE)
			return refuse(NOT_INITED);
		behaviors.put(handle, new int[] { code(type), nymiHandle });
		return true;
	}

	@Implementation
	protected static boolean nclRemoveBehavior(int handle,
			@ClassName("com.valnedex.ncl.NclEventType") Object type, int nymiHandle) {
		if (state == NONE)
			return refuse(NOT_INITED);
		int[] b = behaviors.get(handle);
		if (b == null || b[0] != code(type) || b[1] != nymiHandle)
			return refuse(BAD_VALUE);
		behaviors.remove(handle);
		return true;
	}

	@Implementation
	protected static int eventSize() {
		return EVENT_SIZE;
	}

	@Implementation
	protected static int nclGetErrorCode() {
		return errorCode;
	}

	/** Hands each queued event, in order, to every behavior of its type and band. */
	@Implementation
	protected static boolean update(int value) {
		if (state == NONE)
			return refuse(NOT_INITED);
		byte[] event;
		while ((event = events.poll()) != null) {
			int type = event[0];
			int band = type <= ERROR ? -1 : littleEndian(event, 1);
			for (Map.Entry<Integer, int[]> b : new ArrayList<>(behaviors.entrySet())) {
				int[] match = b.getValue();
				if ((match[0] == 0 || match[0] == type) && (match[1] == -1 || match[1] == band))
					ReflectionHelpers.callStaticMethod(lib("Ncl"), "performCallback",
							ClassParameter.from(int.class, b.getKey()),
							ClassParameter.from(byte[].class, event.clone()));
			}
		}
		return true;
	}

	@Implementation
	protected static boolean startDiscovery() {
		return startScan(DISCOVERING);
	}

	@Implementation
	protected static boolean stopScan() {
		if (!ready())
			return false;
		scan = NOT_SCANNING;
		callAndroid("nclSStopScan");
		return true;
	}

	/** Forgets every band seen. */
	@Implementation
	protected static boolean clearScannedNymis() {
		if (!ready())
			return false;
		reported.clear();
		for (BandState b : new ArrayList<>(bands.values())) {
			bands.remove(b.handle);
			bandsByAddress.remove(b.address);
		}
		return true;
	}

	@Implementation
	protected static boolean hintConnectionParams(int minInterval, int maxInterval,
			int rollOverFactor, int timeout) {
		return true;
	}

	@Implementation
	protected static boolean lockErrorStream() {
		return true;
	}

	@Implementation
	protected static boolean unlockErrorStream() {
		return true;
	}

	/*
	 * Called by ShadowNclAndroid.
	 */

	/** Reads a scan record: a band is an advertiser of the band's service UUID. */
	static int advertisement(String address, int rssi, byte[] scanRecord) {
		boolean band = false;
		for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += 1 + (scanRecord[i] & 0xff)) {
			int type = scanRecord[i + 1] & 0xff;
			if (type == 0x06 || type == 0x07)
				for (int u = i + 2; u + 16 <= i + 1 + (scanRecord[i] & 0xff); u += 16)
					band |= Band.SERVICE_UUID.equals(uuid(scanRecord, u, true));
		}
		if (!band)
			return -1;
		BandState b = bandsByAddress.get(address);
		if (b == null) {
			b = new BandState();
			b.handle = nextBandHandle++;
			b.address = address;
			bandsByAddress.put(address, b);
			bands.put(b.handle, b);
		}
		if (scan != NOT_SCANNING && !reported.contains(address)) {
			reported.add(address);
			send(DISCOVERY, "NclEventDiscovery", "nymiHandle", b.handle, "rssi", rssi);
		}
		return b.handle;
	}

	/*
	 * Helpers
	 */

	static boolean startScan(int purpose) {
		if (!ready())
			return false;
		scan = purpose;
		reported.clear();
		callAndroid("nclSStartScan");
		return true;
	}

	/** Is the library inited and working? Sets the error code when it isn't. */
	static boolean ready() {
		if (state == GOOD)
			return true;
		return refuse(state == FAILED ? NCL_FAILED : NOT_INITED);
	}

	static boolean refuse(int code) {
		errorCode = code;
		return false;
	}

	/** Queues an event that the library laid out, byte 0 its type. */
	static void queue(byte[] event) {
		events.add(event);
	}

	/**
	 * Makes one of the library's events, sets its fields (a dotted name reaches into a field's own
	 * object) and lays it out with its own serialize(1, …), as NclAndroid.sendEvent does.
	 */
	static void send(int type, String eventClass, Object... namesAndValues) {
		Object event = ReflectionHelpers.callConstructor(lib(eventClass));
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object target = event;
			String[] path = ((String) namesAndValues[i]).split("\\.");
			for (int p = 0; p < path.length - 1; p++)
				target = ReflectionHelpers.getField(target, path[p]);
			ReflectionHelpers.setField(target, path[path.length - 1], namesAndValues[i + 1]);
		}
		byte[] buf = new byte[EVENT_SIZE];
		buf[0] = (byte) type;
		ReflectionHelpers.callInstanceMethod(event, "serialize", ClassParameter.from(int.class, 1),
				ClassParameter.from(byte[].class, buf), ClassParameter.from(int.class, 1));
		queue(buf);
	}

	/** A constant of one of the library's enums. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object constant(String enumClass, String name) {
		return Enum.valueOf((Class) lib(enumClass), name);
	}

	static Class<?> lib(String name) {
		try {
			return Class.forName("com.valnedex.ncl." + name, true, ShadowNcl.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object callAndroid(String method, ClassParameter<?>... args) {
		return ReflectionHelpers.callStaticMethod(lib("NclAndroid"), method, args);
	}

	/** The code of an NclEventType, NclSignatureScheme or other coded enum. */
	static int code(Object codedEnum) {
		return ReflectionHelpers.callInstanceMethod(codedEnum, "i");
	}

	static int littleEndian(byte[] b, int offset) {
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16
				| (b[offset + 3] & 0xff) << 24;
	}

	/** A UUID from 16 bytes, little-endian as in a scan record or big-endian as NclAndroid sends. */
	static UUID uuid(byte[] b, int offset, boolean littleEndian) {
		long msb = 0, lsb = 0;
		for (int i = 0; i < 16; i++) {
			int v = b[offset + (littleEndian ? 15 - i : i)] & 0xff;
			if (i < 8)
				msb = msb << 8 | v;
			else
				lsb = lsb << 8 | v;
		}
		return new UUID(msb, lsb);
	}
}
