/*
 * Connects the native Nymi SDK to Android Bluetooth LE. init gets and enables the adapter, and the
 * native side then calls the nclS* methods to scan, connect, discover, read, write and subscribe.
 * Android callbacks send the results back through the native advertisement, foundEntity,
 * connected, disconnected, nclXNext, nclXReceive and nclCallback methods. All per-device state
 * lives in two static maps, and every access to them synchronizes on _handleToNymi. init must run
 * first, a device must be seen by a scan before nclSConnect, and nclSConnect must run before any
 * call that uses the device's gatt.
 */
package com.valnedex.ncl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/*
 * Nymi handles are integers assigned by the native SDK.  This class maps each handle to its
 * android.bluetooth.BluetoothDevice and, once the device is connected and services are discovered,
 * maps the entity indices supplied by the SDK to BluetoothGattCharacteristic and
 * BluetoothGattDescriptor objects.
 */

class NclAndroid {

	/**
	 * Per-device state. gatt is null until nclSConnect stores one, and it goes back to null after
	 * a failed connect or a disconnect. chars and descs are keyed by entity index, which is the
	 * low 16 bits of the value returned by foundEntity.
	 */
	private static class Nymi {
		public BluetoothDevice device;
		public BluetoothGatt gatt;
		HashMap<Integer, BluetoothGattCharacteristic> chars;
		HashMap<Integer, BluetoothGattDescriptor> descs;
		HashMap<Integer, Integer> uuidHashToEntity;
		HashMap<BluetoothGattDescriptor, Integer> descToEntity;
	}

