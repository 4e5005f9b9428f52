package com.valnedex.ncl;

/**
 * Status event fields are plain public ints plus a char battery value; nothing here checks or
 * limits their ranges.
 */
public class NclEventStatus {
    /** Handle of the Nymi that sent a status update */
	public int nymiHandle;
	
	public int ecg;
	public int accel;
	public int gyro;
	public int gesture;
	public char battery;

}
