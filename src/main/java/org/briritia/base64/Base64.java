/*
 * Encodes bytes as Base64 text using the A–Z, a–z, 0–9, '+', '/' alphabet and '=' padding. The
 * static block fills both lookup tables once, when the class loads. decodeTable maps a character
 * to its 6-bit value and marks every other character with -1. encode reads only encodeTable: it
 * turns each 3-byte group into four characters, pads a 1- or 2-byte tail, and can insert the CR LF
 * separator after every 76 characters.
 */
package org.briritia.base64;

public class Base64 {
  static final byte[] lineSeparator = "\r\n".getBytes();
  private static byte[] decodeTable = new byte[255];
  private static byte[] encodeTable = new byte[64];
  static {
    int i;
    int j;
    for (i = 0; i < decodeTable.length; i++)
        decodeTable[i] = -1;
    for (i = 'Z'; i >= 'A'; i--)
        decodeTable[i] = (byte) (i - 'A');
    for (i = 'z'; i >= 'a'; i--)
        decodeTable[i] = (byte) (i - 'a' + 26);
    for (i = '9'; i >= '0'; i--)
        decodeTable[i] = (byte) (i - '0' + 52);
    decodeTable['+'] = 62;
    decodeTable['/'] = 63;
    for (i = 0; i <= 25;i++)
        encodeTable[i] = (byte) ('A'+i);
    for (i = 26, j = 0; i <= 51; i++, j++)
        encodeTable[i] = (byte) ('a'+ j);
    for (i = 52, j = 0; i <= 61; i++, j++)
        encodeTable[i] = (byte) ('0' + j);
    encodeTable[62] = '+';
    encodeTable[63] = '/';
  }
  public static byte[] encode(byte[] raw, boolean lineBreaks) {
    // Whole 24-bit groups plus one padded group for any tail give the size: 5 bytes make bitlen
    // 40, so triplets 1, rest 16 and lens 8.
    int bitlen = raw.length * 8;
    int rest = bitlen % 24;
    int triplets = bitlen / 24;
    int lens = rest != 0 ? (triplets + 1) * 4 : triplets * 4;
    int chunks = 0;
    // a line separator follows every 76 output characters
    if (lineBreaks) {
      // Every line of up to 76 characters, including a last partial one, gets a separator: 8
      // characters give chunks 1 and lens 10.
      chunks = (lineSeparator.length == 0) ?
          0 : (int) Math.ceil((float) lens / (float) 76);
      lens += lineSeparator.length * chunks;
    }

    byte[] datas = new byte[lens];
    int cc = 0;
    int sepct = 0;
    int nextSep = 76;
    int i;
    for (i = 0; i < triplets; i++) {

      byte b0 = raw[i * 3];
      byte b1 = raw[i * 3 + 1];
      byte b2 = raw[i * 3 + 2];

      byte l0 = (byte) (b0 & 0x03);
      byte l1 = (byte) (b1 & 0x0f);

      // Java's >> keeps the sign, so for a negative byte the XOR clears the copied sign bits: 0xFF
      // gives -1 >> 2, and ^ 0xc0 leaves 63.
      byte h0 = (byte) ((b0 & (byte) 128) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
      byte h1 = (byte) ((b1 & (byte) 128) == 0 ? b1 >> 4 : (b1 >> 4) ^ 0xf0);
      byte h2 = (byte) ((b2 & (byte) 128) == 0 ? b2 >> 6 : (b2 >> 6) ^ 0xfc);

      datas[cc] = encodeTable[h0];
      datas[cc + 1] = encodeTable[h1 | l0 << 4];
      datas[cc + 2] = encodeTable[h2 | l1 << 2];
      datas[cc + 3] = encodeTable[b2 & 0x3f];
      cc += 4;

      if (lineBreaks && cc == nextSep) {
        System.arraycopy(lineSeparator, 0, datas, cc, lineSeparator.length);
        sepct++;
        // 76 is a multiple of 4, so cc lands exactly on each break; with a two-byte separator the
        // second break is at 2 * 76 + 2 = 154.
        nextSep = (sepct + 1) * 76 + lineSeparator.length * sepct;
        cc += lineSeparator.length;
      }
    }
    int j = i * 3;

    if (rest == 8) {
      byte b0 = raw[j];
      byte l0 = (byte) (b0 & 0x03);
      byte h0 = (byte) ((b0 & (byte) 128) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
      datas[cc] = encodeTable[h0];
      datas[cc + 1] = encodeTable[l0 << 4];
      datas[cc + 2] = '=';
      datas[cc + 2 + 1] = '=';
    }
    else if (rest == 16) {
      byte b0 = raw[j++];
      byte b1 = raw[j];
      byte l0 = (byte) (b0 & 0x03);
      byte l1 = (byte) (b1 & 0x0f);
      byte h0 = (byte) ((b0 & (byte) 128) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
      byte h1 = (byte) ((b1 & (byte) 128) == 0 ? b1 >> 4 : (b1 >> 4) ^ 0xf0);
      datas[cc] = encodeTable[h0];
      datas[cc + 1] = encodeTable[h1 | l0 << 4];
      datas[cc + 2] = encodeTable[l1 << 2];
      datas[cc + 3] = '=';
    }

    if (lineBreaks) {
      // The separator still owed after a final partial line goes in the last bytes; when output
      // ends on a 76 boundary, the loop has already written it.
      if (sepct < chunks)
        System
            .arraycopy(lineSeparator, 0, datas, lens
                - lineSeparator.length, lineSeparator.length);
    }

    return datas;
  }

  public byte[] encode(byte[] bytes) {
    return encode(bytes, false);
  }
}
