/*
 * Carries a band handle followed by a nested firmware version; the handle takes four little-endian
 * bytes and the version then serializes itself from the advanced offset.
 */
package com.valnedex.ncl;

public class NclEventFirmwareVersion extends NclEvent {
public int nymiHandle;
public NclFirmwareVersion version=new NclFirmwareVersion();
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
// Reading drops the field's initial object and fills a new one.
if (direction==0) version=new NclFirmwareVersion();
offset=version.serialize(direction,buffer,offset);
return offset;
}
}
