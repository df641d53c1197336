/*
 * A parameter whose value is a name plus raw bytes, sent as the ASCII name, an equals sign and
 * then the value bytes. The byte-array constructor decodes that form with parseTaggedValue, and
 * getBytesValue rebuilds it.
 */
package se.jalrelin.nbs.serverclient;

import java.io.ByteArrayOutputStream;

/**
 * Message parameter holding a tagged value, encoded as
 * the name, an equals sign and the value bytes.
 */
public class TaggedMessageParam extends ServerMessageParam {
  
  String myName = null;
  byte[] myValue = null;
  
  public TaggedMessageParam(int id) {
    myId = id;
    myType = TYPE_TAGGED;
  }

  public TaggedMessageParam(int id,
                            byte[] tagBytes) {
    myId = id;
    myType = TYPE_TAGGED;
    parseTaggedValue(tagBytes);
  }
 
  public TaggedMessageParam(int id,
                            String name, byte[] value) {
    myId = id;
    myType = TYPE_TAGGED;
    myName = name;
    myValue = value;
  }

  public void setValue(String name, byte[] value) {
    myName = name;
    myValue = value;
  }

  public String getName() {
    return myName;
  }

  public byte[] getValue() {
    return myValue;
  }
  
  /**
   * Overrides the base getter to build the encoding on every call; for example, name "a" with
   * value {1,2} gives 'a','=',1,2. Errors are swallowed, so a null name yields an empty array, and
   * a null value yields only the name and '='.
   */
  public byte[] getBytesValue() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      baos.write(myName.getBytes("US-ASCII"));
      baos.write("=".getBytes("US-ASCII"));
      baos.write(myValue);
    } catch (Exception e) {
    }
    return baos.toByteArray();
  }

  void parseTaggedValue(byte[] tagBytes) {
    try {
      String tagStr = new String(tagBytes, "US-ASCII");
      String equalsSign = "=";
      // The split is at the first '=', so the value bytes may themselves contain '='. With no '=',
      // pos is -1, substring throws, and both fields stay null.
      int pos = tagStr.indexOf(equalsSign);
      String name = tagStr.substring(0, pos);
      int valuePos = pos + equalsSign.length();
      ByteArrayOutputStream value = new ByteArrayOutputStream();
      // The character index is reused as a byte offset, which holds because US-ASCII decoding
      // turns each byte into exactly one char.
      value.write(tagBytes, valuePos, tagBytes.length - valuePos);
      
      myName = name;
      myValue = value.toByteArray();
    } catch (Exception e) {
    }
  }
  
}
