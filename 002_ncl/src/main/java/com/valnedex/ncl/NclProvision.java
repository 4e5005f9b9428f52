/*
 * Groups a key, an id and a strong flag, and copies them to or from a byte block in that order.
 * Direction 1 writes and direction 0 reads, so one call spans 16 key bytes + 16 id bytes + 1 flag
 * byte = 33 bytes.
 */
package com.valnedex.ncl;

public class NclProvision
{
   public NclProvisionKey key;
   public NclProvisionId id = new NclProvisionId();
   public boolean strong;
   public NclProvision()
   {
      this.key = new NclProvisionKey();
   }
   int serialize(int direction, byte[] memblock, int offset)
   {
      if (direction == 0)
      {
         key = new NclProvisionKey();
      }
      offset = key.serialize(direction, memblock, offset);
      if (direction == 0)
      {
         id = new NclProvisionId();
      }
      offset = id.serialize(direction, memblock, offset);
      if (direction == 1)
      {
         memblock[offset] = (byte)(strong ? 1 : 0);
      }
      else
      {
         // Only byte value 1 reads as true; 0, 2 or any other value reads as false.
         strong = (memblock[offset] == 1);
      }
      ++offset;
      return offset;
   }
}
