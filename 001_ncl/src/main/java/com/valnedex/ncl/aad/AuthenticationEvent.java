package com.valnedex.ncl.aad;

/**
 * The class that represents an authentication event.
 * An authentication having taken place has the potential to change the state of the associated Nymi-enabled application. 
 */
public class AuthenticationEvent extends AadEvent {

	@Override
	public AadEventType getEventType() {
		// Carries no data beyond the band handle.
		return AadEventType.NCL_EVENT_AUTHENTICATION;
	}

}
