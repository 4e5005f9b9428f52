/*
 * Carries one success flag as a single byte, 1 for true; reading treats any other value as false.
 */
package com.valnedex.ncl;

public class NclEventInit extends NclEvent {
public boolean success;
int serialize(int direction, byte[] buffer, int offset) {
if (direction==1) buffer[offset]=(byte)(success?1:0);
else success=buffer[offset]==1;
++offset;
return offset;
}
}
