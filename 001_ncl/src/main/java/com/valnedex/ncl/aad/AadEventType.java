package com.valnedex.ncl.aad;

/**
 * The dispatcher tests each callback's event-type set against these values' ordinals, so new event
 * classes must return one of them from getEventType.
 */
public enum AadEventType {

	    /** Default event type. For registering a cb for all events, regardless of type. */
	    NCL_EVENT_ANY_AAD,

	    /** Authentication event. */
	    NCL_EVENT_AUTHENTICATION,

		/** Server side bluetooth update progress for bytes sent. */
	    NCL_EVENT_UPDATE_FIRMWARE_PROGRESS,

		/** Server side bluetooth firmware complete. */
	    NCL_EVENT_UPDATED_FIRMWARE,

	    /** The list of currently provisioned NEAs.*/
	    NCL_EVENT_NEAS,

	    /** A NEA that was provisioned. */
	    NCL_EVENT_NEA,

	    /** A NEA that was revoked. */
	    NCL_EVENT_REVOCATION,
	    
	    /** Biometric template key AES cyphertext. */
	    NCL_EVENT_BIOTEMPLATE_KEY,

	    /** Status event. */
	    NCL_EVENT_STATUS,
}
