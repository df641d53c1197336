/*
 * Converts between bytes and standard Base64 text with '=' padding: encode packs each group of up
 * to three bytes into four alphabet characters, decode maps characters back through the codes
 * table and skips any that are not in the alphabet, and format breaks encoded text into
 * 64-character lines that decode will skip again.
 */
package se.jalrelin.util;

public class Base64 {
  private static char[] alphabet =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

  private static byte[] codes = new byte[256];

  static {
    for (int i = 0; i < 256; i++) codes[i] = -1;
    for (int i = 'A'; i <= 'Z'; i++) codes[i] = (byte) (i - 'A');
    for (int i = 'a'; i <= 'z'; i++) codes[i] = (byte) (26 + i - 'a');
    for (int i = '0'; i <= '9'; i++) codes[i] = (byte) (52 + i - '0');
    codes['+'] = 62;
    codes['/'] = 63;
  }

  public static char[] encode(byte[] data) {
    // Four characters for each started group of three bytes, so 4 input bytes give ((4+2)/3)*4 = 8
    // characters.
    char[] out = new char[((data.length + 2) / 3) * 4];
    for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
      boolean quad = false;
      boolean trip = false;

      int val = (0xFF & (int) data[i]);
      val <<= 8;
      if ((i + 1) < data.length) {
        val |= (0xFF & (int) data[i + 1]);
        trip = true;
      }
      val <<= 8;
      if ((i + 2) < data.length) {
        val |= (0xFF & (int) data[i + 2]);
        quad = true;
      }
      // Missing bytes were shifted in as zero bits, and the padding sign at alphabet index 64
      // takes their places, so the single byte 0x4D encodes as "TQ==".
      out[index + 3] = alphabet[(quad ? (val & 0x3F) : 64)];
      val >>= 6;
      out[index + 2] = alphabet[(trip ? (val & 0x3F) : 64)];
      val >>= 6;
      out[index + 1] = alphabet[val & 0x3F];
      val >>= 6;
      out[index + 0] = alphabet[val & 0x3F];
    }
    return out;
  }

  public static byte[] decode(char[] data) throws Exception {
    int len = data.length;
    for (int i = 0; i < data.length; i++) {
      if ((codes[(data[i] & 0xFF)] < 0) && data[i] != '=') {
        len--;
      }
    }
    // Example: "TQ==" counts 4 characters, which gives 3 bytes, and the trailing scan then
    // subtracts one for each '=' to reach 1. Unpadded input such as "TQ" is sized to 3 but only 1
    // byte is written, so the length check below throws.
    len = ((len + 3) / 4) * 3;
    for (int i = data.length - 1; (i > 0) && (codes[(data[i] & 0xFF)] < 0); i--) {
      if (data[i] == '=') len--;
    }

    byte[] out = new byte[len];
    int buffer = 0;
    int accum = 0;
    int index = 0;
    for (int ix = 0; ix < data.length; ix++) {
      int value = codes[data[ix] & 0xFF];
      if (value >= 0) {
        accum <<= 6;
        buffer += 6;
        accum |= value;
        if (buffer >= 8) {
          buffer -= 8;
          out[index++] = (byte) ((accum >> buffer) & 0xff);
        }
      }
    }
    if (index != out.length)
      throw new Exception("Miscalculated data length (wrote " + index + " instead of " +
        out.length + ")");
    return out;
  }

  /**
   * A null text yields an empty string, and no newline follows the last line.
   */
  public static String format(String aText) {
    StringBuffer result = new StringBuffer();
    String current = aText;
    int NUM_CHAR = 64;

    while (current != null) {
      if (current.length() <= NUM_CHAR) {
        result.append(current);
        break;
      } else {
        result.append(current.substring(0, NUM_CHAR));
        result.append("\n");
        current = current.substring(NUM_CHAR, current.length());
      }
    }

    return result.toString();
  }
}
