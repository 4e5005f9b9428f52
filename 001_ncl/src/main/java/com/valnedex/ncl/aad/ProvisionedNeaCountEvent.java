package com.valnedex.ncl.aad;

/**
 * Class that represents the number of neas provisioned on the Nymi Band. 
 */
public class ProvisionedNeaCountEvent extends AadEvent {

	int count;
	
	@Override
	public AadEventType getEventType() {
		// Uses the plural NEAS type, distinct from the single-NEA NCL_EVENT_NEA.
		return AadEventType.NCL_EVENT_NEAS;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
