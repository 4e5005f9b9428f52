package com.valnedex.ncl.aad;

/**
 * The abstract class which is the base for all events.
 */
public abstract class AadEvent {
	/**
	 * Handle of Nymi Band.
	 */
	int nymiHandle;
	
	/**
	 * Get the ID of the Nymi Band that this event originates from.
	 * 
	 * @return the Nymi Band ID.
	 */
	public int getNymiHandle() {
		// Defaults to 0 until setNymiHandle is called, since the field is an uninitialized int.
		return nymiHandle;
	}
	/**
	 * Set the ID of the Nymi Band which the event originates from. 
	 * 
	 * @param handle ID of the Nymi Band from whence the event came.
	 */
	public void setNymiHandle(int handle) {
		// Callbacks filter on this value, so it must be set before the event is dispatched.
		this.nymiHandle = handle;
	}
	/**
	 * Get more specific event type.
	 * 
	 * @return the type of the event.
	 */
	public abstract AadEventType getEventType();
}
