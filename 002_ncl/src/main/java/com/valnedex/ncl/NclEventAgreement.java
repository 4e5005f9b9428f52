/*
 * Carries a band handle and a single row of five LED flags, moved to or from a byte buffer:
 * direction 1 writes, otherwise it reads, and the returned offset lies nine bytes past the start.
 */
package com.valnedex.ncl;

public class NclEventAgreement extends NclEvent {
public int nymiHandle;
public boolean[][] leds;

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
if (direction==0) leds=new boolean[1][];
for (int i=0;i<1;++i) {
  if (direction==0) leds[i]=new boolean[5];
  for (int j=0;j<5;++j) {
    // Each flag takes one byte, 1 for on and 0 for off; on reading only an exact 1 gives true, so
    // a stored 2 comes back false.
    if (direction==1) buffer[offset]=(byte)(leds[i][j]?1:0);
    else leds[i][j]=buffer[offset]==1;
    ++offset;
    }
  }
return offset;
}
}
