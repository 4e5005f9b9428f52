/*
 * Stand-in for the native SDK library that Ncl loads, behind its native methods: a Robolectric
 * shadow of com.valnedex.ncl.Ncl. It keeps what the native side keeps (the behaviors, the event
 * queue, a handle and a connection step for each band it has seen, the last error code) and, like
 * JNI code, reaches the library's classes by name only. ShadowNclAndroid is its other half.
 */
package com.valnedex.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.valnedex.ncl.Ncl", isInAndroidSdk = false)
public class ShadowNcl {

	// NclEventType codes
	static final int ERROR = 2, DISCOVERY = 3, FIND = 4, AGREEMENT = 6, PROVISION = 7,
			VALIDATION = 8, DISCONNECTION = 9, ECG_START = 10, ECG = 11, ECG_STOP = 12,
			VK = 13, SIG = 14, GLOBAL_VK = 15, GLOBAL_SIG = 16, CREATED_SK = 17, GOT_SK = 18,
			PRG = 19, FIRMWARE_VERSION = 21, NOTIFIED = 22;

	// NclErrorCode codes
	static final int NOT_INITED = 1, NCL_FAILED = 2, INVALID_HANDLE = 5, WRONG_STATE = 7,
			BUSY = 8, BAD_VALUE = 9, BAD_PARTNER_KEY = 10;

	// NclSignatureScheme codes
	static final int NIST256P = 0;

	/** The type byte and the largest event (NclEventVk and NclEventGlobalSig, 84 bytes). */
	static final int EVENT_SIZE = 85;

	// the library's state: not inited, waiting for the adapter, working, failed
	static final int NONE = 0, INITING = 1, GOOD = 2, FAILED = 3;

	// what the scan is for
	static final int NOT_SCANNING = 0, DISCOVERING = 1, FINDING = 2;

	// a band's connection steps
	static final int IDLE = 0, CONNECTING = 1, FINDING_SERVICES = 2, SUBSCRIBING = 3,
			CONNECTED = 4;

	/** A band seen advertising, and what it holds. */
	static final class BandState {
		int handle;
		String address;
		int step = IDLE;
		/** What the band's answer completes: the pending request. */
		Runnable pending;
		/** The data of the band's last answer. */
		byte[] received;
		boolean localDisconnect;
		boolean ecg;
		/** The entity index of each characteristic and descriptor found, by UUID. */
		Map<UUID, Integer> entities = new HashMap<>();
		int nextEntity;
		/** The provisions the band keeps, each {key, id}. */
		ArrayList<byte[][]> provisions = new ArrayList<>();
		/** Its 16-byte advertisement, from the scan record's manufacturer data. */
		byte[] adv;
		/** Its signature keys by id, each on its scheme's curve. */
		Map<String, ECPrivateKeyParameters> keys = new HashMap<>();
		/** Its global signature keys by partner public key: {id, private key}. */
		Map<String, Object[]> globalKeys = new HashMap<>();
		/** Its session keys by id. */
		Map<String, byte[]> sks = new HashMap<>();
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
	/** The provisions that finding looks for, each {key, id, strong}. */
	static ArrayList<Object[]> finding = new ArrayList<>();
	static final SecureRandom random = new SecureRandom();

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
		finding = new ArrayList<>();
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
	protected static boolean update(int timeout) {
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

	@Implementation
	protected static boolean startFinding(
			@ClassName("[Lcom.valnedex.ncl.NclProvision;") Object provisions, boolean removable) {
		if (!ready())
			return false;
		finding = new ArrayList<>();
		for (Object p : (Object[]) provisions)
			finding.add(new Object[] { v(ReflectionHelpers.getField(p, "key")), v(ReflectionHelpers.getField(p, "id")),
					ReflectionHelpers.getField(p, "strong") });
		return startScan(FINDING);
	}

	/** Forgets every band seen, but those connected. */
	@Implementation
	protected static boolean clearScannedNymis() {
		if (!ready())
			return false;
		reported.clear();
		for (BandState b : new ArrayList<>(bands.values())) {
			if (b.step != IDLE)
				continue;
			bands.remove(b.handle);
			bandsByAddress.remove(b.address);
		}
		return true;
	}

	@Implementation
	protected static boolean agree(int handle) {
		return connect(handle, () -> {
			BandState b = bands.get(handle);
			byte[] digest = sha256(b.address + apId);
			boolean[] leds = new boolean[5];
			for (int i = 0; i < 5; i++)
				leds[i] = (digest[i] & 1) != 0;
			send(AGREEMENT, "NclEventAgreement", "nymiHandle", handle, "leds",
					new boolean[][] { leds });
		});
	}

	/** Saves a new provision on an agreed band; declined, the band's link is dropped. */
	@Implementation
	protected static boolean provision(int handle, boolean ok) {
		BandState b = connectedBand(handle);
		if (b == null)
			return false;
		if (!ok)
			return disconnect(handle);
		byte[] key = randomBytes(16), id = randomBytes(16);
		return request(b, new byte[][] { { 1 }, key, id }, () -> {
			b.provisions.add(new byte[][] { key, id });
			send(PROVISION, "NclEventProvision", "nymiHandle", handle, "provision.key.v", key,
					"provision.id.v", id);
		});
	}

	@Implementation
	protected static boolean validate(int handle) {
		return connect(handle, () -> send(VALIDATION, "NclEventValidation", "nymiHandle", handle));
	}

	@Implementation
	protected static boolean disconnect(int nymiHandle) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		b.localDisconnect = true;
		callAndroid("nclSDisconnect", ClassParameter.from(int.class, nymiHandle));
		return true;
	}

