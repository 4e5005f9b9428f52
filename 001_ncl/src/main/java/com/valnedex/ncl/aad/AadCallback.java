package com.valnedex.ncl.aad;

import java.util.Set;

/**
 * The base interface for NCL-AAD API callback objects.
 */
public interface AadCallback {
	/**
	 * Handle an AAD event.
	 * 
	 * @param event The event data.
	 * @return Result of handling the event.
	 */
	public boolean handleEvent(AadEvent event);
	/**
	 * Get the ID of the Nymi Band which the callback is interested in.
	 * 
	 * @return Nymi Band ID
	 */
	public int getNymiHandle();
	/**
	 * Get all the events which the callback is interested in.
	 * 
	 * @return Set of event types.
	 */
	public Set<Integer> getEventTypes(); 
}
