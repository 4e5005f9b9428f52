/*
 * Carries one error code as a single byte: its i() value when writing, or an index into values()
 * when reading.
 */
package com.valnedex.ncl;

public class NclEventError extends NclEvent {
public NclErrorCode code;
int serialize(int direction, byte[] buffer, int offset) {
if (direction==1) buffer[offset]=(byte)code.i();
else code=NclErrorCode.values()[buffer[offset]];
++offset;
return offset;
}
}
