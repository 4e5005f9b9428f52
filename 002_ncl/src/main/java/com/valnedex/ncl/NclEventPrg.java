/*
 * Pairs a band handle with a generated value; serialize moves the handle as four little-endian
 * bytes, then lets the value object handle its own bytes from there.
 */
package com.valnedex.ncl;

public class NclEventPrg extends NclEvent {
/**
 * Nymi handle.
 */
public int nymiHandle;
/**
 * Pseudorandom number generator output.
 */
public NclPrg value;

public NclEventPrg() { value=new NclPrg(); }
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
// A fresh value object is made on read, so the constructor's one is replaced.
if (direction==0) value=new NclPrg();
offset=value.serialize(direction,buffer,offset);
return offset;
}
}
