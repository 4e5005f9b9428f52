/*
 * Two-valued flag whose ordinal equals its stored value.
 */
package com.valnedex.ncl;

public enum NclBool {

	NCL_FALSE				(0),
	NCL_TRUE				(1);

	private int value;

	private NclBool(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
