package com.valnedex.ncl;

/**
 * A 16-byte Nymi advertisement.
 */
public class NclAdv {
	public byte[] v;

	/**
	 * Direction 1 copies v into memblock, anything else copies memblock into v, and 0 also
	 * allocates v first. It always moves 16 bytes starting at offset and returns offset + 16.
	 */
	int serialize(int direction, byte[] memblock, int offset) {
		if (direction == 0)
			v = new byte[16];

		for (int i = 0; i < 16; i++) {
			if (direction == 1)
				memblock[offset] = v[i];
			else
				v[i] = memblock[offset];
			offset++;
		}
		return offset;
	}
}