	@Implementation
	protected static boolean notify(int nymiHandle, boolean enable) {
		return subscribe(nymiHandle, Band.EVENT_UUID, enable,
				() -> send(NOTIFIED, "NclEventNotified", "nymiHandle", nymiHandle));
	}

	@Implementation
	protected static boolean startEcgStream(int nymiHandle) {
		return subscribe(nymiHandle, Band.ECG_UUID, true, () -> {
			bands.get(nymiHandle).ecg = true;
			send(ECG_START, "NclEventEcgStart", "nymiHandle", nymiHandle);
		});
	}

	@Implementation
	protected static boolean stopEcgStream(int nymiHandle) {
		return subscribe(nymiHandle, Band.ECG_UUID, false, () -> {
			bands.get(nymiHandle).ecg = false;
			send(ECG_STOP, "NclEventEcgStop", "nymiHandle", nymiHandle);
		});
	}

	/** NclAndroid makes the RSSI event itself, from the gatt's answer. */
	@Implementation
	protected static boolean getRssi(int handle) {
		if (connectedBand(handle) == null)
			return false;
		callAndroid("nclSGetRssi", ClassParameter.from(int.class, handle));
		return true;
	}

	/** Reads the firmware characteristic's descriptor: its 20-byte version text. */
	@Implementation
	protected static boolean getFirmwareVersion(int nymiHandle) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		b.pending = () -> send(FIRMWARE_VERSION, "NclEventFirmwareVersion", "nymiHandle",
				nymiHandle, "version.v", Arrays.copyOf(b.received, 20));
		callAndroid("nclSRead", ClassParameter.from(int.class, nymiHandle),
				ClassParameter.from(int.class, b.entities.get(Band.FIRMWARE_DESCRIPTOR_UUID)));
		return true;
	}

	/** Fills the handles of the connected bands, then -1. */
	@Implementation
	protected static boolean getConnected(int[] handle) {
		if (!ready())
			return false;
		Arrays.fill(handle, -1);
		int n = 0;
		for (BandState b : bands.values())
			if (b.step == CONNECTED && n < handle.length)
				handle[n++] = b.handle;
		return true;
	}

