/*
 * Checks the library's life cycle: init with the adapter on or off and without the BLE feature,
 * what info gives before and after init, refusals before init, finish, and choosing the adapter
 * with setAdapter. Each test builds its own NclHost, whose constructor resets the library's static
 * state, so each test can init in its own way.
 */
package com.valnedex.ncl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.AttributionSource;
import android.content.pm.PackageManager;

import com.valnedex.stubs.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NclLifecycleTest {

	@Test
	public void initWithAdapterOnGivesInitToItsCallback() {
		NclHost host = new NclHost(true);
		assertTrue(host.init());
		assertTrue(host.single(NclEventInit.class).success);
		// The user data given to init comes back as the callback's argument.
		assertSame(host.userData, host.userDatas.get(0));
	}

	@Test
	public void initWithAdapterOffEnablesItAndWaitsForStateOnThenStateOffFails() {
		NclHost host = new NclHost(false);
		assertTrue(host.init());
		// init turns the adapter on itself and waits for the state change, so no INIT event is
		// queued yet.
		assertTrue(host.adapter.isEnabled());
		assertTrue(host.update().isEmpty());

		broadcast(host, BluetoothAdapter.STATE_ON);
		assertTrue(host.single(NclEventInit.class).success);
		broadcast(host, BluetoothAdapter.STATE_OFF);
		// After the adapter goes off, the library reports an ERROR event and refuses later calls
		// with NCL_FAILED.
		assertEquals(NclErrorCode.NCL_ERROR_NCL_FAILED, host.single(NclEventError.class).code);
		assertFalse(Ncl.startDiscovery());
		assertEquals(NclErrorCode.NCL_ERROR_NCL_FAILED, Ncl.getErrorCode());
	}

	@Test
	public void initWithoutBleFeatureFails() {
		NclHost host = new NclHost(true);
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(host.init());
	}

	@Test
	public void infoAfterInitIsTheNativeSidesText() {
		new NclHost(true).inited();
		// After init, info gives the native side's text instead of the commit line.
		assertFalse(Ncl.info().startsWith("NCL built on commit"));
	}

	@Test
	public void aCallBeforeInitIsRefusedWithNotInitedAndSetIpAndPortIsRefused() {
		new NclHost(true);
		assertFalse(Ncl.startDiscovery());
		assertEquals(NclErrorCode.NCL_ERROR_NOT_INITED, Ncl.getErrorCode());
		assertFalse(Ncl.setIpAndPort("localhost", 9089));
	}

	@Test
	public void finishDropsTheBehaviorsAndReleasesTheRadio() {
		NclHost host = new NclHost(true).inited();
		assertTrue(Ncl.startDiscovery());
		new Band(host.adapter, "F0:00:00:00:00:01", -60, "fw").advertise();
		assertTrue(Ncl.finish());
		assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
		host.events.clear();
		// finish cleared the queued discovery event along with the library's state, so update is
		// refused and delivers nothing.
		assertFalse(Ncl.update(0));
		assertTrue(host.events.isEmpty());
	}

	@Test
	public void setAdapterBeforeInitIsTheAdapterUsedAndAfterInitIsRefused() {
		NclHost host = new NclHost(true);
		// A second adapter, built through BluetoothAdapter's hidden createAdapter factory.
		BluetoothAdapter other = ReflectionHelpers.callStaticMethod(BluetoothAdapter.class, "createAdapter",
				ClassParameter.from(AttributionSource.class, host.app.getAttributionSource()));
		shadowOf(other).setEnabled(true);
		assertTrue(Ncl.setAdapter(other));
		host.inited();
		assertFalse(Ncl.setAdapter(host.adapter));

		assertTrue(Ncl.startDiscovery());
		// Discovery runs on the adapter given to setAdapter, so the app's default adapter holds no
		// scan callback.
		assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
		new Band(other, "F0:00:00:00:00:01", -60, "fw").advertise();
		assertEquals(1, host.update().size());
	}

	/**
	 * Sends an adapter state change, then idles the main looper so the library's receiver handles
	 * it.
	 */
	private static void broadcast(NclHost host, int state) {
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, state));
		NclHost.idle();
	}
}
