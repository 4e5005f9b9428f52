/*
 * Checks scanning: which advertisements become DISCOVERY events, how stopping or clearing the scan
 * changes that, and how behaviors added with Ncl.addBehavior filter events by type and band
 * handle. Bands advertise straight into the scan callbacks that the adapter's shadow holds.
 * host.update or host.single then hands the queued events to the callbacks.
 */
package com.valnedex.ncl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valnedex.stubs.Band;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NclDiscoveryTest {

	private final NclHost host = new NclHost(true).inited();
	private final Band a = new Band(host.adapter, "F0:00:00:00:00:0A", -61, "fw");
	private final Band b = new Band(host.adapter, "F0:00:00:00:00:0B", -72, "fw");

	@Test
	public void discoveryReportsEachBandWithItsRssi() {
		assertTrue(Ncl.startDiscovery());
		a.advertise();
		// A band that advertises twice in one scan is reported once.
		a.advertise();
		b.advertise();
		List<NclEvent> got = host.update();
		// Events come in the order the bands advertised, each with its own RSSI and handle.
		assertEquals(2, got.size());
		NclEventDiscovery first = (NclEventDiscovery) got.get(0);
		NclEventDiscovery second = (NclEventDiscovery) got.get(1);
		assertEquals(-61, first.rssi);
		assertEquals(-72, second.rssi);
		assertNotEquals(first.nymiHandle, second.nymiHandle);
	}

	@Test
	public void anAdvertiserWithoutTheBandServiceIsNotABand() {
		assertTrue(Ncl.startDiscovery());
		byte[] record = { 2, 0x01, 0x06, 3, (byte) 0xff, 0x12, 0x34 };
		// The advertiser's scan record has no band service UUID, so it gets no handle and no
		// event.
		shadowOf(host.adapter).getSingleLeScanCallback()
				.onLeScan(host.adapter.getRemoteDevice("F0:00:00:00:00:0C"), -50, record);
		assertTrue(host.update().isEmpty());
	}

	@Test
	public void stopScanEndsDiscovery() {
		assertTrue(Ncl.startDiscovery());
		assertTrue(Ncl.stopScan());
		// stopScan unregisters the scan callback, so the later advertisement reaches no one.
		assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
		a.advertise();
		assertTrue(host.update().isEmpty());
	}

	@Test
	public void clearScannedNymisForgetsTheBandsSeen() {
		assertTrue(Ncl.startDiscovery());
		a.advertise();
		int before = host.single(NclEventDiscovery.class).nymiHandle;
		assertTrue(Ncl.clearScannedNymis());
		a.advertise();
		// Once forgotten, the band counts as new and gets the next handle, not its old one.
		assertNotEquals(before, host.single(NclEventDiscovery.class).nymiHandle);
	}

	@Test
	public void anAddedBehaviorGetsJustItsTypeAndBandUntilRemoved() {
		assertTrue(Ncl.startDiscovery());
		a.advertise();
		int handleA = host.single(NclEventDiscovery.class).nymiHandle;
		Recorder ofA = new Recorder();
		Recorder ofFind = new Recorder();
		// The first behavior takes only DISCOVERY events of band A; the second takes FIND events
		// of any band.
		assertTrue(Ncl.addBehavior(ofA, null, NclEventType.NCL_EVENT_DISCOVERY, handleA));
		assertTrue(Ncl.addBehavior(ofFind, null, NclEventType.NCL_EVENT_FIND, Ncl.NYMI_HANDLE_ANY));

		// A new discovery clears the list of bands already reported, so A is reported again.
		assertTrue(Ncl.startDiscovery());
		a.advertise();
		b.advertise();
		// The host's own callback, added at init for every type and band, still gets both events.
		assertEquals(2, host.update().size());
		assertEquals(1, ofA.events.size());
		assertEquals(handleA, ((NclEventDiscovery) ofA.events.get(0)).nymiHandle);
		assertTrue(ofFind.events.isEmpty());

		assertTrue(Ncl.removeBehavior(ofA, null, NclEventType.NCL_EVENT_DISCOVERY, handleA));
		ofA.events.clear();
		assertTrue(Ncl.startDiscovery());
		a.advertise();
		host.update();
		assertTrue(ofA.events.isEmpty());
		// A removal must name the same type and band as its add, so a FIND behavior removed as
		// DISCOVERY is refused.
		assertFalse(Ncl.removeBehavior(ofFind, null, NclEventType.NCL_EVENT_DISCOVERY, handleA));
	}

	@Test
	public void aBehaviorAddedTwiceIsRemovedOnceForEachAdd() {
		Recorder twice = new Recorder();
		assertTrue(Ncl.addBehavior(twice, null, NclEventType.NCL_EVENT_DISCOVERY, Ncl.NYMI_HANDLE_ANY));
		// Adding the same callback twice registers two behaviors, so it takes two removes, and a
		// third remove is refused.
		assertTrue(Ncl.addBehavior(twice, null, NclEventType.NCL_EVENT_DISCOVERY, Ncl.NYMI_HANDLE_ANY));
		assertTrue(Ncl.removeBehavior(twice, null, NclEventType.NCL_EVENT_DISCOVERY, Ncl.NYMI_HANDLE_ANY));
		assertTrue(Ncl.removeBehavior(twice, null, NclEventType.NCL_EVENT_DISCOVERY, Ncl.NYMI_HANDLE_ANY));
		assertFalse(Ncl.removeBehavior(twice, null, NclEventType.NCL_EVENT_DISCOVERY, Ncl.NYMI_HANDLE_ANY));
		assertTrue(Ncl.startDiscovery());
		a.advertise();
		host.update();
		// With both behaviors removed, the callback gets nothing.
		assertTrue(twice.events.isEmpty());
	}
}
