/*
 * Carries a band handle, a signature and a key id, laid out in that order; each nested object
 * serializes at the offset the previous part left.
 */
package com.valnedex.ncl;

public class NclEventGlobalSig extends NclEvent {
/**
 * Nymi handle.
 */
public int nymiHandle;
public NclSig sig=new NclSig();
/**
 * Global VK signing the signature.
 */
public NclVkId vkId=new NclVkId();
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
// The read path replaces both initial objects with fresh ones, sig before vkId to match the write
// order.
if (direction==0) sig=new NclSig();
offset=sig.serialize(direction,buffer,offset);
if (direction==0) vkId=new NclVkId();
offset=vkId.serialize(direction,buffer,offset);
return offset;
}
}
