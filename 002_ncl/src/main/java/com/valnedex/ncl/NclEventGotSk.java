/*
 * Carries a band handle, then one key; the handle is four little-endian bytes and the key
 * serializes itself right after, returning the final offset.
 */
package com.valnedex.ncl;

public class NclEventGotSk extends NclEvent {
public int nymiHandle;
public NclSk sk;

public NclEventGotSk() { sk=new NclSk(); }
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
// Only reading allocates; writing uses the key the constructor or caller set.
if (direction==0) sk=new NclSk();
offset=sk.serialize(direction,buffer,offset);
return offset;
}
}
