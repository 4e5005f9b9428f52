package com.valnedex.ncl;

/**
 * Error codes.
 */
public enum NclErrorCode
{

	NCL_ERROR_NULL(0),


	/**
	 * NCL not initialized.
	 */
	NCL_ERROR_NOT_INITED(1),


	/**
	 * NCL cannot continue.
	 */
	NCL_ERROR_NCL_FAILED(2),


	/**
	 * NCL cannot find ECODaemon.
	 */
	NCL_ERROR_ECODAEMON_MISSING(3),


	/**
	 * ECODaemon cannot launch NCL.
	 */
	NCL_ERROR_SERIAL_FAILED(4),


	/**
	 * Invalid Nymi handle.
	 */
	NCL_ERROR_INVALID_HANDLE(5),


	/**
	 * Handle of wrong type.
	 */
	NCL_ERROR_MISMATCH(6),


	/**
	 * Wrong NCL operation state.
	 */
	NCL_ERROR_WRONG_STATE(7),


	/**
	 * NCL is busy - try again later.
	 */
	NCL_ERROR_BUSY(8),


	/**
	 * Function called with bad values.
	 */
	NCL_ERROR_BAD_VALUE(9),


	/**
	 * Bad partner public key.
	 */
	NCL_ERROR_BAD_PARTNER_KEY(10),


	/**
	 * Cannot allocate memory.
	 */
	NCL_ERROR_OUT_OF_MEMORY(11),


	/**
	 * Battery too low to transfer information over BLE.
	 */
	NCL_ERROR_LOW_BATTERY(12),


	/**
	 * Nymi Band encountered an unrecoverable error.
	 */
	NCL_ERROR_NYMI_FAILED(13)
	;

/**
 * Wire code of the error, written as a single byte; decoding uses values()[byte], so each code
 * must equal its ordinal.
 */
private int _i;
public int i() {return _i;}

/**
 * Keep codes dense and in declaration order: a byte past 13 or a negative byte makes decoding
 * throw ArrayIndexOutOfBoundsException.
 */
private NclErrorCode(int i) {_i=i;}

};
