/*
 * Copies a 64-byte public key between v and the block at offset, returning offset + 64; when
 * writing, v needs at least 64 bytes.
 */
package com.valnedex.ncl;

public class NclPartnerPublicKey
{
   public byte[] v;
   int serialize(int direction, byte[] memblock, int offset)
   {
      if (direction == 0)
      {
         v = new byte[64];
      }
      for (int i = 0; i < 64; ++i)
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