	@Implementation
	protected static boolean createSigKeyPair(int nymiHandle,
			@ClassName("com.valnedex.ncl.NclSignatureScheme") Object scheme) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		int curve = code(scheme);
		return request(b, new byte[][] { { 2, (byte) curve } }, () -> {
			AsymmetricCipherKeyPair pair = keyPair(curve);
			byte[] id = randomBytes(16);
			b.keys.put(hex(id), (ECPrivateKeyParameters) pair.getPrivate());
			send(VK, "NclEventVk", "nymiHandle", nymiHandle, "id.v", id, "vk.v", raw(pair));
		});
	}

	@Implementation
	protected static boolean sign(int nymiHandle, @ClassName("com.valnedex.ncl.NclVkId") Object keys,
			@ClassName("com.valnedex.ncl.NclMessage") Object message) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		byte[] id = v(keys), msg = v(message);
		ECPrivateKeyParameters key = b.keys.get(hex(id));
		if (key == null)
			return refuse(BAD_VALUE);
		return request(b, new byte[][] { { 3 }, id, msg }, () -> send(SIG, "NclEventSig",
				"nymiHandle", nymiHandle, "sig.v", sign(key, msg)));
	}

	/** Creates the band's global key for that partner. */
	@Implementation
	protected static boolean createGlobalSigKeyPair(int nymiHandle,
			@ClassName("com.valnedex.ncl.NclPartnerPublicKey") Object partnerPublicKey,
			@ClassName("com.valnedex.ncl.NclSig") Object sig) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		byte[] partner = v(partnerPublicKey);
		return request(b, new byte[][] { { 4 }, partner, v(sig) }, () -> {
			AsymmetricCipherKeyPair pair = keyPair(NIST256P);
			byte[] id = randomBytes(16);
			b.globalKeys.put(hex(partner), new Object[] { id, pair.getPrivate() });
			send(GLOBAL_VK, "NclEventGlobalVk", "nymiHandle", nymiHandle, "id.v", id, "vk.v", raw(pair));
		});
	}

	@Implementation
	protected static boolean getAdv(int nymiHandle, @ClassName("com.valnedex.ncl.NclAdv") Object adv) {
		if (!ready())
			return false;
		BandState b = bands.get(nymiHandle);
		if (b == null)
			return refuse(INVALID_HANDLE);
		ReflectionHelpers.setField(adv, "v", b.adv.clone());
		return true;
	}

	/** The partner's signature of an advertisement, with its private key. */
	@Implementation
	protected static boolean signAdv(@ClassName("com.valnedex.ncl.NclAdv") Object data,
			@ClassName("com.valnedex.ncl.NclMessage") Object partnerId,
			@ClassName("com.valnedex.ncl.NclPartnerPrivateKey") Object privateKey,
			@ClassName("com.valnedex.ncl.NclSig") Object sig) {
		ECPrivateKeyParameters key = new ECPrivateKeyParameters(
				new BigInteger(1, v(privateKey)), domain(NIST256P));
		ReflectionHelpers.setField(sig, "v", sign(key, v(data)));
		return true;
	}

	/** Signs with the band's global key, for a partner that signed the band's advertisement. */
	@Implementation
	protected static boolean globalSign(int nymiHandle, @ClassName("com.valnedex.ncl.NclSig") Object signedAdv,
			@ClassName("com.valnedex.ncl.NclPartnerPublicKey") Object partnerPublicKey,
			@ClassName("com.valnedex.ncl.NclMessage") Object message) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		byte[] partner = v(partnerPublicKey), msg = v(message);
		if (!verify(NIST256P, partner, b.adv, v(signedAdv)))
			return refuse(BAD_PARTNER_KEY);
		Object[] global = b.globalKeys.get(hex(partner));
		if (global == null)
			return refuse(BAD_VALUE);
		return request(b, new byte[][] { { 5 }, partner, msg }, () -> send(GLOBAL_SIG, "NclEventGlobalSig",
				"nymiHandle", nymiHandle, "sig.v", sign((ECPrivateKeyParameters) global[1], msg),
				"vkId.v", global[0]));
	}

	@Implementation
	protected static boolean verify(@ClassName("com.valnedex.ncl.NclVk") Object vk,
			@ClassName("com.valnedex.ncl.NclMessage") Object msg,
			@ClassName("com.valnedex.ncl.NclSig") Object sig,
			@ClassName("com.valnedex.ncl.NclSignatureScheme") Object scheme) {
		return verify(code(scheme), v(vk), v(msg),
				v(sig));
	}

	@Implementation
	protected static boolean createSk(int nymiHandle) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		return request(b, new byte[][] { { 6 } }, () -> {
			byte[] id = randomBytes(16), sk = randomBytes(16);
			b.sks.put(hex(id), sk);
			send(CREATED_SK, "NclEventCreatedSk", "nymiHandle", nymiHandle, "id.v", id, "sk.v", sk);
		});
	}

	@Implementation
	protected static boolean getSk(int nymiHandle, @ClassName("com.valnedex.ncl.NclSkId") Object sk) {
		BandState b = connectedBand(nymiHandle);
		if (b == null)
			return false;
		byte[] id = v(sk);
		byte[] key = b.sks.get(hex(id));
		if (key == null)
			return refuse(BAD_VALUE);
		return request(b, new byte[][] { { 7 }, id },
				() -> send(GOT_SK, "NclEventGotSk", "nymiHandle", nymiHandle, "sk.v", key));
	}

	@Implementation
	protected static boolean prg(int handle) {
		BandState b = connectedBand(handle);
		if (b == null)
			return false;
		return request(b, new byte[][] { { 8 } },
				() -> send(PRG, "NclEventPrg", "nymiHandle", handle, "value.v", randomBytes(16)));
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
		byte[] adv = null;
		for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += 1 + (scanRecord[i] & 0xff)) {
			int type = scanRecord[i + 1] & 0xff, end = i + 1 + (scanRecord[i] & 0xff);
			if (type == 0x06 || type == 0x07)
				for (int u = i + 2; u + 16 <= end; u += 16)
					band |= Band.SERVICE_UUID.equals(uuid(scanRecord, u, true));
			if (type == 0xff)
				adv = Arrays.copyOfRange(scanRecord, i + 2, end);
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
		b.adv = adv;
		if (reported.contains(address))
			return b.handle;
		if (scan == DISCOVERING) {
			reported.add(address);
			send(DISCOVERY, "NclEventDiscovery", "nymiHandle", b.handle, "rssi", rssi);
		}
		if (scan == FINDING)
			for (Object[] p : finding)
				for (byte[][] held : b.provisions)
					if (Arrays.equals(held[0], (byte[]) p[0]) && Arrays.equals(held[1], (byte[]) p[1])) {
						reported.add(address);
						send(FIND, "NclEventFind", "nymiHandle", b.handle, "rssi", rssi,
								"provisionId.v", p[1], "strong", p[2]);
						return b.handle;
					}
		return b.handle;
	}

	/** Numbers each characteristic and descriptor found; the band's service moves to the next step. */
	static int foundEntity(int nymiHandle, UUID uuid) {
		BandState b = bands.get(nymiHandle);
		if (b == null)
			return 0;
		int entity = b.nextEntity++;
		b.entities.put(uuid, entity);
		return Band.SERVICE_UUID.equals(uuid) ? entity | 0x800000 : entity;
	}

	static void connected(int nymiHandle) {
		BandState b = bands.get(nymiHandle);
		b.step = FINDING_SERVICES;
		b.entities.clear();
		b.nextEntity = 0;
		callAndroid("nclSFindServices", ClassParameter.from(int.class, nymiHandle));
	}

	/** The band has answered: the next connection step, or the pending request's event. */
	static void next(int nymiHandle) {
		BandState b = bands.get(nymiHandle);
		if (b == null)
			return;
		if (b.step == FINDING_SERVICES) {
			b.step = SUBSCRIBING;
			callAndroid("nclSFindCharacteristicsAndDescriptors",
					ClassParameter.from(int.class, nymiHandle),
					ClassParameter.from(byte[].class, bigEndian(Band.SERVICE_UUID)));
			callAndroid("nclSIndicate", ClassParameter.from(int.class, nymiHandle),
					ClassParameter.from(int.class, b.entities.get(Band.COMMAND_UUID)));
			return;
		}
		if (b.step == SUBSCRIBING)
			b.step = CONNECTED;
		Runnable pending = b.pending;
		b.pending = null;
		if (pending != null)
			pending.run();
	}

	/** Data from the band: an ECG batch of five little-endian samples, or a read's answer. */
	static boolean receive(int nymiHandle, int entity, byte[] data) {
		BandState b = bands.get(nymiHandle);
		if (b == null)
			return false;
		if (b.ecg && Integer.valueOf(entity).equals(b.entities.get(Band.ECG_UUID))) {
			int[] samples = new int[5];
			for (int i = 0; i < 5; i++)
				samples[i] = littleEndian(data, 4 * i);
			send(ECG, "NclEventEcg", "nymiHandle", nymiHandle, "samples", samples);
			return true;
		}
		b.received = data;
		next(nymiHandle);
		return true;
	}

	static void disconnected(int nymiHandle) {
		BandState b = bands.get(nymiHandle);
		if (b == null)
			return;
		b.step = IDLE;
		b.pending = null;
		b.ecg = false;
		send(DISCONNECTION, "NclEventDisconnection", "nymiHandle", nymiHandle, "reason",
				constant("NclDisconnectionReason", b.localDisconnect ? "NCL_DISCONNECTION_LOCAL"
						: "NCL_DISCONNECTION_REMOTE"));
		b.localDisconnect = false;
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

	/** Connects to a band not connected; the connection's last step runs the request. */
	static boolean connect(int handle, Runnable request) {
		if (!ready())
			return false;
		BandState b = bands.get(handle);
		if (b == null)
			return refuse(INVALID_HANDLE);
		if (b.pending != null)
			return refuse(BUSY);
		if (b.step != IDLE)
			return refuse(WRONG_STATE);
		b.pending = request;
		b.step = CONNECTING;
		callAndroid("nclSConnect", ClassParameter.from(int.class, handle));
		return true;
	}

	/** A connected band with no request pending, or null with the error code set. */
	static BandState connectedBand(int handle) {
		if (!ready())
			return null;
		BandState b = bands.get(handle);
		if (b == null)
			refuse(INVALID_HANDLE);
		else if (b.step != CONNECTED)
			refuse(WRONG_STATE);
		else if (b.pending != null)
			refuse(BUSY);
		else
			return b;
		return null;
	}

	/** Writes a request to the band's command characteristic; its answer runs the event. */
	static boolean request(BandState b, byte[][] parts, Runnable event) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		b.pending = event;
		callAndroid("nclSWrite", ClassParameter.from(int.class, b.handle),
				ClassParameter.from(int.class, b.entities.get(Band.COMMAND_UUID)),
				ClassParameter.from(byte[].class, out.toByteArray()),
				ClassParameter.from(boolean.class, true));
		return true;
	}

	/** Turns a characteristic's notifications on or off; the descriptor write's answer runs the event. */
	static boolean subscribe(int handle, UUID characteristic, boolean on, Runnable event) {
		BandState b = connectedBand(handle);
		if (b == null)
			return false;
		b.pending = event;
		callAndroid(on ? "nclSNotify" : "nclSUnsubscribe", ClassParameter.from(int.class, handle),
				ClassParameter.from(int.class, b.entities.get(characteristic)));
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

	static void callAndroid(String method, ClassParameter<?>... args) {
		ReflectionHelpers.callStaticMethod(lib("NclAndroid"), method, args);
	}

	/** The code of an NclEventType, NclSignatureScheme or other coded enum. */
	static int code(Object codedEnum) {
		return ReflectionHelpers.callInstanceMethod(codedEnum, "i");
	}

	/*
	 * ECDSA over SHA-256, raw: keys x‖y of 64 bytes, signatures r‖s of 64 bytes.
	 */

	static ECDomainParameters domain(int scheme) {
		X9ECParameters curve = CustomNamedCurves.getByName(scheme == NIST256P ? "secp256r1" : "secp256k1");
		return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
	}

	static AsymmetricCipherKeyPair keyPair(int scheme) {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(domain(scheme), random));
		return generator.generateKeyPair();
	}

	static byte[] raw(AsymmetricCipherKeyPair pair) {
		ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
		return concat(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
	}

	static byte[] sign(ECPrivateKeyParameters key, byte[] message) {
		ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
		signer.init(true, key);
		BigInteger[] rs = signer.generateSignature(digest(message));
		return concat(rs[0], rs[1]);
	}

	static boolean verify(int scheme, byte[] publicKey, byte[] message, byte[] sig) {
		try {
			ECDomainParameters domain = domain(scheme);
			ECPoint q = domain.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(publicKey, 32)),
					new BigInteger(1, Arrays.copyOfRange(publicKey, 32, 64)));
			ECDSASigner verifier = new ECDSASigner();
			verifier.init(false, new ECPublicKeyParameters(q, domain));
			return verifier.verifySignature(digest(message), new BigInteger(1, Arrays.copyOf(sig, 32)),
					new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static byte[] digest(byte[] message) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Two numbers of 32 bytes each, big-endian. */
	static byte[] concat(BigInteger a, BigInteger b) {
		byte[] out = new byte[64];
		byte[] x = BigIntegers.asUnsignedByteArray(32, a), y = BigIntegers.asUnsignedByteArray(32, b);
		System.arraycopy(x, 0, out, 0, 32);
		System.arraycopy(y, 0, out, 32, 32);
		return out;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** The bytes of one of the library's value objects, such as NclMessage: its v. */
	static byte[] v(Object value) {
		return ReflectionHelpers.getField(value, "v");
	}

	static byte[] sha256(String text) {
		return digest(text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] bigEndian(UUID uuid) {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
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
