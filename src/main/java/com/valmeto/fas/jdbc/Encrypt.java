/*
 * Scrambles a message in place with a key derived from a username and a password. encrypt first
 * calls GetSeed, which runs Process over a copy of the username with a fixed key, folds the first
 * eight resulting bytes into a seed part and a key, then runs Process over the password with that
 * key and adds a second fold. Process then transforms the message in 8-byte blocks: each block's
 * two words are XORed with the key, and its bits are swapped in pairs picked by a seeded
 * pseudo-random generator. The reversebits flag selects big-endian rather than little-endian word
 * order in every read and write.
 */
package com.valmeto.fas.jdbc;

abstract class Encrypt {
	/**
	 * Transforms one 8-byte block at offset: the first word is XORed with -key and the second with
	 * key, then each (from[i], to[i]) pair of bit positions is swapped in array order; offset + 8
	 * must fit inside data.
	 */
	private static final void cstr(byte[] data, int offset, int key, int from[], int to[], boolean reversebits) {
		int first = GetSignedInt(data, offset + 0, reversebits) ^ -key;
		int second = GetSignedInt(data, offset + 4, reversebits) ^ key;
		SetSignedInt(data, offset + 0, first, reversebits);
		SetSignedInt(data, offset + 4, second, reversebits);
		for(int index = 0; index < from.length; index++) {
			Permute(data, offset, from[index], to[index]);
		}
	}

	/**
	 * Clears bit bitIndex and also every bit above 7, so the result is always a single byte value.
	 */
	private static final int offbitp(int value, int bitIndex) {
		return value & (0xff ^ bit(bitIndex));
	}

	private static final int bit(int bitIndex) {
		return 1 << bitIndex;
	}

	private static final int bit0(int value, int bitIndex) {
		return value >> bitIndex & 1;
	}

	/**
	 * Fills length * 4 pairs of bit positions in the range 0 to length * 8 - 1 from a generator
	 * restarted at seed, so the same seed always gives the same pairs; for length 8 that is 32
	 * pairs over 64 bits. Entries past length * 4 keep whatever an earlier fill left, and cstr
	 * still walks all of them.
	 */
	private static final void GenerateArray(int length, int seed, int from[], int to[]) {
		long state[] = new long[1];
		int count = length << 2;
		int range = length << 3;
		state[0] = SetSeed(seed);
		for(int index = 0; index < count; index++) {
			from[index] = Random(range, state);
			to[index] = Random(range, state);
		}
	}

	/**
	 * Each input is cut to at most 128 bytes. After the first pass, the XOR of the first two words
	 * is shifted left 7 and right 4 and masked to 28 bits for the seed part, and its bits 16 to 31
	 * become the key for the second pass. The final mask to 27 bits keeps the result non-negative.
	 */
	private static final int GetSeed(byte[] first, byte[] second, boolean reversebits) {
		byte buffer[] = new byte[128];
		int firstLength = first.length <= 128 ? first.length : 128;
		System.arraycopy(first, 0, buffer, 0, firstLength);
		Process(buffer, firstLength, 29641, reversebits);
		long low = GetUnsignedInt(buffer, 0, reversebits);
		long high = GetUnsignedInt(buffer, 4, reversebits);
		long seed = ((low ^ high) << 7 >> 4 & 0xfffffffL);
		int key = (int)((low ^ high) >> 16 & 65535L);
		int secondLength = second.length <= 128 ? second.length : 128;
		System.arraycopy(second, 0, buffer, 0, secondLength);
		Process(buffer, secondLength, key, reversebits);
		low = GetUnsignedInt(buffer, 0, reversebits);
		high = GetUnsignedInt(buffer, 4, reversebits);
		seed += ((low ^ high) << 7 >> 4 & 0xfffffffL);
		return (int)(seed & 0x7ffffffL);
	}

	/**
	 * Reads four bytes at offset as one int, little-endian when reversebits is false and
	 * big-endian when true; SetSignedInt writes the same two layouts.
	 */
	private static final int GetSignedInt(byte[] data, int offset, boolean reversebits) {
		int value;
		if (!reversebits) {
			value = (data[offset + 3] & 0xff) << 8 | data[offset + 2] & 0xff;
			value = value << 8 | data[offset + 1] & 0xff;
			value = value << 8 | data[offset + 0] & 0xff;
		} else {
			value = (data[offset + 0] & 0xff) << 8 | data[offset + 1] & 0xff;
			value = value << 8 | data[offset + 2] & 0xff;
			value = value << 8 | data[offset + 3] & 0xff;
		}
		return value;
	}

