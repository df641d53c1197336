/*
 * Prints bytes as 80-character lines, each holding up to 16 bytes: an offset of eight hex digits,
 * the bytes in hex, and their printable ASCII form in brackets. formatBytes gives just the hex
 * part, three characters per byte. When persistent offsets are on, each dump adds currentOffset to
 * the printed offsets and then advances it by the dumped length, so consecutive calls keep
 * counting.
 */
package se.jalrelin.util;

import java.io.PrintStream;

public class HexDumper {
  private PrintStream os;
  private boolean keepOffset = false;
  private int currentOffset = 0;
  public static final char[] hexcodes =
  {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    'a', 'b', 'c', 'd', 'e', 'f'
  };

  private static final int BYTES_PER_LINE = 16;
  private static final int LINE_LENGTH = 80;

  public HexDumper() {
    os = System.out;
  }

  public HexDumper(PrintStream aPs) {
    os = aPs;
  }

  public static char[] formatBytes(byte[] aBytes) {
    return formatBytes(aBytes, 0, aBytes.length);
  }

  public static char[] formatBytes(byte[] aBytes, int offset, int length) {
    char[] cbytes = new char[3 * length];
    int pos = 0;

    for (int i = offset; i < offset + length; i++) {
      // The mask after the shift handles negative bytes: -1 shifts to -1, and masking gives 15, so
      // it prints 'f'.
      cbytes[pos++] = hexcodes[(aBytes[i] >> 4) & 0x0F];
      cbytes[pos++] = hexcodes[aBytes[i] & 0x0F];
      cbytes[pos++] = ' ';
    }
    return cbytes;
  }

  public void dumpBytes(byte[] aBytes) {
    dumpBytes(aBytes, 0, aBytes.length);
  }

  public void dumpBytes(byte[] aBytes, int aOffset, int aLength) {
    // Layout: columns 0-7 hold the offset, 8-9 are spaces, 10-57 hold up to 16 "xx " groups,
    // blanks pad to 59, 60-61 are "[ ", 62-77 hold the ASCII form and 78-79 are " ]".
    char[] lineChar = new char[LINE_LENGTH];
    int endIndex = aOffset + aLength;
    int lineLength;

    for (int offs = aOffset; offs < endIndex; offs += lineLength) {
      if ((endIndex - offs) < BYTES_PER_LINE) {
        lineLength = (endIndex - offs);
      } else {
        lineLength = BYTES_PER_LINE;
      }

      // Offsets start at aOffset, so a dump of a slice prints the slice's positions in the array.
      String offsetName =
        Integer.toHexString(offs + (keepOffset ? currentOffset : 0));

      int i;
      // Pad the offset with leading zeros.
      for (i = 0; i < 8 - offsetName.length(); i++) {
        lineChar[i] = '0';
      }

      // Hexificera index.
      for (i = 0; i < offsetName.length(); i++) {
        lineChar[i + 8 - offsetName.length()] = offsetName.charAt(i);
      }

      lineChar[9] = ' ';
      lineChar[8] = ' ';
      int pos = 10;

      // Hexificera bytes.
      for (i = offs; i < offs + lineLength; i++) {
        lineChar[pos++] = hexcodes[(aBytes[i] >> 4) & 0x0F];
        lineChar[pos++] = hexcodes[aBytes[i] & 0x0F];
        lineChar[pos++] = ' ';
      }
      for (i = pos; i < 60; i++) {
        lineChar[i] = ' ';
      }

      // Ascificera bytes.
      lineChar[60] = '[';
      lineChar[61] = ' ';

      for (int j = 0; j < BYTES_PER_LINE; j++) {
        int charOffset = 62 + j;
        if (j < lineLength) {
          // Only the printable range 32-126 is shown as is. Control characters and negative bytes
          // appear as '.'.
          if (aBytes[offs + j] >= 32 &&
            aBytes[offs + j] <= 126) {
            lineChar[charOffset] = (char)aBytes[offs + j];
          } else {
            lineChar[charOffset] = '.';
          }
        } else {
          lineChar[charOffset] = ' ';
        }
      }
      lineChar[78] = ' ';
      lineChar[79] = ']';
      os.println(lineChar);
    }
    if (keepOffset) {
      // The offset grows by the whole length even when several lines were printed, so the next
      // call continues where this one ended.
      currentOffset += aLength;
    }
  }

  public void usePersistentOffset(boolean aKeepOffset) {
    keepOffset = aKeepOffset;
  }

  public void setCurrentOffset(int aCurrentOffset) {
    currentOffset = aCurrentOffset;
  }

  public int getCurrentOffset() {
    return currentOffset;
  }

}
