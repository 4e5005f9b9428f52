/*
 * Drives Ncl's connection requests against Band devices and checks the events each request yields
 * through the host's callback. Each test gets an inited host and discovered or agreed bands from
 * NclHost, calls Ncl, then runs an update through host.single or host.update. Where a connection
 * must complete, the test idles the main looper first, because the band completes connections
 * there. A refusal is checked through Ncl.getErrorCode right after the call that failed.
 */
package com.valnedex.ncl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnedex.stubs.Band;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NclConnectionTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts from a freshly inited
	 * library whose INIT event has already been taken.
	 */
	private final NclHost host = new NclHost(true).inited();
	private final Band band = new Band(host.adapter, "F0:00:00:00:00:0A", -61, "fw-1.2.3");
	private final Band other = new Band(host.adapter, "F0:00:00:00:00:0B", -72, "fw-1.2.3");

	@Test
	public void agreeConnectsAndGivesTheBandsLeds() {
		int handle = host.discover(band);
		assertTrue(Ncl.agree(handle));
		// agree returns at once, but the connection completes only once the main looper runs, so
		// no event is queued yet.
		assertTrue(host.update().isEmpty());
		NclHost.idle();
		NclEventAgreement agreement = host.single(NclEventAgreement.class);
		assertEquals(handle, agreement.nymiHandle);
		// leds holds one row of five, each set from one bit of a SHA-256 digest of the band's
		// address and the AP id.
		assertEquals(5, agreement.leds[0].length);
		int[] connected = new int[2];
		assertTrue(Ncl.getConnected(connected));
		// getConnected first writes -1 into every slot, then fills in the connected handles, so
		// one connected band in two slots gives {handle, -1}.
		assertArrayEquals(new int[] { handle, -1 }, connected);
		// Each of these three calls returns true without checking its arguments.
		assertTrue(Ncl.hintConnectionParams(8, 16, 0, 400));
		assertTrue(Ncl.lockErrorStream());
		assertTrue(Ncl.unlockErrorStream());
	}

	@Test
	public void aProvisionedBandIsFoundAndValidated() {
		int handle = host.agreed(band);
		assertTrue(Ncl.provision(handle, true));
		NclEventProvision provisioned = host.single(NclEventProvision.class);
		assertEquals(handle, provisioned.nymiHandle);
		assertEquals(16, provisioned.provision.key.v.length);
		// disconnect marks the drop as local, so the disconnection event's reason is LOCAL.
		assertTrue(Ncl.disconnect(handle));
		assertEquals(NclDisconnectionReason.NCL_DISCONNECTION_LOCAL,
				host.single(NclEventDisconnection.class).reason);

		// The other band is connected too but holds no provision, so finding has a band to ignore.
		host.agreed(other);
		assertTrue(Ncl.startFinding(new NclProvision[] { provisioned.provision }, false));
		// The other band advertises first; single proves it gave no FIND, and only the band whose
		// key and id match the provision gives one.
		other.advertise();
		band.advertise();
		NclEventFind found = host.single(NclEventFind.class);
		assertEquals(handle, found.nymiHandle);
		assertEquals(-61, found.rssi);
		assertArrayEquals(provisioned.provision.id.v, found.provisionId.v);

		// The band is disconnected but still known, so validate reconnects it, and its VALIDATION
		// event waits on the main looper like agree's does.
		assertTrue(Ncl.validate(found.nymiHandle));
		NclHost.idle();
		assertEquals(handle, host.single(NclEventValidation.class).nymiHandle);
	}

	@Test
	public void aDeclinedProvisionDropsTheLink() {
		int handle = host.agreed(band);
		// A declined provision disconnects the band instead of writing a provision to it.
		assertTrue(Ncl.provision(handle, false));
		assertEquals(handle, host.single(NclEventDisconnection.class).nymiHandle);
		// The band is still known but idle, so the refusal is WRONG_STATE rather than
		// INVALID_HANDLE.
		assertFalse(Ncl.getRssi(handle));
		assertEquals(NclErrorCode.NCL_ERROR_WRONG_STATE, Ncl.getErrorCode());
	}

	@Test
	public void aBandThatDropsTheLinkIsARemoteDisconnection() {
		int handle = host.agreed(band);
		// No local disconnect was asked for, so the reason is REMOTE.
		band.dropLink();
		NclEventDisconnection gone = host.single(NclEventDisconnection.class);
		assertEquals(handle, gone.nymiHandle);
		assertEquals(NclDisconnectionReason.NCL_DISCONNECTION_REMOTE, gone.reason);
		// The slot is prefilled with 7 to show that getConnected overwrites it with -1 when no
		// band is connected.
		int[] connected = { 7 };
		assertTrue(Ncl.getConnected(connected));
		assertEquals(-1, connected[0]);
	}

	@Test
	public void rssiAndFirmwareVersionAreTheBands() {
		int handle = host.agreed(band);
		// The RSSI event is built from the signal strength the band set on its GATT connection.
		assertTrue(Ncl.getRssi(handle));
		NclEventRssi rssi = host.single(NclEventRssi.class);
		assertEquals(handle, rssi.nymiHandle);
		assertEquals(-61, rssi.rssi);
		assertTrue(Ncl.getFirmwareVersion(handle));
		NclEventFirmwareVersion version = host.single(NclEventFirmwareVersion.class);
		assertEquals(handle, version.nymiHandle);
		// The descriptor text is padded with zeros to 20 bytes: eight ASCII bytes here, then
		// twelve zeros.
		assertArrayEquals(Arrays.copyOf("fw-1.2.3".getBytes(StandardCharsets.US_ASCII), 20), version.version.v);
	}

	@Test
	public void notifyOnAndOffIsNotified() {
		int handle = host.agreed(band);
		// Each notify call, whether on or off, gives its own NOTIFIED event once the band answers.
		assertTrue(Ncl.notify(handle, true));
		assertEquals(handle, host.single(NclEventNotified.class).nymiHandle);
		assertTrue(Ncl.notify(handle, false));
		assertEquals(handle, host.single(NclEventNotified.class).nymiHandle);
	}

	@Test
	public void ecgStreamsTheBandsSamplesBetweenStartAndStop() {
		int handle = host.agreed(band);
		assertTrue(Ncl.startEcgStream(handle));
		assertEquals(handle, host.single(NclEventEcgStart.class).nymiHandle);
		// Five samples fill one 20-byte little-endian batch; 40000 and -5 check the full four-byte
		// decoding, sign included.
		band.streamEcg(1, -2, 300, 40000, -5);
		NclEventEcg ecg = host.single(NclEventEcg.class);
		assertEquals(handle, ecg.nymiHandle);
		assertArrayEquals(new int[] { 1, -2, 300, 40000, -5 }, ecg.samples);
		assertTrue(Ncl.stopEcgStream(handle));
		assertEquals(handle, host.single(NclEventEcgStop.class).nymiHandle);
		band.streamEcg(1, 2, 3, 4, 5);
		// Once the stream has stopped, a batch from the band yields no event.
		assertTrue(host.update().isEmpty());
	}

	@Test
	public void requestsAreRefusedForUnknownUnconnectedAndBusyBands() {
		int handle = host.discover(band);
		// A band that was discovered but never connected refuses requests with WRONG_STATE.
		assertFalse(Ncl.getFirmwareVersion(handle));
		assertEquals(NclErrorCode.NCL_ERROR_WRONG_STATE, Ncl.getErrorCode());
		assertTrue(Ncl.agree(handle));
		// The pending request is checked before the connection step, so repeating agree while the
		// first is in flight gives BUSY.
		assertFalse(Ncl.agree(handle));
		assertEquals(NclErrorCode.NCL_ERROR_BUSY, Ncl.getErrorCode());
		// No band seen so far has this handle.
		assertFalse(Ncl.agree(handle + 100));
		assertEquals(NclErrorCode.NCL_ERROR_INVALID_HANDLE, Ncl.getErrorCode());
		NclHost.idle();
		List<NclEvent> got = host.update();
		// Only the agree that was accepted queued an event.
		assertEquals(1, got.size());

		int forgotten = host.discover(other);
		// clearScannedNymis forgets only idle bands: the other band, just discovered, goes, while
		// the connected band keeps its handle.
		assertTrue(Ncl.clearScannedNymis());
		assertFalse(Ncl.validate(forgotten));
		assertEquals(NclErrorCode.NCL_ERROR_INVALID_HANDLE, Ncl.getErrorCode());
		assertTrue(Ncl.getRssi(handle));
	}
}
