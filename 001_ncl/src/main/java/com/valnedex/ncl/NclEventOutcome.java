package com.valnedex.ncl;

/**
 * Holder for an operation's result; the code only gives the result as an int and attaches no
 * meaning to particular values.
 */
public class NclEventOutcome {
	/** Result code reported for the operation. */
	public int success;
}
