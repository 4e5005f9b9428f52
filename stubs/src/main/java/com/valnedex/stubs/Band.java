/*
 * Stand-in for one wristband: a device in range of Robolectric's Bluetooth shadows. It has an
 * address, a signal strength and a firmware version text, and advertises its scan record (flags,
 * the band's 128-bit service UUID and 16 bytes of manufacturer data, its advertisement) to every
 * scan callback that the adapter's shadow holds.
 */
package com.valnedex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

public class Band {

	public static final UUID SERVICE_UUID = UUID.fromString("6e3c0a10-5b1d-4c2e-9f47-2a8d1b7c3e01");

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final int rssi;
	private final String firmware;
	private final byte[] advertisement = new byte[16];

	public Band(BluetoothAdapter adapter, String address, int rssi, String firmware) {
		this.adapter = adapter;
		this.device = adapter.getRemoteDevice(address);
		this.rssi = rssi;
		this.firmware = firmware;
		new SecureRandom().nextBytes(advertisement);
	}

	/** Hands the scan record to each scan callback that the adapter holds. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(
				shadowOf(adapter).getLeScanCallbacks()))
			callback.onLeScan(device, rssi, scanRecord());
	}

	public byte[] scanRecord() {
		ByteBuffer record = ByteBuffer.allocate(3 + 18 + 18).order(ByteOrder.LITTLE_ENDIAN);
		record.put(new byte[] { 2, 0x01, 0x06 });
		record.put(new byte[] { 17, 0x07 });
		record.putLong(SERVICE_UUID.getLeastSignificantBits());
		record.putLong(SERVICE_UUID.getMostSignificantBits());
		record.put(new byte[] { 17, (byte) 0xff });
		record.put(advertisement);
		return record.array();
	}
}
