/*
 * Copies a 16-byte message between v and the block at offset, returning offset + 16; when writing,
 * v needs at least 16 bytes.
 */
package com.valnedex.ncl;

public class NclMessage
{
   public byte[] v;
   int serialize(int direction, byte[] memblock, int offset)
   {
      if (direction == 0)
      {
         v = new byte[16];
      }
      for (int i = 0; i < 16; ++i)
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
