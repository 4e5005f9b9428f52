package com.valnedex.ncl;

/**
 * Disconnection reasons.
 */
public enum NclDisconnectionReason
{

	/**
	 * Disconnected locally.
	 */
	NCL_DISCONNECTION_LOCAL(0),


	/**
	 * Link down extraordinary long - no response from NymiBand.
	 */
	NCL_DISCONNECTION_TIMEOUT(1),


	/**
	 * BLE disconnection failed.
	 */
	NCL_DISCONNECTION_FAILURE(2),


	/**
	 * Disconnected remotely.
	 */
	NCL_DISCONNECTION_REMOTE(3),


	/**
	 * Establishing connection timed out.
	 *
	 * Connection is established as soon as connection parameters are negotiated.
	 */
	NCL_DISCONNECTION_CONNECTION_TIMEOUT(4),


	/**
	 * NymiBand did not respond to link layer message (connection event callback).
	 */
	NCL_DISCONNECTION_LL_RESPONSE_TIMEOUT(5),


	/**
	 * Reason not known.
	 */
	NCL_DISCONNECTION_OTHER(6)
	;

/**
 * The wire value of each reason, written as one byte by event serializers; it equals the ordinal,
 * since decoding indexes values() by the raw byte.
 */
private int _i;
public int i() {return _i;}

/**
 * Codes must stay 0..6 in declaration order.
 */
private NclDisconnectionReason(int i) {_i=i;}

};
