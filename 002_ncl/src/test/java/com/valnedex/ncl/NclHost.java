package com.valnedex.ncl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnedex.stubs.Band;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a test: an app with the BLE feature, its adapter, the library as a new
 * process finds it, and a callback that records what it gets.
 */
class NclHost extends Recorder {

	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
	final Object userData = new Object();

	NclHost(boolean adapterOn) {
		// Resets the library's static state, so each test finds it as a new process would.
		ReflectionHelpers.setStaticField(Ncl.class, "_loaded", false);
		ReflectionHelpers.setStaticField(Ncl.class, "_adapter", null);
		// Init fails without the BLE feature, so it is switched on by default.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(adapterOn);
	}

	boolean init() {
		return Ncl.init(this, userData, "test-ap", NclMode.NCL_MODE_DEFAULT, app);
	}

	/** Inits with the adapter on and takes the INIT event. */
	NclHost inited() {
		init();
		// With the adapter on, the first update gives exactly one event, the INIT.
		single(NclEventInit.class);
		return this;
	}

	/** The handle of a band found by discovery. */
	int discover(Band band) {
		Ncl.startDiscovery();
		band.advertise();
		int handle = single(NclEventDiscovery.class).nymiHandle;
		// Stops the scan, so later advertisements give no more discovery events.
		Ncl.stopScan();
		return handle;
	}

	/** The handle of a band that is connected and agreed. */
	int agreed(Band band) {
		int handle = discover(band);
		assertTrue(Ncl.agree(handle));
		// The connection completes on the main looper.
		idle();
		single(NclEventAgreement.class);
		return handle;
	}

	/** Lets the radio's work on the main looper run. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The events that the next update hands to this callback. */
	List<NclEvent> update() {
		// Cleared first, so only this update's events are returned.
		events.clear();
		userDatas.clear();
		Ncl.update(0);
		return new ArrayList<>(events);
	}

	/** The one event that the next update gives, of the given class. */
	<T extends NclEvent> T single(Class<T> type) {
		List<NclEvent> got = update();
		// The message lists what came, to show what arrived instead.
		assertEquals(got.toString(), 1, got.size());
		return type.cast(got.get(0));
	}
}
