/*
 * Stand-in for one wristband: a device in range of Robolectric's Bluetooth shadows. It has an
 * address, a signal strength and a firmware version text, and advertises its scan record (flags,
 * the band's 128-bit service UUID and 16 bytes of manufacturer data, its advertisement) to every
 * scan callback that the adapter's shadow holds. When the library connects to it (the device
 * shadow's gatt connection interceptor) it serves its GATT service and completes the connection
 * through the main looper, as a radio would: the host idles the main looper. It streams ECG
 * samples while the library subscribes to them, and can drop the link itself.
 */
package com.valnedex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Band {

	public static final UUID SERVICE_UUID = UUID.fromString("6e3c0a10-5b1d-4c2e-9f47-2a8d1b7c3e01");
	public static final UUID COMMAND_UUID = UUID.fromString("6e3c0a11-5b1d-4c2e-9f47-2a8d1b7c3e01");
	public static final UUID EVENT_UUID = UUID.fromString("6e3c0a12-5b1d-4c2e-9f47-2a8d1b7c3e01");
	public static final UUID ECG_UUID = UUID.fromString("6e3c0a13-5b1d-4c2e-9f47-2a8d1b7c3e01");
	public static final UUID FIRMWARE_UUID = UUID.fromString("6e3c0a14-5b1d-4c2e-9f47-2a8d1b7c3e01");
	public static final UUID FIRMWARE_DESCRIPTOR_UUID = UUID
			.fromString("6e3c0a15-5b1d-4c2e-9f47-2a8d1b7c3e01");
	/** The client characteristic configuration descriptor. */
	public static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final int rssi;
	private final String firmware;
	private final byte[] advertisement = new byte[16];
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic ecg;

	public Band(BluetoothAdapter adapter, String address, int rssi, String firmware) {
		this.adapter = adapter;
		this.device = adapter.getRemoteDevice(address);
		this.rssi = rssi;
		this.firmware = firmware;
		new SecureRandom().nextBytes(advertisement);
		shadowOf(device).setGattConnectionInterceptor(this::serve);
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

	/** Streams one batch of five samples, little-endian, while the library subscribes to them. */
	public void streamEcg(int... samples) {
		if (ecg == null || !Arrays.equals(ecg.getDescriptor(CONFIG_UUID).getValue(),
				BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
			return;
		ByteBuffer data = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		for (int sample : samples)
			data.putInt(sample);
		ecg.setValue(data.array());
		shadow().getGattCallback().onCharacteristicChanged(gatt, ecg, data.array());
	}

	/** The band drops the link itself. */
	public void dropLink() {
		shadow().notifyDisconnection(device.getAddress());
	}

	private ShadowBluetoothGatt shadow() {
		return shadowOf(gatt);
	}

	private void serve(BluetoothGatt gatt) {
		this.gatt = gatt;
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic(COMMAND_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE));
		service.addCharacteristic(characteristic(EVENT_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		ecg = characteristic(ECG_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		service.addCharacteristic(ecg);
		BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(FIRMWARE_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattDescriptor version = new BluetoothGattDescriptor(FIRMWARE_DESCRIPTOR_UUID,
				BluetoothGattDescriptor.PERMISSION_READ);
		version.setValue(this.firmware.getBytes(StandardCharsets.US_ASCII));
		firmware.addDescriptor(version);
		service.addCharacteristic(firmware);
		shadow().addDiscoverableService(service);
		shadow().setRssi(rssi);
		new Handler(Looper.getMainLooper()).post(() -> shadow().notifyConnection(device.getAddress()));
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}
}
