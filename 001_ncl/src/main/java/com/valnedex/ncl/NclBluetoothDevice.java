package com.valnedex.ncl;

import android.bluetooth.BluetoothDevice;

// Wrapper around a BluetoothDevice together with its connection handle.
class NclBluetoothDevice {
	/**
	 * Null until setDevice is called; the connection handle stays -1 because nothing here assigns
	 * it.
	 */
	BluetoothDevice mBluetoothDevice = null;
	int connection = -1;

	protected void setDevice(BluetoothDevice remoteDevice) {
		mBluetoothDevice = remoteDevice;
	}

	protected int getConnection() {
		return connection;
	}

	protected BluetoothDevice getDevice() {
		return mBluetoothDevice;
	}
}
