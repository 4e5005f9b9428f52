/*
 * Runs an app's whole path through Ncl with one Band: init, discovery, agreement, provision,
 * disconnect, finding by that provision, validation, a signature key, signing and verifying, RSSI,
 * firmware version, then finish. The test class is its own callback: call keeps the last event of
 * each kind that run needs and prints every event. run reads those fields only after an update has
 * delivered them. Nothing is asserted; the printed lines are the result.
 */
package com.valnedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnedex.ncl.Ncl;
import com.valnedex.ncl.NclCallback;
import com.valnedex.ncl.NclEvent;
import com.valnedex.ncl.NclEventDiscovery;
import com.valnedex.ncl.NclEventProvision;
import com.valnedex.ncl.NclEventSig;
import com.valnedex.ncl.NclEventVk;
import com.valnedex.ncl.NclFirmwareVersion;
import com.valnedex.ncl.NclMessage;
import com.valnedex.ncl.NclMode;
import com.valnedex.ncl.NclProvision;
import com.valnedex.ncl.NclSignatureScheme;
import com.valnedex.stubs.Band;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, on the stand-ins of stubs/: Robolectric is the Android host and
 * a Band is in range. Each event that the callback gets is printed on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NclExample implements NclCallback {

	/**
	 * The last event of each of these kinds, set by call and read by run for the handle, the
	 * provision and the keys.
	 */
	private NclEventDiscovery discovery;
	private NclEventProvision provision;
	private NclEventVk vk;
	private NclEventSig sig;

	@Test
	public void run() {
		// The host's part: the BLE feature, the adapter on, a band in range.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		Band band = new Band(adapter, "F0:12:34:56:78:9A", -58, "band-fw 2.4.1");
		System.out.println("host: band F0:12:34:56:78:9A in range, rssi -58, firmware band-fw 2.4.1");

		// "example" is the user data, so it comes back as the second argument of every call.
		step("init", Ncl.init(this, "example", "example-ap", NclMode.NCL_MODE_DEFAULT, app));
		step("startDiscovery", Ncl.startDiscovery());
		band.advertise();
		update();
		// discovery is set here only because the update just before delivered the DISCOVERY event.
		int handle = discovery.nymiHandle;
		Ncl.stopScan();
		step("agree", Ncl.agree(handle));
		// The band completes the connection on the main looper, so the looper must be idled before
		// agreement's event can be queued.
		shadowOf(Looper.getMainLooper()).idle();
		update();
		step("provision", Ncl.provision(handle, true));
		step("disconnect", Ncl.disconnect(handle));
		// The provision from the PROVISION event lets finding recognise the band when it
		// advertises again.
		step("startFinding", Ncl.startFinding(new NclProvision[] { provision.provision }, false));
		band.advertise();
		update();
		Ncl.stopScan();
		// The band keeps its handle across the disconnect, so the handle from discovery still
		// names it.
		step("validate", Ncl.validate(handle));
		shadowOf(Looper.getMainLooper()).idle();
		update();
		step("createSigKeyPair", Ncl.createSigKeyPair(handle, NclSignatureScheme.NCL_NIST256P));
		NclMessage message = new NclMessage();
		// The text is 17 bytes long, so copyOf keeps the first 16 and drops the final letter.
		message.v = Arrays.copyOf("pay 12.50 to cafe".getBytes(StandardCharsets.US_ASCII), 16);
		step("sign", Ncl.sign(handle, vk.id, message));
		// verify works locally and gives no event, so only its result is printed.
		System.out.println("verify: " + Ncl.verify(vk.vk, message, sig.sig, NclSignatureScheme.NCL_NIST256P));
		step("getRssi", Ncl.getRssi(handle));
		step("getFirmwareVersion", Ncl.getFirmwareVersion(handle));
		System.out.println("finish: " + Ncl.finish());
	}

	/** Prints what a call returned and hands the events that it gave to the callback. */
	private static void step(String call, boolean result) {
		// The update after each call delivers that call's events, so the fields that call sets are
		// ready for run's next line.
		System.out.println(call + ": " + result);
		update();
	}

	private static void update() {
		Ncl.update(0);
	}

	@Override
	public void call(NclEvent event, Object userData) {
		// Only the event kinds that run reads are kept, each new one replacing the last.
		if (event instanceof NclEventDiscovery)
			discovery = (NclEventDiscovery) event;
		else if (event instanceof NclEventProvision)
			provision = (NclEventProvision) event;
		else if (event instanceof NclEventVk)
			vk = (NclEventVk) event;
		else if (event instanceof NclEventSig)
			sig = (NclEventSig) event;
		try {
			System.out.println("  event " + event.getClass().getSimpleName() + " " + readable(event));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Byte values in hex, the firmware version as text, a library value through its fields. */
	private static String readable(Object value) throws IllegalAccessException {
		// This check comes before the generic field walk so that the version prints as text; trim
		// drops the zero padding, so 13 bytes of version and 7 zeros become the bare text.
		if (value instanceof NclFirmwareVersion)
			return new String(((NclFirmwareVersion) value).v, StandardCharsets.US_ASCII).trim();
		if (value instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			// Two hex digits for each byte; %02x prints a negative byte as its unsigned value, so
			// -1 prints as ff.
			for (byte b : (byte[]) value)
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		if (value instanceof int[])
			return Arrays.toString((int[]) value);
		// The agreement's LED rows.
		if (value instanceof boolean[][])
			return Arrays.deepToString((boolean[][]) value);
		// null is checked first so that getClass is never called on it; enums and classes from
		// outside the library print through their own toString.
		if (value == null || !value.getClass().getPackage().getName().equals("com.valnedex.ncl")
				|| value.getClass().isEnum())
			return String.valueOf(value);
		StringBuilder fields = new StringBuilder("{");
		// Each public field of a library object prints as name=value, recursing into nested
		// library values.
		for (Field field : value.getClass().getFields())
			if (!field.getName().startsWith("__")) // Robolectric's own instrumentation fields
				fields.append(fields.length() > 1 ? " " : "").append(field.getName()).append('=')
						.append(readable(field.get(value)));
		return fields.append('}').toString();
	}
}
