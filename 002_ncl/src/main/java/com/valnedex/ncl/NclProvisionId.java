/*
 * Copies the 16-byte provision id between v and the block at offset; direction 0 reads into a new
 * array, 1 writes, returning offset + 16.
 */
package com.valnedex.ncl;

/**
 * The partner's provision id
 */
public class NclProvisionId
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