	/**
	 * After the first step the value is held in a long, so a top byte of 0x80 or more still gives
	 * a positive result up to 2^32 - 1.
	 */
	private static final long GetUnsignedInt(byte[] data, int offset, boolean reversebits) {
		long value;
		if (!reversebits) {
			value = (data[offset + 3] & 0xff) << 8 | data[offset + 2] & 0xff;
			value = value << 8 | data[offset + 1] & 0xff;
			value = value << 8 | data[offset + 0] & 0xff;
		} else {
			value = (data[offset + 0] & 0xff) << 8 | data[offset + 1] & 0xff;
			value = value << 8 | data[offset + 2] & 0xff;
			value = value << 8 | data[offset + 3] & 0xff;
		}
		return value;
	}

	// Swaps the bit at position "from" with the bit at position "to" within the block at offset.
	private static final void Permute(byte[] data, int offset, int from, int to) {
		// Bit position p lies in byte p / 8 of the block at bit p % 8; for example, 13 is bit 5 of
		// byte 1.
		int fromByte = from >> 3;
		int toByte = to >> 3;
		int fromBit = from - (fromByte << 3);
		int toBit = to - (toByte << 3);
		int fromValue = data[offset + fromByte] & 0xff;
		int toValue = data[offset + toByte] & 0xff;
		if (fromByte == toByte) {
			// Within one byte both bits are cleared first, then each is set from the other's old
			// value.
			data[offset + fromByte] = (byte)(offbitp(fromValue, fromBit) & offbitp(fromValue, toBit) | bit0(fromValue, toBit) << fromBit | bit0(fromValue, fromBit) << toBit);
		} else {
			byte fromResult = (byte)(offbitp(fromValue, fromBit) | bit0(toValue, toBit) << fromBit);
			byte toResult = (byte)(offbitp(toValue, toBit) | bit0(fromValue, fromBit) << toBit);
			data[offset + fromByte] = fromResult;
			data[offset + toByte] = toResult;
		}
	}

	/**
	 * All full blocks share one set of pairs from GenerateArray(8, key), while a tail of 1 to 7
	 * bytes gets pairs built for its own length. For length 21, blocks at offsets 0 and 8 are
	 * done, then a 5-byte tail at 16.
	 */
	private static final void Process(byte[] data, int length, int key, boolean reversebits) {
		int from[] = new int[32];
		int to[] = new int[32];
		int blocks = length >> 3;
		int offset = 0;
		if (blocks > 0) {
			GenerateArray(8, key, from, to);
			for(int block = 0; block < blocks; block++) {
				cstr(data, offset, key, from, to, reversebits);
				offset += 8;
			}
		}
		if((length & 7) != 0) {
			GenerateArray(length & 7, key, from, to);
			// the part block is worked on as a whole block, zero filled past the array's end
			byte tail[] = java.util.Arrays.copyOfRange(data, offset, offset + 8);
			cstr(tail, 0, key, from, to, reversebits);
			// Copies back up to 8 bytes, stopping at the end of data rather than at length.
			System.arraycopy(tail, 0, data, offset, Math.min(8, data.length - offset));
		}
	}

	// Park-Miller minimal standard generator using Schrage's method.
	private static final int Random(int range, long state[]) {
		int quotient = (int)(state[0] / 127773L);
		// Schrage's split keeps 16807 * state mod 2^31 - 1 within int range; a result of 0 or
		// below is moved up by 2^31 - 1, so state stays in 1 to 2^31 - 2.
		int next = 16807 * (int)(state[0] % 127773L) - 2836 * quotient;
		if (next > 0) {
			state[0] = next;
		} else {
			state[0] = next + Integer.MAX_VALUE;
		}
		return (int)(state[0] % range);
	}

	/**
	 * A negative seed is negated and zero is replaced, since a generator of this kind started at
	 * zero stays at zero.
	 */
	private static final long SetSeed(int seed) {
		if (seed < 0) {
			return -seed;
		} else {
			return seed != 0 ? seed : 30641L;
		}
	}

	private static final void SetSignedInt(byte[] data, int offset, int value, boolean reversebits) {
		if (!reversebits) {
			data[offset + 3] = (byte)(value >> 24 & 0xff);
			data[offset + 2] = (byte)(value >> 16 & 0xff);
			data[offset + 1] = (byte)(value >> 8 & 0xff);
			data[offset + 0] = (byte)(value & 0xff);
		} else {
			data[offset + 0] = (byte)(value >> 24 & 0xff);
			data[offset + 1] = (byte)(value >> 16 & 0xff);
			data[offset + 2] = (byte)(value >> 8 & 0xff);
			data[offset + 3] = (byte)(value & 0xff);
		}
	}
	
	/**
	 * Works in place on message; the same username, password and reversebits always give the same
	 * output.
	 */
	static final void encrypt(byte[] message, byte[] username, byte[] password, boolean reversebits) {
		int encryptkey = GetSeed(username, password, reversebits);
		Process(message, message.length, encryptkey, reversebits);
	}
}