	/**
	 * Each call replaces all static state, including both maps. It returns false when LE is
	 * unsupported or no adapter can be found. If the adapter is already on, init completes
	 * synchronously through inited(). Otherwise the result of enable() is returned, and completion
	 * arrives later through STATE_ON in _broadcastReceiver.
	 */
	static boolean init(Context context, BluetoothAdapter adapter) {
		_context = context;
		_adapter = adapter;
		_handleToNymi = new HashMap<Integer, NclAndroid.Nymi>();
		_addressToHandle = new HashMap<String, Integer>();
		_registeredReceiver = false;

		// find or create a BluetoothAdapter
		if (!_context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE))
			return false;
		// A null adapter argument means one is obtained from the system BluetoothManager.
		if (_adapter == null) {
			BluetoothManager manager = (BluetoothManager) _context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager == null) {
				return false;
			}
			_adapter = manager.getAdapter();
			if (_adapter == null) {
				return false;
			}
		}

		// check if the adapter is enabled
		if (_adapter.isEnabled()) {
			Log.v("nclDebug", "BLE already enabled");
			inited();
			return true;
		}

		// register to receive updates on the adapter
		_context.registerReceiver(_broadcastReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
		// finish() checks this flag so it only unregisters a receiver that was actually
		// registered, since Android throws when unregistering an unknown receiver.
		_registeredReceiver = true;

		// enable the adapter
		return _adapter.enable();
	}

	/**
	 * Closing every gatt and clearing both maps under the lock means a callback running
	 * concurrently sees either the full state or empty maps.
	 */
	static void finish() {
		if (_registeredReceiver)
			_context.unregisterReceiver(_broadcastReceiver);

		synchronized (_handleToNymi) {
			for (Nymi n : _handleToNymi.values()) {
				if (n.gatt != null) {
					n.gatt.close();
				}
			}
			_handleToNymi.clear();
			_addressToHandle.clear();
		}
	}

	private static native void nclXInited();

	private static native boolean nclXCheckIniting();

	private static native boolean nclXCheckInit();

	private static native boolean nclXCheckGood();

	private static native void nclXFailed();

	private static native void nclXNext(int nymiHandle);

	private static native boolean nclXReceive(int nymiHandle, int entity,
			byte[] data);

	private static native void nclXFinish();

	/**
	 * A failed start is only logged, and native code is not told. Results arrive per advertisement
	 * in _leScanCallback.
	 */
	private static void nclSStartScan() {
		Log.v("nclDebug", "in NclAndroid.java, nclSStartScan");
		if (!_adapter.startLeScan(_leScanCallback)) {
			Log.v("nclError",
					"in NclAndroid.java, nclSStartScan, failed to start scan");
		}
	}

	private static void nclSStopScan() {
		Log.v("nclDebug", "in NclAndroid.java, nclSStopScan");
		_adapter.stopLeScan(_leScanCallback);
	}

	/**
	 * The gatt returned by connectGatt (autoConnect false) is stored immediately so later calls
	 * can use it before the link is up. The outcome is reported in onConnectionStateChange.
	 * setNymiGatt locks the same monitor again, which is allowed because Java monitors are
	 * reentrant.
	 */
	private static void nclSConnect(int nymiHandle) {
		Log.v("nclDebug", "in NclAndroid.java, nclSConnect, Nymi handle: "
				+ Integer.toString(nymiHandle));
		synchronized (_handleToNymi) {
			Nymi n = _handleToNymi.get(nymiHandle);
			if (n == null) {
				Log.v("nclError",
						"in NclAndroid.java, nclSConnect, bad Nymi handle "
								+ Integer.toString(nymiHandle));
			} else {
				setNymiGatt(nymiHandle, n.device.connectGatt(_context, false,
						_gattCallback));
			}
		}
	}

	/**
	 * The handle must already have a gatt from nclSConnect. Results arrive in
	 * onServicesDiscovered.
	 */
	private static void nclSFindServices(int nymiHandle) {
		// asynchronous, must find characteristics and descriptors in
		// callback
		synchronized (_handleToNymi) {
			Nymi n = _handleToNymi.get(nymiHandle);
			if (n == null) {
				Log.v("nclError",
						"in NclAndroid.java, nclSFindServices, bad Nymi handle "
								+ Integer.toString(nymiHandle));
			} else {
				n.gatt.discoverServices();
			}
		}
	}

	/**
	 * Each characteristic and descriptor UUID is sent to native code as 16 big-endian bytes. The
	 * low 16 bits of the reply become the map key, and bit 0x800000 tells this code to call
	 * nclXNext. For example, a reply of 0x800005 stores the item under 5 and calls nclXNext once.
	 */
	private static void nclSFindCharacteristicsAndDescriptors(int nymiHandle,
			byte[] serviceUuid) {
		synchronized (_handleToNymi) {
			Nymi n = _handleToNymi.get(nymiHandle);
			for (BluetoothGattService s : n.gatt.getServices()) {
				for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
					int u = foundEntity(nymiHandle, uuidBytes(c.getUuid()));
					n.chars.put(u & 0xFFFF, c);
					// Keyed by UUID hash, so two characteristics with the same UUID overwrite each
					// other here; descriptors, which share the configuration UUID, are keyed by
					// the descriptor itself.
					n.uuidHashToEntity.put(c.getUuid().hashCode(), u & 0xFFFF);
					if ((u & 0x800000) != 0) {
						nclXNext(nymiHandle);
					}
					for (BluetoothGattDescriptor d : c.getDescriptors()) {
						u = foundEntity(nymiHandle, uuidBytes(d.getUuid()));
						n.descs.put(u & 0xFFFF, d);
						n.descToEntity.put(d, u & 0xFFFF);
						if ((u & 0x800000) != 0) {
							nclXNext(nymiHandle);
						}
					}
				}
			}
		}
	}

	private static void nclSDisconnect(int nymiHandle) {
		Log.v("nclDebug", "in NclAndroid.java, nclSDisconnect, Nymi handle: "
				+ Integer.toString(nymiHandle));
		synchronized (_handleToNymi) {
			_handleToNymi.get(nymiHandle).gatt.disconnect();
		}
	}

	/**
	 * Reads a descriptor by entity index. The value is delivered through onDescriptorRead.
	 */
	private static void nclSRead(int nymiHandle, int entity) {
		synchronized (_handleToNymi) {
			Nymi n = _handleToNymi.get(nymiHandle);
			BluetoothGattDescriptor desc = n.descs.get(entity);
			n.gatt.readDescriptor(desc);
		}
	}

	/**
	 * The write uses the characteristic's current write type. Completion comes through
	 * onCharacteristicWrite, which calls nclXNext.
	 */
	private static void nclSWrite(int nymiHandle, int entity, byte[] buf,
			boolean withResponse) {
		synchronized (_handleToNymi) {
			Nymi n = _handleToNymi.get(nymiHandle);
			BluetoothGattCharacteristic chr = n.chars.get(entity);
			chr.setValue(buf);
			n.gatt.writeCharacteristic(chr);
		}
	}

	private static void nclSNotify(int nymiHandle, int entity) {
		subscribe(nymiHandle, entity, true,
				BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	}

	private static void nclSIndicate(int nymiHandle, int entity) {
		subscribe(nymiHandle, entity, true,
				BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
	}

	private static void nclSUnsubscribe(int nymiHandle, int entity) {
		subscribe(nymiHandle, entity, false,
				BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	}

	/**
	 * The reading comes back in onReadRemoteRssi and is sent as an RSSI event.
	 */
	private static void nclSGetRssi(int nymiHandle) {
		synchronized (_handleToNymi) {
			_handleToNymi.get(nymiHandle).gatt.readRemoteRssi();
		}
	}

	private static native void nclCallback(byte[] buf);

	/* Inform the SDK of events and changes */

	// returns the handle for a Nymi, or a negative value for other devices
	private static native int advertisement(byte[] address, int rssi,
			byte[] scanData);

	private static native int foundEntity(int nymiHandle, byte[] service);

	private static native void connected(int nymiHandle);

	private static native void disconnected(int nymiHandle);

	/*
	 * 
	 * 
	 * HELPERS THAT MAP ANDROID BLUETOOTH OBJECTS TO AND FROM SDK HANDLES AND EVENTS
	 * 
	 * 
	 */

	private static void sendEvent(NclEvent event, int type) {
		// Byte 0 holds the event type, and the event is serialized with direction 1 starting at
		// index 1. The buffer size comes from Ncl.eventSize().
		byte[] buf = new byte[Ncl.eventSize()];
		buf[0] = (byte) type;
		event.serialize(1, buf, 1);
		nclCallback(buf);
	}

	/**
	 * Native state is updated before the success event is sent through nclCallback.
	 */
	private static void inited() {
		nclXInited();
		NclEventInit eventInit = new NclEventInit();
		eventInit.success = true;
		sendEvent(eventInit, NclEventType.NCL_EVENT_INIT.i());
	}

	/**
	 * A scan reports the same device many times. If the handle is already known with the same
	 * address, the method returns early and keeps the existing gatt and maps. A known handle with
	 * a different address gets a fresh entry.
	 */
	private static void addNymi(int nymiHandle, BluetoothDevice device) {
		synchronized (_handleToNymi) {
			Set<Integer> allHandles = _handleToNymi.keySet();
			for (int handle : allHandles) {
				if (handle == nymiHandle
						&& _handleToNymi.get(handle).device.getAddress()
								.equals(device.getAddress()))
					// this device is already known under this handle
					return;
			}
			Log.v("nclDebug",
					"in NclAndroid.java, addNymi, associating Nymi handle "
							+ Integer.toString(nymiHandle) + " with address "
							+ device.getAddress());
			Nymi n = new Nymi();
			n.device = device;
			n.gatt = null;
			n.chars = new HashMap<Integer, BluetoothGattCharacteristic>();
			n.descs = new HashMap<Integer, BluetoothGattDescriptor>();
			n.uuidHashToEntity = new HashMap<Integer, Integer>();
			n.descToEntity = new HashMap<BluetoothGattDescriptor, Integer>();
			_handleToNymi.put(nymiHandle, n);
			_addressToHandle.put(n.device.getAddress(), nymiHandle);
		}
	}

	private static void setNymiGatt(int nymiHandle, BluetoothGatt gatt) {
		Log.v("nclDebug",
				"in NclAndroid.java, setNymiGatt, associating Nymi handle "
						+ Integer.toString(nymiHandle) + " with gatt");
		synchronized (_handleToNymi) {
			Nymi n = _handleToNymi.get(nymiHandle);
			if (n == null) {
				Log.v("nclError",
						"in NclAndroid.java, setNymiGatt, bad Nymi handle "
								+ Integer.toString(nymiHandle));
			} else {
				n.gatt = gatt;
			}
		}
	}

	/**
	 * Reverse lookup by device address, returning -1 for an unknown address. It does not lock, so
	 * callers hold the _handleToNymi lock.
	 */
	private static int gattToHandle(BluetoothGatt gatt) {
		Integer i = _addressToHandle.get(gatt.getDevice().getAddress());
		if (i == null) {
			return -1;
		}
		return i.intValue();
	}

	/**
	 * The most significant 64 bits are written first. The client configuration UUID
	 * 00002902-0000-1000-8000-00805f9b34fb becomes 00 00 29 02 00 00 10 00 80 00 00 80 5f 9b 34
	 * fb.
	 */
	private static byte[] uuidBytes(UUID uuid) {
		byte[] buf = new byte[16];
		ByteBuffer bbuf = ByteBuffer.wrap(buf);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		bbuf.putLong(uuid.getMostSignificantBits());
		bbuf.putLong(uuid.getLeastSignificantBits());
		return buf;
	}

	/**
	 * This first turns local notification delivery on or off for the characteristic. It then
	 * writes config to that characteristic's client configuration descriptor (0x2902) so the
	 * device changes too. The write completes in onDescriptorWrite, which calls nclXNext.
	 */
	private static void subscribe(int nymiHandle, int entity,
			boolean notificationEnable, byte[] config) {
		synchronized (_handleToNymi) {
			Nymi n = _handleToNymi.get(nymiHandle);
			BluetoothGattCharacteristic chr = n.chars.get(entity);
			n.gatt.setCharacteristicNotification(chr,
					notificationEnable);
			BluetoothGattDescriptor desc = chr.getDescriptor(CHAR_CONFIG_UUID);
			desc.setValue(config);
			n.gatt.writeDescriptor(desc);
		}
	}

	/*
	 * 
	 * 
	 * ANDROID CALLBACKS
	 * 
	 * 
	 */

	private static final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		// STATE_ON finishes init only when nclXCheckIniting returns true. STATE_OFF reports
		// failure only when nclXCheckGood returns true. The two transitional states are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					Log.v("nclDebug", "BluetoothAdapter turned on");
					if (nclXCheckIniting()) {
						inited();
					}
					break;
				case BluetoothAdapter.STATE_OFF:
					Log.v("nclDebug", "BluetoothAdapter turned off");
					if (nclXCheckGood()) {
						Log.v("nclError", "failed to enable BLE");
						nclXFailed();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				default:
					Log.v("nclError",
							"in NclAndroid, onReceive, bad state");
				}
			}
		}
	};

	private static final BluetoothAdapter.LeScanCallback _leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// The address string's bytes, the RSSI and the raw scan record go to native code. A
			// non-negative result is the handle to register the device under.
			int handle = advertisement(device.getAddress().getBytes(), rssi,
					scanRecord);
			if (handle >= 0) {
				addNymi(handle, device);
			}
		}
	};

	private static final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			synchronized (_handleToNymi) {
				int i = gattToHandle(gatt);
				// The address of this gatt was never registered by addNymi.
				if (i == -1) {
					// unknown device: there is no Nymi entry to update
					gatt.close();
					Log.v("nclError",
							"in NclAndroid.java, onConnectionStateChange, no Nymi handle "
									+ Integer.toString(i));
				} else if (newState == BluetoothProfile.STATE_CONNECTED) {
					// A failed connect closes the gatt and clears it without telling native code.
					// A disconnect also closes and clears it, then calls disconnected. The Nymi
					// entry stays either way, so nclSConnect can be called again.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						connected(i);
					} else {
						gatt.close();
						Nymi n = _handleToNymi.get(i);
						n.gatt = null;
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					gatt.close();
					Nymi n = _handleToNymi.get(i);
					n.gatt = null;
					disconnected(i);
				} else {
					Log.v("nclError",
							"in NclAndroid.java, onConnectionStateChange, bad new state");
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.v("nclDebug",
					"in NclAndroid.java, onServicesDiscovered");
			synchronized (_handleToNymi) {
				int i = gattToHandle(gatt);
				for (BluetoothGattService s : gatt.getServices()) {
					int e = foundEntity(i, uuidBytes(s.getUuid()));
					if ((e & 0x800000) != 0) {
						nclXNext(i);
					}
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			synchronized (_handleToNymi) {
				int i = gattToHandle(gatt);
				Nymi n = _handleToNymi.get(i);
				// Throws NullPointerException when the descriptor was never mapped, because of
				// unboxing.
				int entity = n.descToEntity.get(descriptor);
				// The value is passed on with the entity index found through descToEntity.
				nclXReceive(i, entity, descriptor.getValue());
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			synchronized (_handleToNymi) {
				// The status is ignored. nclXNext is called whatever the outcome, so native code
				// can move to its next step.
				nclXNext(gattToHandle(gatt));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			synchronized (_handleToNymi) {
				int i = gattToHandle(gatt);
				Nymi n = _handleToNymi.get(i);
				// uuidHashToEntity is filled only by nclSFindCharacteristicsAndDescriptors, and
				// unboxing a missing hash throws NullPointerException.
				int entity = n.uuidHashToEntity.get(characteristic.getUuid()
						.hashCode());
				nclXReceive(i, entity, characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (_handleToNymi) {
				// Like onDescriptorWrite, the status is ignored and native code is advanced.
				nclXNext(gattToHandle(gatt));
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// The handle is resolved while holding the lock, but the event is sent after releasing
			// it. Readings from unknown devices are dropped.
			NclEventRssi e = new NclEventRssi();
			synchronized (_handleToNymi) {
				e.nymiHandle = gattToHandle(gatt);
			}
			if (e.nymiHandle == -1) {
				Log.v("nclError",
						"in NclAndroid.java, onReadRemoteRssi, no Nymi handle");
				return;
			}
			e.rssi = rssi;
			sendEvent(e, NclEventType.NCL_EVENT_RSSI.i());
		}
	};

	/*
	 * 
	 * STATICS
	 * 
	 */

	private static final UUID CHAR_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Both are set in init, and every nclS method depends on them.
	 */
	private static Context _context;
	private static BluetoothAdapter _adapter;

	/*
	 * Maps from Nymi handle to device state, and from device address to
	 * Nymi handle.
	 */

	private static HashMap<Integer, Nymi> _handleToNymi;
	/**
	 * Filled by addNymi and read only through gattToHandle to route callbacks to handles.
	 */
	private static HashMap<String, Integer> _addressToHandle;
	/**
	 * Set only when init has to wait for the adapter to turn on.
	 */
	private static boolean _registeredReceiver;
}
