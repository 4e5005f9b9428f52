/*
 * Copies a 20-byte firmware version between v and the block at offset, returning offset + 20; when
 * writing, v needs at least 20 bytes.
 */
package com.valnedex.ncl;

public class NclFirmwareVersion
{
   public byte[] v;
   int serialize(int direction, byte[] memblock, int offset)
   {
      if (direction == 0)
      {
         v = new byte[20];
      }
      for (int i = 0; i < 20; ++i)
      {
         if (direction == 1)
         {
            memblock[offset] = v[i];
         }
         else
         {
            v[i] = memblock[offset];
         }
         ++offset;
      }
      return offset;
   }
}
