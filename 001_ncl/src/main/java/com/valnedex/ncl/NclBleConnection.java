/*
 * Manages one GATT link: it holds the BluetoothGatt, the device and a small integer key (0 to 49)
 * that names the link in every FromBle event. mBleCallback turns Android GATT callbacks into those
 * events, and drops any callback whose gatt is not the one currently held. Services,
 * characteristics and descriptors are not given real handles. Each gets a number built from its
 * 1-based positions (service*100 + characteristic*10 + descriptor). Teardown can start in two
 * places: the STATE_DISCONNECTED callback, or a timer that disconnect() schedules one second
 * ahead. Both run the same cleanup while locked on this object, and a non-null gatt check lets
 * only the first path do it.
 */
package com.valnedex.ncl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class NclBleConnection
{
	protected BluetoothGatt gatt = null;
	protected BluetoothDevice device = null;
	/**
	 * -1 means no key has been assigned; the key is set on the first successful connect and reset
	 * to -1 after teardown.
	 */
	protected int connection = -1;
	ToBle Parent;
	/**
	 * Self-reference used as the lock and as the object removed from the parent list, because
	 * inside the anonymous classes this means the inner instance.
	 */
	NclBleConnection Me;
	/**
	 * Timer started by disconnect(); the disconnected callback cancels it.
	 */
	ScheduledFuture<?> waitDisconnectTask;
	
	public NclBleConnection(ToBle parent) {
		Parent = parent;
		Me = this;
	}
	
	/**
	 * Draws random keys until none matches another entry in ToBle.instance.mConnections, scanning
	 * that list while locked on ToBle.instance. Math.random()*50 lies in [0, 50), so the cast
	 * gives 0 to 49. If ToBle.instance or its list is null, the first key drawn is kept.
	 */
	public void createConnectionKey() {
		boolean cont = false;
		do {
			cont = false;
			connection = (int)(Math.random() * 50); // connection is between 0-49
			if (ToBle.instance != null && ToBle.instance.mConnections != null) {
				synchronized (ToBle.instance) {
					for(NclBleConnection c : ToBle.instance.mConnections) {
						if (c != this && c.connection == connection) {
							cont = true;
							break;
						}
					}
				}
			}
		} while (cont);
	}

	public int getConnection() {
		return connection;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public void setConnection(int connection) {
		this.connection = connection;
	}
	
	/**
	 * Returns false only when no gatt is held; once a gatt exists it returns true, even if
	 * disconnect or scheduling threw and was logged.
	 */
	protected boolean disconnect() {
		if (getGatt() != null) {
			Log.d("Nymi NCL_TO_BLE", "Disconnect nymi: " + connection);
			try {
				getGatt().disconnect();
				// Backup teardown in case no STATE_DISCONNECTED callback arrives within 1000 ms.
				// If the callback did arrive first, it has already cleared the gatt, and this task
				// does nothing.
				waitDisconnectTask = 
						ToBle.executor.schedule(new Runnable() {
							@Override
							public void run() {
								synchronized (Me) {
									if (getGatt() != null) {
										try {
											getGatt().close();
											setGatt(null);
										} catch (Exception e) {
											Log.e("Nymi NCL_TO_BLE", "Failed to close disconnected nymi!", e);
										}
										
										// The disconnect event is reported with the old key before
										// that key is reset to -1.
										FromBle.and_evt_connection_disconnected(connection);			
										connection = -1;
										ToBle.instance.remove(Me);
										waitDisconnectTask = null;
									}
								}
							}
						}, 1000, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				Log.e("Nymi NCL_TO_BLE", "Failed to disconnect nymi!", e);
			}
		} else {
			Log.d("Nymi NCL_TO_BLE", "Disconnect on bogus nymi: "+ connection);
			return false;
		}
		return true;
	}

	public BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d("Nymi NCL_TO_BLE", "GATT onConnectionStateChange: "+gatt.getDevice().getAddress()+ " status: "+status+" state: "+newState);

			// A stale gatt, such as one replaced by a newer connection attempt, is ignored so its
			// events cannot change this object's state.
			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// The MAC string is split on ':' and each part parsed as hex; for example
					// "0A:1F" becomes [10, 31].
					String[] str = device.getAddress().split(":");
					int[] addr = new int[str.length];
					for (int i = 0; i < str.length; i++) {
						addr[i] = Integer.parseInt(str[i],16);
					}
					// A key is made only when none is set, so a connection that already has one
					// keeps it.
					if (connection == -1) {
						createConnectionKey();
						Log.d("Nymi NCL_TO_BLE", "GATT onConnectionStateChange: created connection key " + connection);
					}
					FromBle.and_evt_connection_status(addr, connection);
				} else {
					Log.d("Nymi NCL_TO_BLE", "GATT onConnectionStateChange: failed to connect ...");
					// A failed connect is torn down at once and reported with the current key,
					// which may still be -1.
					gatt.close();
					setGatt(null);
					Parent.remove(Me);
					FromBle.and_evt_connection_disconnected(connection);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d("Nymi NCL_TO_BLE", "GATT onConnectionStateChange: disconnect: "+connection);
				// Cancels the backup timer, so only this path runs the cleanup for this
				// disconnect.
				if (waitDisconnectTask != null) waitDisconnectTask.cancel(true); 
				synchronized (Me) {
					if (getGatt() != null) {
						try {
							getGatt().close();
							setGatt(null);
						} catch (Exception e) {
							Log.e("Nymi NCL_TO_BLE", "Failed to close disconnected nymi!", e);
						}
						FromBle.and_evt_connection_disconnected(connection);			
						connection = -1;
						Parent.remove(Me);
					}
				}
			}
		}


		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Log.d("Nymi NCL_TO_BLE", "GATT onServicesDiscovered: "+gatt.getDevice().getAddress()+" status: "+status);

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

			if (status == BluetoothGatt.GATT_SUCCESS)
			{  
				List<BluetoothGattService> services = gatt.getServices();

				// Each service is reported with handle index*100, counting from 1; for example the
				// second service is 200.
				int i = 1;
				for (BluetoothGattService s : services){
					FromBle.and_evt_attclient_group_found(s.getUuid().toString(), connection, i*100);
					i++;
				}        


				// Sent once after every service is reported, to mark the discovery procedure as
				// done.
				FromBle.and_evt_attclient_procedure_completed(connection);
			}
		}


		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{  
			Log.d("Nymi NCL_TO_BLE", "GATT onDescriptorRead: "+gatt.getDevice().getAddress()+" status: "+status);
			super.onDescriptorRead(gatt, descriptor, status);

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// The read is reported under the position-based handle that getAttHandle derives
				// from the UUID, and is then marked complete.
				int attHandle = getAttHandle(gatt, descriptor.getUuid().toString());            
				byte[] rawValue = descriptor.getValue();            

				FromBle.and_evt_attclient_attribute_value(connection, attHandle, rawValue);   
				FromBle.and_evt_attclient_procedure_completed(connection);
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{  
			Log.d("Nymi NCL_TO_BLE", "GATT onReliableWriteCompleted: "+gatt.getDevice().getAddress()+" status: "+status);
			super.onReliableWriteCompleted(gatt, status);

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{  
			Log.d("Nymi NCL_TO_BLE", "GATT onCharacteristicRead: "+gatt.getDevice().getAddress()+" status: "+status);

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}
			
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				int attHandle = getAttHandle(gatt, characteristic.getUuid().toString());            
				byte[] rawValue = characteristic.getValue();
				FromBle.and_evt_attclient_attribute_value(connection, attHandle, rawValue);   
				FromBle.and_evt_attclient_procedure_completed(connection);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
		{  
			Log.d("Nymi NCL_TO_BLE", "GATT onCharacteristicChanged: "+gatt.getDevice().getAddress() + " data: "+
					ToBle.bytesToHexString(characteristic.getValue()));

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

			// Stays 0 if the UUID is not found. The loop does not stop at a match, so if several
			// services hold the UUID the last one wins. For example, the third characteristic of
			// the second service gives 200 + 30 = 230.
			int atthandle = 0;

			List<BluetoothGattService> services = gatt.getServices();
			int i = 1;
			for (BluetoothGattService s : services)
			{	    
				List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();

				int a = 1;

				for (BluetoothGattCharacteristic c : characteristics)
				{
					if (c.getUuid().toString().equals(characteristic.getUuid().toString()))
					{
						atthandle = i * 100 +  a * 10;
					}
					a++;            
				}
				i++;      
			}

			final int attHandle = atthandle;            
			final byte[] rawValue = characteristic.getValue();            

			// Delivery runs on the executor's single thread, in arrival order, so the native handler
			// does not block the GATT callback thread; the value is captured beforehand.
			ToBle.executor.execute(new Runnable() {
				public void run() {
					FromBle.and_evt_attclient_attribute_value(connection, attHandle, rawValue);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{  
			Log.d("Nymi NCL_TO_BLE", "GATT onCharacteristicWrite: "+gatt.getDevice().getAddress()+" status: "+status + " data: "+
					ToBle.bytesToHexString(characteristic.getValue()));

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

			// Completion is reported whatever the write status was.
			FromBle.and_evt_attclient_procedure_completed(connection);

		}

		@Override
		public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			Log.d("Nymi NCL_TO_BLE", "GATT onDescriptorWrite: "+gatt.getDevice().getAddress()+" status: "+status + " data: "+
					ToBle.bytesToHexString(descriptor.getValue()));

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

			try {
				descriptor.getValue();
				// Passes the raw GATT status through, so a failed write is reported as its status
				// code.
				FromBle.and_rsp_attclient_write_command(connection, status);
			} catch (Exception e) {
				Log.e("Nymi NCL_TO_BLE", "onDescriptorWrite failed!", e);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
			Log.d("Nymi NCL_TO_BLE", "GATT onReadRemoteRssi: "+gatt.getDevice().getAddress()+" status: "+status + " rssi: "+rssi);

			if (!gatt.equals(Me.gatt)) {
				// meanwhile this callback has changed so do nothing
				Log.d("Nymi NCL_TO_BLE", "GATT: not my GATT, ignore it!");
				return;
			}

			// Failed RSSI reads are logged only; nothing is sent to FromBle.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				FromBle.and_rsp_connection_get_rssi(connection, rssi);       
			}
		}
	};


	/**
	 * Walks services (i), characteristics (a) and descriptors (b), all counted from 1. A
	 * characteristic match gives i*100 + a*10, and a descriptor match adds b; for example, service
	 * 1, characteristic 2, descriptor 3 gives 123. A characteristic is checked before its
	 * descriptors, and the first match returns. 0 means not found.
	 */
	protected int getAttHandle (BluetoothGatt BleGatt, String uuid)
	{
		List<BluetoothGattService> services = BleGatt.getServices();
		int i = 1;
		for (BluetoothGattService s : services)
		{
			List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();

			int a = 1, b;

			for (BluetoothGattCharacteristic c : characteristics)
			{ 
				b = 1;
				List<BluetoothGattDescriptor> descriptors = c.getDescriptors();

				if (c.getUuid().toString().equals(uuid))
				{
					return i * 100 +  a * 10;
				}
				for (BluetoothGattDescriptor d : descriptors)
				{ 
					if (d.getUuid().toString().equals(uuid))
					{
						return i * 100 +  a * 10 + b;
					}
					b++;
				}
				a++;
			}
			i++;      
		}
		return 0;      
	}


}
