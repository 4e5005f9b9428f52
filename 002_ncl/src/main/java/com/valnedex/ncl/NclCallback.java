package com.valnedex.ncl;

/**
 * Event callback.
 */
public interface NclCallback {
	/**
	 * Event callback.
	 * 
	 * @param event NCL event
	 */
    public void call(NclEvent event, Object arg);
}
