/*
 * Carries a band handle and a provision record; the handle goes first as four little-endian bytes
 * and the record follows, writing or reading its own bytes.
 */
package com.valnedex.ncl;

public class NclEventProvision extends NclEvent {
public int nymiHandle;
public NclProvision provision;

public NclEventProvision() { provision=new NclProvision(); }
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
// On read the record is recreated before filling; on write the existing one is used, so it must be
// non-null.
if (direction==0) provision=new NclProvision();
offset=provision.serialize(direction,buffer,offset);
return offset;
}
}
