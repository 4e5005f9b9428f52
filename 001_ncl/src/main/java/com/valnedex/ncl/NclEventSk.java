/*
 * Holds a handle with a key and an id, each a 16-char buffer allocated on construction.
 */
package com.valnedex.ncl;

public class NclEventSk {
	public int nymiHandle;
	/** Length of the shared key. */
	int NCL_SK_SIZE = 16;
	public static int NCL_SK_ID_SIZE = 16;
	public char[] sk;
	public char[] id;
	
	public NclEventSk()
	{
		sk = new char[NCL_SK_SIZE];
		// The size is static, so changing it affects only objects built afterwards.
		id = new char[NCL_SK_ID_SIZE];
	}
}
