/*
 * Same eight-byte layout as the detection event: a band handle, then a signal strength, each four
 * bytes lowest first, written when direction is 1 and read otherwise.
 */
package com.valnedex.ncl;

public class NclEventDiscovery extends NclEvent {
public int nymiHandle;
public int rssi;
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
  // Example: an rssi of 0x12345678 goes out as 78 56 34 12, and the mask after each shift keeps
  // just one byte.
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
return offset;
}
}
