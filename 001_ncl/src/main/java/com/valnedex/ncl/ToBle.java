/*
 * Connects callers that pass integer connection numbers, six-part addresses and attribute handles
 * to the Android Bluetooth LE API, and sends scan results and attribute listings back through
 * static FromBle methods. init must run first, because it builds the single ToBle instance that
 * the static entry points forward to, and most of them use it without a null check. A typical
 * order is init, StartScanning, ConnectToNymi, GetServices, GetCharacteristics, then Read, Write
 * or SubcribeToNotification using handles from that listing. Handles are derived from the
 * positions of services, characteristics and descriptors in the gatt's service list. Live
 * connections are kept in mConnections, which is guarded by the instance's monitor.
 */
package com.valnedex.ncl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ToBle {
	
	static final String LOG_TAG = "Nymi NCL_TO_BLE";
	
    /**
     * Status codes returned by getBleStatus and therefore by enableBle and disableBle;
     * BLE_STATUS_NO_BLE means there is no instance or no adapter.
     */
    public static final int BLE_STATUS_OK = 0;
    public static final int BLE_STATUS_DISABLED = 1;
    public static final int BLE_STATUS_DISABLED_AIRPLANE_MODE = 2;
    public static final int BLE_STATUS_NO_BLE = -1;
    
    /**
     * Set only by init, together with context; the airplane-mode check reads that stored context.
     */
    static ToBle instance;
    static Context context;
    
    protected static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    
    /**
     * Returns false when the hardware check fails; otherwise returns whether the manager and
     * adapter could be obtained. The instance is replaced even when the check fails.
     */
    public static boolean init(Context cont)
    {
    	context = cont;
        instance =  new ToBle(cont);
        if( !instance.checkBleHardwareAvailable() )
        	return false;
        return instance.initialize();
    }
    
    protected static boolean checkBle(){
    	if(instance != null)
    		return instance.checkBleHardwareAvailable();
    	else
    	{
    		return false;
    	}	
    }
    
    /**
     * A missing setting defaults to 0 and so counts as airplane mode off.
     */
    protected static boolean isAirplaneModeOn() {
        return Settings.Global.getInt(context.getContentResolver(), 
                                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }
    
    /**
     * Airplane mode is checked before the adapter state, so it yields 2 even while the adapter
     * still reports enabled.
     */
    protected static int getBleStatus() {
    	if(instance != null && instance.BleAdapter != null)
        {
            if(isAirplaneModeOn())
                return BLE_STATUS_DISABLED_AIRPLANE_MODE;
            if(instance.BleAdapter.isEnabled())
                return BLE_STATUS_OK;
            else
            	return BLE_STATUS_DISABLED;
        }
        return BLE_STATUS_NO_BLE;
    }
    
    /**
     * Enabling is skipped in airplane mode. enableBLE can block for about 3.6 s, so the status
     * returned reflects the adapter after that wait.
     */
    protected static int enableBle(){
    	if(!isAirplaneModeOn() && instance != null){
            instance.enableBLE();
    	}
    	return getBleStatus();
    }
    
    protected static int disableBle(){
        if(instance != null)
            instance.disableBLE();
        return getBleStatus();
    }
    
    /**
     * The static scanning flag is set under the instance lock before the scan starts. The retry
     * path in startScanning reads this flag so that a StopScanning arriving during its 600 ms wait
     * cancels the retry.
     */
    protected static void StartScanning()
    {
    	if(instance != null)
    	{
    		synchronized (instance) {
    			Log.d(LOG_TAG,"start scan static: ");
    			scanning = true;
    			instance.startScanning();
			}
    	}
    }

    protected static void log(String tag, String message)
    {
    	Log.d(tag, message);
    }
    
    /**
     * Clearing scanning before stopping keeps a pending retry in startScanning from restarting the
     * scan after this stop.
     */
    protected static void StopScanning()
    {
    	if(instance != null)
    	{
    		synchronized (instance) {
    			Log.d(LOG_TAG,"stop scan static: ");
    			scanning = false;
    			instance.stopScanning();
			}
    	}
    }
    
    /**
     * Formats the first six entries as two-digit hex joined by colons and upper-cased. For example
     * {0,26,125,218,113,10} becomes "00:1A:7D:DA:71:0A". That upper-case form is what
     * FindConnection(String) later compares against.
     */
    protected static void ConnectToNymi( int[] addr)
    {
    	if(instance != null)
    	{
    		String deviceAddress = "";
	    	String s = "";
	    	for (int i = 0; i < 6; i++) {
			    s = Integer.toHexString(addr[i]);
			    if (s.length() == 1)
			        s = "0" + s;
			    deviceAddress += s;
			    if (i != 5)
			        deviceAddress += ":";
			}
	    	Log.d(LOG_TAG,"Connect to: " + deviceAddress );
	    	instance.connect(deviceAddress.toUpperCase());
    	}
    }
    
    /**
     * Returns true when there is no instance; otherwise returns the connection's own disconnect
     * result, or false if the number is unknown.
     */
    protected static boolean DisconnectFromNymi(int connection)
    {
    	if(instance != null)
    	{
    		return instance.disconnect(connection);
    	}
    	return true;
    }
    
    protected static void GetServices(int connection)
    {
    	if(instance != null)
    	{
    		instance.discoverServices(connection);
    	}
    }
    
    /**
     * Only starts discovery. Completion is reported later through the callback that was registered
     * with connectGatt in connect.
     */
    protected void discoverServices(int connection)
    {
    	NclBleConnection bleConnection = FindConnection(connection);
        BluetoothGatt BleGatt = bleConnection.getGatt();
        BleGatt.discoverServices();
    }
    
    protected static void GetCharacteristics(int connection)
    {
    	instance.getCharacteristics(connection);
    }

    /**
     * Each char is cut to its low 8 bits, so char 0x1FF is sent as byte 0xFF.
     * SubcribeToNotification instead encodes its chars as UTF-8.
     */
    protected static void Write(int connection, int writeTo, char[] data)
    {
    	byte[] bytes = new byte[data.length];
 	    int i = 0;
 	    for (char c : data)
 	    {
 	        bytes[i] = (byte)c;
 	        ++i;
 	    }
    	instance.WriteTo(connection,writeTo, bytes);
    }
    
    /**
     * UTF-8 encoding turns chars above 0x7F into several bytes, for example 0x80 into C2 80. The
     * mode values 1 and 2 tested on data[0] stay single bytes.
     */
    protected static void SubcribeToNotification(int connection, int writeTo, char[] data)
    {
    	instance.SubcribeToNotification(connection,writeTo, new String(data).getBytes(Charset.forName("UTF-8")));
    }
    
    protected static void GetRssi(int connection)
    {
    	instance.getRssi(connection);
    }
    
    protected static void Read(int connection, int readFrom)
    {
    	instance.readFrom(connection, readFrom);
    }
    
    //------------------------------------
    // fields    
    
    public Context mContext = null;
    
    /**
     * Both are filled in by initialize and then reused. The adapter is required by scanning,
     * enabling, disabling and connect.
     */
    protected BluetoothManager BleManager = null;
    protected BluetoothAdapter BleAdapter = null;

    //simple constructor
    protected ToBle(Context cont) {
        mContext = cont;
    }
    
    /**
     * Returns false when there is no BluetoothManager. When the BLE feature is present, a missing
     * adapter also gives false; otherwise the feature flag itself is returned.
     */
    protected boolean checkBleHardwareAvailable() {
    	  BluetoothManager manager = (BluetoothManager) (mContext.getSystemService(Context.BLUETOOTH_SERVICE));
    	  if (manager == null) {
    	    return false;
    	  }
    	  boolean b =  mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
          if(b)
          {
              BluetoothAdapter adapter = manager.getAdapter();
              if(adapter == null)
                  return false;
          }
    	  return b;
    }
    
    protected boolean initialize() {
    	if (BleManager == null) {
	      	BleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
	        if (BleManager == null) {
	        	Log.e("NCL", "Cannot get BluetoothManager!");
	        	return false;
	        }
    	}
    	
    	if (BleAdapter == null){
    		BleAdapter = BleManager.getAdapter();
    	}
        if (BleAdapter == null) {
        	Log.e("NCL", "Cannot get BluetoothAdapter!");
            return false;
        }
        return true;
    }
    
    /**
     * Static and shared with the static StartScanning and StopScanning, which set it under the
     * instance lock.
     */
    static boolean scanning = false;
    protected synchronized void startScanning(){
    	startScanning(true);
    }

    /**
     * An exception from startLeScan is logged and treated the same as a false result. With
     * retryOnFailure false, a failure is only logged. wait releases this object's monitor, so
     * stopScanning and the static StopScanning can run during the 600 ms pause.
     */
    protected synchronized void startScanning(boolean retryOnFailure){
    	boolean b = false;
    	try{
    		b = BleAdapter.startLeScan(mDeviceFoundCallback);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "start scan encountered exception: " + e);
    		b = false;
    	}
    	Log.d(LOG_TAG,"start scan: " + b);
    	// On a failed start, the scan is stopped first, then retried once after about 600 ms unless
    	// a stop came while waiting. The retry result is logged but not returned.
    	if(! b && retryOnFailure){
    		BleAdapter.stopLeScan(mDeviceFoundCallback);
    		synchronized (this) {
    			try {
    				this.wait(600);
    			} catch (InterruptedException e) {
				}
			}
    		if(!scanning)
    			return;
    		try{
	    		b = BleAdapter.startLeScan(mDeviceFoundCallback);
	    		Log.d(LOG_TAG,"re-start scan: " + b);
	    	} catch (Exception e) {
    		Log.e(LOG_TAG, "start scan encountered exception: " + e);
    		b = false;
    	}
    	}
    }
    /**
     * Synchronized, so it waits for any startScanning call that holds the lock outside its wait.
     */
    protected synchronized void stopScanning(){
    	BleAdapter.stopLeScan(mDeviceFoundCallback);
    	Log.d(LOG_TAG,"stop scan done: ");
    }
    /**
     * Polls every 200 ms until the adapter reports disabled or 3000 ms of waits have been counted,
     * which is at most 15 polls. An interrupted wait adds no time, so interruptions lengthen the
     * loop.
     */
    protected void disableBLE(){
    	if(BleAdapter.isEnabled())
        {
    		BleAdapter.disable();
    		synchronized (this) {
    			long time = 0;
    			do
    			{
    				try {
    					this.wait(200);
    					time+=200;
    				} catch (InterruptedException e) {
					}
    			}while(BleAdapter.isEnabled() && time < 3000);
			}
        }
    }
    
    /**
     * Same polling as disableBLE until the adapter reports enabled. It then always pauses another
     * 600 ms before returning, giving a worst case of about 3.6 s.
     */
    protected void enableBLE(){
    	if(!BleAdapter.isEnabled())
	    {
    		BleAdapter.enable();
    		synchronized (this) {
    			long time = 0;
    			do
    			{
    				try {
    					this.wait(200);
    					time+=200;
    				} catch (InterruptedException e) {
					}
    			}while(!BleAdapter.isEnabled() && time < 3000);
			}
    		synchronized (this) {
    			try {
    				this.wait(600);
    			} catch (InterruptedException e) {
				}
			}
    	}
    }
    
    /**
     * Converts the colon-separated address into six ints and the scan record into ints, then hands
     * both with the rssi to FromBle.and_scan_response, whose boolean result is only logged.
     */
    public BluetoothAdapter.LeScanCallback mDeviceFoundCallback = new BluetoothAdapter.LeScanCallback(){
    	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    		Log.d(LOG_TAG," LeScanCallback, find device: " + device.getAddress() 
                    + " rssi: " + rssi
                    + " record: " + bytesToHexString(scanRecord));
    		
    		String [] parts = device.getAddress().split(":");
    		int[] addr = new int[parts.length];
    		for(int i =0 ;  i< parts.length; i++)
    		{
    		    addr[i] = Integer.parseInt(parts[i], 16);
    		}
    		int[] data = new int [scanRecord.length];
    		for(int i =0 ; i< data.length; i++)
    		{
    			// Bytes are sign-extended, so a record byte 0xC8 arrives as -56, not 200.
    			data[i] = scanRecord[i];
    		}
    		boolean b = FromBle.and_scan_response(addr, rssi, data);
    		Log.d(LOG_TAG, "ScanResponse: "+ b);
		}
    };
    
	/**
	 * Only the adapter, the address and the remote device are checked before returning true. The
	 * gatt connection itself is made later on the main thread, so true means the request was
	 * queued, not that the device connected.
	 */
	protected boolean connect(final String deviceAddress) {
		if (BleAdapter == null || deviceAddress == null) {
			Log.e(LOG_TAG, "Connect nymi, no address!");
			return false;
		}
		final BluetoothDevice BleDevice = BleAdapter.getRemoteDevice(deviceAddress);
		if (BleDevice == null) {
			Log.e(LOG_TAG, "Connect nymi, wrong address: " + deviceAddress);
			return false;
		}

		Handler mainHandler = new Handler(mContext.getMainLooper());

		// connect on the main thread
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGatt BleGatt = null;
				// Taken on the same monitor as the synchronized FindConnection and remove methods,
				// so the lookup and the add happen as one step.
				synchronized (ToBle.this){
					NclBleConnection bleConnection = FindConnection(deviceAddress);
					// A known device reuses its gatt via connect() instead of opening a second
					// gatt. A new connection is opened with autoConnect false and added to the
					// list only when connectGatt returned a gatt.
					if (bleConnection != null && bleConnection.getGatt() != null) {
						BleGatt = bleConnection.getGatt();
						BleGatt.connect(); // re-connect
					} else {
						bleConnection = new NclBleConnection(ToBle.this);
						bleConnection.setDevice(BleDevice);
					
						BleGatt = BleDevice.connectGatt(mContext, false, bleConnection.mBleCallback);
						if (BleGatt == null) {
							Log.e(LOG_TAG, "Connect nymi, BluetoothGatt is null!");
						} else {
							bleConnection.setGatt(BleGatt);
							mConnections.add(bleConnection);
						}
					}
				}
			}
		});
		return true;
	}
    
    //disconnect from nymi
    protected boolean disconnect(int connection)
    {
    	// Returns false and logs when no connection has this number.
    	synchronized (this)
    	{
    		NclBleConnection bleConnection = FindConnection(connection);
    		if (bleConnection != null) {
    			return bleConnection.disconnect();
    		}
    	}
    	Log.d(LOG_TAG,"Disconnect on disconnected nymi ...");
    	return false;
    }

    /**
     * Entries are added by connect and removed by remove; every lookup scans this list in order.
     */
    ArrayList<NclBleConnection> mConnections = new ArrayList<NclBleConnection>();    
    
    /**
     * Returns the first entry with this number, or null. Callers such as discoverServices, WriteTo
     * and readFrom use the result without a null check.
     */
    protected synchronized NclBleConnection FindConnection(int connection)
    {
        for(NclBleConnection bleConnection : mConnections)
        {
            if(bleConnection.getConnection() == connection)
                return bleConnection;
        }
        return null;
    }
    
    /**
     * Matches by equals against each entry's gatt. Entries are only added with a non-null gatt.
     */
    protected synchronized NclBleConnection FindConnection(BluetoothGatt gatt)
    {
    	for(NclBleConnection bleConnection : mConnections)
        {
    		if(bleConnection.getGatt().equals(gatt))
    			return bleConnection;
        }
        return null;
    }
    
    /**
     * Exact string comparison, so the address must match the upper-case form built by
     * ConnectToNymi.
     */
    protected synchronized NclBleConnection FindConnection(String deviceAddress)
    {
    	for(NclBleConnection bleConnection : mConnections)
        {
    		if(bleConnection.getDevice().getAddress().equals(deviceAddress))
    			return bleConnection;
        }
        return null;
    }
    
    protected synchronized void remove(NclBleConnection connection)
    {
    	mConnections.remove(connection);
    }
    
    // handles are service * 100 + characteristic * 10 + descriptor, all 1-based
    protected int getAttHandle(BluetoothGatt BleGatt, String uuid){
    	
    	// Positions start at 1. For example, the first descriptor of the third characteristic in
    	// the second service gives 2*100 + 3*10 + 1 = 231, and that characteristic itself gives
    	// 230. Returns 0 when no characteristic or descriptor UUID string matches.
    	List<BluetoothGattService> services = BleGatt.getServices();
        int i = 1;
        int a ;
        for (BluetoothGattService s : services) {
            List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
            a = 1;
            for (BluetoothGattCharacteristic c : characteristics) {
                int b = 1;
                List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
                if (c.getUuid().toString().equals(uuid)) {
                    return i * 100 + a * 10;
                }
                for (BluetoothGattDescriptor d : descriptors) {
                    if (d.getUuid().toString().equals(uuid)) {
                        return i * 100 + a * 10 + b;
                    }
        			++b;
                }
        		++a;
            }
    		++i;
        }
        return 0;
    }
    
    /**
     * Walks the same numbering as getAttHandle. A characteristic match writes its value and the
     * walk continues; a descriptor match writes and returns. If no handle matches, nothing is
     * written.
     */
    protected void WriteTo(int connection, int writeTo, byte[] data)
    {
    	NclBleConnection bleConnection = FindConnection(connection);
    	BluetoothGatt BleGatt = bleConnection.getGatt();
    	List<BluetoothGattService> services = BleGatt.getServices();
        int i = 1;
        int a, b;
        for (BluetoothGattService s : services) {
            List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
            a = 1;
            for(BluetoothGattCharacteristic c : characteristics){
                List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
                if(writeTo == (i * 100 + a * 10)){
                	c.setValue(data);
                	BleGatt.writeCharacteristic(c);
                }
                b = 1;
                for (BluetoothGattDescriptor d : descriptors) {
                	if(writeTo == (i * 100 + a * 10 + b)){
                    	d.setValue(data);
                    	BleGatt.writeDescriptor(d);
                    	return;
                	}
        			++b;
                }
        		++a;
            }
    		++i;
        }
    }
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which the remote
     * device reads to learn whether to send notifications or indications.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * If the handle names a characteristic, its 0x2902 descriptor is written. If it names a
     * descriptor, that descriptor is written. A first byte of 1 selects notifications and 2
     * selects indications. Any other value leaves the descriptor's previous value, which is then
     * written unchanged.
     */
    protected void SubcribeToNotification(int connection, int writeTo, byte[] data)
    {
    	NclBleConnection bleConnection = FindConnection(connection);
    	BluetoothGatt BleGatt = bleConnection.getGatt();
    	List<BluetoothGattService> services = BleGatt.getServices();
        int i = 1;
        int a, b;
        for (BluetoothGattService s : services) {
            List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
            a = 1;
            for(BluetoothGattCharacteristic c : characteristics){
                List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
                if(writeTo == (i * 100 + a * 10)){
                	c.setValue(data);
                	 BleGatt.setCharacteristicNotification(c, true);
                	 BluetoothGattDescriptor descriptor = 
                	                c.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                	 if(data[0] == 0x1){
                 		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                 	}else if(data[0] == 0x2){
                 		descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                 	}
                 	BleGatt.writeDescriptor(descriptor);
                 	return;
                }
                b = 1;
                for (BluetoothGattDescriptor d : descriptors) {
                	if(writeTo == (i * 100 + a * 10 + b)){
                		c.getProperties();
                		c.setValue(data);
                		BleGatt.setCharacteristicNotification(c, true);
                	 	if(data[0] == 0x1){
                     		d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                     	}else if(data[0] == 0x2){
                     		d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                     	}
                     	BleGatt.writeDescriptor(d);
                     	return;
                	}
        			++b;
                }
        		++a;
            }
    		++i;
        }
    }
    
    /**
     * Reports every descriptor of a characteristic before the characteristic itself. For example,
     * handles 111 and 112 come before 110. One completion event for the connection follows the
     * whole walk.
     */
    protected void getCharacteristics(int connection) {
    	NclBleConnection bleConnection = FindConnection(connection);
    	BluetoothGatt BleGatt = bleConnection.getGatt();
    	List<BluetoothGattService> services = BleGatt.getServices();
        int i = 1;
        int a, b;
        for (BluetoothGattService s : services) {
            List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
            a = 1;
            for(BluetoothGattCharacteristic c : characteristics){
                List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
                b = 1;
                for (BluetoothGattDescriptor d : descriptors) {
                    FromBle.and_evt_attclient_find_information_found(d.getUuid().toString(), connection, i * 100 + a * 10 + b);
        			++b;
                }
                FromBle.and_evt_attclient_find_information_found(c.getUuid().toString(), connection, i * 100 + a * 10);
        		++a;
            }
    		++i;
        }
        FromBle.and_evt_attclient_procedure_completed(bleConnection.getConnection());
    }
    
    /**
     * Only requests the reading; the value comes back through the gatt callback.
     */
    protected void getRssi(int connection) {
    	NclBleConnection bleConnection = FindConnection(connection);
    	BluetoothGatt BleGatt = bleConnection.getGatt();
    	BleGatt.readRemoteRssi();
    }
    
    /**
     * A handle that resolves to a characteristic, meaning it ends in 0, is read as a
     * characteristic. Any other handle is looked up among the descriptors.
     */
    protected void readFrom(int connection, int readFrom) {
    	NclBleConnection bleConnection = FindConnection(connection);
    	BluetoothGatt BleGatt = bleConnection.getGatt();
    	BluetoothGattCharacteristic c = getCharacteristic(BleGatt, readFrom);
    	if(c == null){
    		BluetoothGattDescriptor d = getDescriptor(BleGatt, readFrom);
    		BleGatt.readDescriptor(d);
    	}else {
    		BleGatt.readCharacteristic(c);
    	}
    }
    
    /**
     * Matches only descriptor handles, so a value ending in 0 never matches here. Returns null if
     * nothing matches.
     */
    protected BluetoothGattDescriptor getDescriptor(BluetoothGatt BleGatt, int readFrom)
    {
    	List<BluetoothGattService> services = BleGatt.getServices();
        int i = 1;
        int a, b;
        for (BluetoothGattService s : services) {
            List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
            a = 1;
            for(BluetoothGattCharacteristic c : characteristics){
                b = 1;
                List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
                for (BluetoothGattDescriptor d : descriptors) {
                	if(readFrom == (i * 100 + a * 10 + b)){
                    	return d;
                	}
        			++b;
                }
        		++a;
            }
    		++i;
        }
		return null;
    }
    /**
     * Matches only characteristic handles of the form service*100 + characteristic*10; returns
     * null otherwise.
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt BleGatt, int readFrom)
    {
    	
    	List<BluetoothGattService> services = BleGatt.getServices();
        int i = 1;
        int a;
        for (BluetoothGattService s : services) {
            List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
            a = 1;
            for(BluetoothGattCharacteristic c : characteristics){
                if(readFrom == (i * 100 + a * 10)){
                    return c;
                }
        		++a;
            }
    		++i;
        }
		return null;
    }
	
	/**
	 * Integer.toHexString sign-extends negative bytes, giving for example "ffffffc8", so only the
	 * last two digits are kept. Values below 0x10 are not padded: {0x02, 0xC8} becomes "2:c8". A
	 * null or empty array gives "".
	 */
	static String bytesToHexString(byte[] bytes) {
		if(bytes == null || bytes.length == 0)
			return "";
		
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			if (builder.length() > 0)
				builder.append(':');

			String s = Integer.toHexString(b);
			builder.append(s.length() <= 2 ? s : s.substring(s.length() - 2));
		}
		return builder.toString();
	}
}
