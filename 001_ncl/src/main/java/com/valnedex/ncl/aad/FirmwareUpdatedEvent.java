package com.valnedex.ncl.aad;

/**
 * Class that represents finished updating firmware of the Nymi Band. 
 */
public class FirmwareUpdatedEvent extends AadEvent {

	@Override
	public AadEventType getEventType() {
		// Carries only the band handle; it marks the end of the progress events.
		return AadEventType.NCL_EVENT_UPDATED_FIRMWARE;
	}

}
