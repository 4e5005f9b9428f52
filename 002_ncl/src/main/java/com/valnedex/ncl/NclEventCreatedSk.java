/*
 * Carries a band handle, a key id and a key, moved in that order, with each nested object
 * advancing the shared offset in turn and the final offset returned.
 */
package com.valnedex.ncl;

public class NclEventCreatedSk extends NclEvent {
public int nymiHandle;
public NclSk sk;
public NclSkId id;

public NclEventCreatedSk() { sk=new NclSk(); id=new NclSkId(); }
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
// Reading puts a fresh object in place before filling it; the wire order is id then sk, the
// reverse of the field order.
if (direction==0) id=new NclSkId();
offset=id.serialize(direction,buffer,offset);
if (direction==0) sk=new NclSk();
offset=sk.serialize(direction,buffer,offset);
return offset;
}
}
