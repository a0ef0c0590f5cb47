/*
 * Computes a SHA-256 digest over a whole byte array in one call. digest resets the eight-word
 * state, pads the input to a multiple of 64 bytes, feeds each 64-byte block through processBlock,
 * and writes the state out high byte first as 32 bytes. The state belongs to the instance, so one
 * object must not run two digests at once.
 */
package com.app.util;

public class Sha256Digest {

  /**
   * Holds one constant per compression round, indexed by round number, which is why it has as many
   * entries as the schedule w.
   */
  private static final int[] ROUND_CONSTANTS = new int[] {
      0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
      0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
      0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
      0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
      0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
      0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
      0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
      0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

  private static final int[] INITIAL_HASH = new int[] {
      0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };

  public static String ALGORITHM = "SHA-256";
  /**
   * The running chain value, loaded from INITIAL_HASH by reset and updated by each processed
   * block.
   */
  private int[] state = new int[8];

  public String getAlgorithm() {
    return ALGORITHM;
  }

  /**
   * Works on a copy of state for the 64 rounds and adds the result back only at the end, so that
   * state keeps the chain value between blocks.
   */
  private void processBlock(final byte[] data, int off) {
    final int[] temp = new int[8];
    for (int i = 0; i < temp.length; i++) {
      temp[i] = state[i];
    }

    final int[] w = new int[64];
    // Builds 16 big-endian words from the block; the top byte needs no mask because its sign bits
    // are shifted out.
    for (int i = 0; i < 16; i++) {
      w[i] = (data[off] << 24) | ((data[off + 1] & 0xff) << 16) | ((data[off + 2] & 0xff) << 8)
          | (data[off + 3] & 0xff);
      off = off + 4;
    }

    // Expands the schedule to 64 words; each rotation is written as an unsigned right shift ORed
    // with a left shift by the remaining amount.
    for (int i = 16; i < w.length; i++) {
      final int x = w[i - 15];
      final int y = w[i - 2];
      final int s0 = ((x >>> 7) | (x << 25)) ^ ((x >>> 18) | (x << 14)) ^ (x >>> 3);
      final int s1 = ((y >>> 17) | (y << 15)) ^ ((y >>> 19) | (y << 13)) ^ (y >>> 10);
      w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }

    for (int i = 0; i < w.length; i++) {
      final int s0 = ((temp[0] >>> 2) | (temp[0] << 30)) ^ ((temp[0] >>> 13) | (temp[0] << 19))
          ^ ((temp[0] >>> 22) | (temp[0] << 10));
      final int maj = (temp[0] & temp[1]) ^ (temp[0] & temp[2]) ^ (temp[1] & temp[2]);
      final int t2 = s0 + maj;
      final int s1 = ((temp[4] >>> 6) | (temp[4] << 26)) ^ ((temp[4] >>> 11) | (temp[4] << 21))
          ^ ((temp[4] >>> 25) | (temp[4] << 7));
      final int ch = (temp[4] & temp[5]) ^ ((~temp[4]) & temp[6]);
      final int t1 = temp[7] + s1 + ch + ROUND_CONSTANTS[i] + w[i];

      // Each round moves the eight working words down one place, feeding t1 into words 4 and 0.
      temp[7] = temp[6];
      temp[6] = temp[5];
      temp[5] = temp[4];
      temp[4] = temp[3] + t1;
      temp[3] = temp[2];
      temp[2] = temp[1];
      temp[1] = temp[0];
      temp[0] = t1 + t2;
    }

    for (int i = 0; i < 8; i++) {
      // Int overflow supplies the addition modulo 2^32 that the chaining needs.
      state[i] += temp[i];
    }
  }

  public Sha256Digest() {
    reset();
  }

  private byte[] pad(final byte[] data) {
    final int lastBlockLength = (data.length % 64);
    int padLen = 0;
    // Padding must leave room for the 0x80 marker and the 8-byte length in the last block: 3 bytes
    // pad to 64 in total, while 60 bytes need 120 - 60 = 60 pad bytes, giving 128 bytes, or two
    // blocks. Empty input becomes a single 64-byte block.
    if (lastBlockLength >= 56) {
      padLen = 120 - lastBlockLength;
    } else {
      padLen = 56 - lastBlockLength;
    }

    final byte[] padded = new byte[data.length + padLen + 8];
    System.arraycopy(data, 0, padded, 0, data.length);
    padded[data.length] = (byte) 128;

    // The message length in bits, written high byte first into the final eight bytes.
    long bits = data.length << 3;

    int index = data.length + padLen;
    padded[index++] = (byte) (bits >>> 56);
    padded[index++] = (byte) (bits >>> 48);
    padded[index++] = (byte) (bits >>> 40);
    padded[index++] = (byte) (bits >>> 32);
    padded[index++] = (byte) (bits >>> 24);
    padded[index++] = (byte) (bits >>> 16);
    padded[index++] = (byte) (bits >>> 8);
    padded[index] = (byte) bits;

    return padded;
  }

  private void reset() {
    for (int i = 0; i < INITIAL_HASH.length; i++) {
      state[i] = INITIAL_HASH[i];
    }
  }

  public byte[] digest(final byte[] data) {
    // Resetting first means each call does not depend on earlier ones.
    reset();
    final byte[] buffer = pad(data);

    for (int i = 0; i < buffer.length; i += 64) {
      processBlock(buffer, i);
    }

    final byte[] digest = new byte[] { (byte) (state[0] >>> 24), (byte) (state[0] >>> 16), (byte) (state[0] >>> 8),
        (byte) state[0], (byte) (state[1] >>> 24), (byte) (state[1] >>> 16), (byte) (state[1] >>> 8), (byte) state[1],
        (byte) (state[2] >>> 24), (byte) (state[2] >>> 16), (byte) (state[2] >>> 8), (byte) state[2],
        (byte) (state[3] >>> 24), (byte) (state[3] >>> 16), (byte) (state[3] >>> 8), (byte) state[3],
        (byte) (state[4] >>> 24), (byte) (state[4] >>> 16), (byte) (state[4] >>> 8), (byte) state[4],
        (byte) (state[5] >>> 24), (byte) (state[5] >>> 16), (byte) (state[5] >>> 8), (byte) state[5],
        (byte) (state[6] >>> 24), (byte) (state[6] >>> 16), (byte) (state[6] >>> 8), (byte) state[6],
        (byte) (state[7] >>> 24), (byte) (state[7] >>> 16), (byte) (state[7] >>> 8), (byte) state[7] };

    return digest;
  }
}
