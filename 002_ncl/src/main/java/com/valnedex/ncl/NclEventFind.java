/*
 * Carries a band handle, a signal strength, a provision id and a strong flag, in that wire order:
 * two four-byte little-endian ints, the nested id's own bytes, then one flag byte.
 */
package com.valnedex.ncl;

public class NclEventFind extends NclEvent {
public int nymiHandle;
public int rssi;
public NclProvisionId provisionId;

public NclEventFind() { provisionId=new NclProvisionId(); }
int serialize(int direction, byte[] buffer, int offset) {
if (direction==1) {
  buffer[offset+0]=(byte)((nymiHandle>>0)&0xff);
  buffer[offset+1]=(byte)((nymiHandle>>8)&0xff);
  buffer[offset+2]=(byte)((nymiHandle>>16)&0xff);
  buffer[offset+3]=(byte)((nymiHandle>>24)&0xff);
} else {
  nymiHandle=0;
  nymiHandle+=(buffer[offset+0]&0xff)<<0;
  nymiHandle+=(buffer[offset+1]&0xff)<<8;
  nymiHandle+=(buffer[offset+2]&0xff)<<16;
  nymiHandle+=(buffer[offset+3]&0xff)<<24;
  }
offset+=4;
if (direction==1) {
  buffer[offset+0]=(byte)((rssi>>0)&0xff);
  buffer[offset+1]=(byte)((rssi>>8)&0xff);
  buffer[offset+2]=(byte)((rssi>>16)&0xff);
  buffer[offset+3]=(byte)((rssi>>24)&0xff);
} else {
  rssi=0;
  rssi+=(buffer[offset+0]&0xff)<<0;
  rssi+=(buffer[offset+1]&0xff)<<8;
  rssi+=(buffer[offset+2]&0xff)<<16;
  rssi+=(buffer[offset+3]&0xff)<<24;
  }
offset+=4;
// The read path swaps in a new id before filling it, replacing the one the constructor made.
if (direction==0) provisionId=new NclProvisionId();
offset=provisionId.serialize(direction,buffer,offset);
if (direction==1) buffer[offset]=(byte)(strong?1:0);
else strong=buffer[offset]==1;
++offset;
return offset;
}
/**
 * Declared after serialize but still sent last, as a 1 or 0 byte.
 */
public boolean strong;
}
