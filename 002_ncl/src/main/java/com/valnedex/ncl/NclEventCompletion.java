/*
 * Holds only a band handle, moved as four little-endian bytes, and its subclasses inherit this
 * layout; direction 1 writes, otherwise it reads, and offset plus four is returned.
 */
package com.valnedex.ncl;

public class NclEventCompletion extends NclEvent {
public int nymiHandle;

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
return offset;
}
}
