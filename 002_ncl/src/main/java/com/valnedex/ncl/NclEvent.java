package com.valnedex.ncl;

/**
 * NCL event base class.
 * 
 * @see NclCallback
 */
public abstract class NclEvent { abstract int serialize(int direction, byte[] buffer, int offset); }
