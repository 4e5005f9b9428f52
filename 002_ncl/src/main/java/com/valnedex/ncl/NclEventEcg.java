/*
 * Carries a band handle and a batch of five int samples, 24 bytes in all: the handle first, then
 * each sample as four little-endian bytes in array order.
 */
package com.valnedex.ncl;

public class NclEventEcg extends NclEvent {
public int nymiHandle;
public int[] samples;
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
// Reading allocates exactly five slots; writing sends only samples[0] to samples[4], so the array
// must hold at least five.
if (direction==0) samples=new int[5];
for (int i=0;i<5;++i) {
  if (direction==1) {
    buffer[offset+0]=(byte)((samples[i]>>0)&0xff);
    buffer[offset+1]=(byte)((samples[i]>>8)&0xff);
    buffer[offset+2]=(byte)((samples[i]>>16)&0xff);
    buffer[offset+3]=(byte)((samples[i]>>24)&0xff);
} else {
    samples[i]=0;
    samples[i]+=(buffer[offset+0]&0xff)<<0;
    samples[i]+=(buffer[offset+1]&0xff)<<8;
    samples[i]+=(buffer[offset+2]&0xff)<<16;
    samples[i]+=(buffer[offset+3]&0xff)<<24;
    }
  offset+=4;
  }
return offset;
}
}
