/*
 * Holds a handle, a key id and a key, and copies them to or from a byte block in one fixed layout.
 * Direction 1 writes and direction 0 reads, so each call returns the offset just past the fields:
 * 4 handle bytes + 16 id bytes + 64 key bytes = 84 bytes.
 */
package com.valnedex.ncl;

public class NclEventVk extends NclEvent
{
   public int nymiHandle;
   public NclVkId id;
   public NclVk vk = new NclVk();
   public NclEventVk()
   {
      this.id = new NclVkId();
   }
   @Override
   int serialize(int direction, byte[] memblock, int offset)
   {
      if (direction == 1)
      {
         // Writes the handle low byte first; for example, 258 becomes 0x02 0x01 0x00 0x00.
         memblock[offset + 0] = (byte)(nymiHandle >> 0 & 0xff);
         memblock[offset + 1] = (byte)(nymiHandle >> 8 & 0xff);
         memblock[offset + 2] = (byte)(nymiHandle >> 16 & 0xff);
         memblock[offset + 3] = (byte)(nymiHandle >> 24 & 0xff);
      }
      else
      {
         nymiHandle = 0;
         // Masking each byte with 0xff keeps it unsigned, so byte 0xff adds 255 rather than -1
         // before the shift.
         nymiHandle += (memblock[offset + 0] & 0xff) << 0;
         nymiHandle += (memblock[offset + 1] & 0xff) << 8;
         nymiHandle += (memblock[offset + 2] & 0xff) << 16;
         nymiHandle += (memblock[offset + 3] & 0xff) << 24;
      }
      offset += 4;
      if (direction == 0)
      {
         id = new NclVkId();
      }
      offset = id.serialize(direction, memblock, offset);
      if (direction == 0)
      {
         vk = new NclVk();
      }
      offset = vk.serialize(direction, memblock, offset);
      return offset;
   }
}
