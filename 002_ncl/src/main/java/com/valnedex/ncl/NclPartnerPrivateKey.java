/*
 * Copies the 32-byte private key between v and the block at offset; direction 0 reads into a new
 * array, direction 1 writes, and offset + 32 is returned.
 */
package com.valnedex.ncl;

/**
 * The partner's private provisioning key.
 */
public class NclPartnerPrivateKey
{
   public byte[] v;
   int serialize(int direction, byte[] memblock, int offset)
   {
      if (direction == 0)
      {
         v = new byte[32];
      }
      for (int i = 0; i < 32; ++i)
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
