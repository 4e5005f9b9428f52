package com.valnedex.ncl;

/**
 * A 16-byte Nymi advertisement.
 */
public class NclAdv {
	public byte[] v;

	/**
	 * w is the direction: 1 copies v into s, anything else copies s into v, and 0 also allocates v
	 * first. It always moves 16 bytes starting at o and returns o + 16.
	 */
	int serialize(int w, byte[] s, int o) {
		if (w == 0)
			v = new byte[16];

		for (int i = 0; i < 16; i++) {
			if (w == 1)
				s[o] = v[i];
			else
				v[i] = s[o];
			o++;
		}
		return o;
	}
}
