/*
 * Copies text to or from a byte block as a fixed 512-byte field, returning offset + 512; direction
 * 1 writes the string's bytes and direction 0 rebuilds it.
 */
package com.valnedex.ncl;

public class NclInfo
{
   public String string = new String();
   int serialize(int direction, byte[] memblock, int offset)
   {
      // fixed-size field: the string is padded or truncated to 512 bytes
      byte[] bytes = new byte[512];
      if (direction == 1)
      {
         // Longer strings are cut at 512 bytes; shorter ones leave the rest of the field zero.
         byte[] stringBytes = string.getBytes();
         System.arraycopy(stringBytes, 0, bytes, 0, Math.min(stringBytes.length, bytes.length));
      }
      for (int i = 0; i < 512; ++i)
      {
         if (direction == 1)
         {
            memblock[offset] = bytes[i];
         }
         else
         {
            bytes[i] = memblock[offset];
         }
         ++offset;
      }
      if (direction == 0)
      {
         // All 512 bytes are decoded, so the zero padding stays in the string as characters.
         string = new String(bytes);
      }
      return offset;
   }
}
