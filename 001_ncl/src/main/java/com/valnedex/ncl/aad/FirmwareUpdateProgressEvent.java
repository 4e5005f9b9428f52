/*
 * Holds one firmware-upload progress report, the bytes sent so far and whether Bluetooth is
 * sending, which the dispatcher fills in before passing it to matching callbacks.
 */
package com.valnedex.ncl.aad;

/**
 * Class that represents a firmware update progress. 
 */
public class FirmwareUpdateProgressEvent extends AadEvent {

	int bytesSent;
	/**
	 * True when the dispatcher received a non-zero sending flag.
	 */
	boolean sendingBle;
	
	@Override
	public AadEventType getEventType() {
		return AadEventType.NCL_EVENT_UPDATE_FIRMWARE_PROGRESS;
	}

	public int getBytesSent() {
		return bytesSent;
	}

	public void setBytesSent(int bytesSent) {
		this.bytesSent = bytesSent;
	}

	public boolean isSendingBle() {
		return sendingBle;
	}

	public void setSendingBle(boolean sendingBle) {
		this.sendingBle = sendingBle;
	}
	
}
