/*
 * Holds one typed message parameter keyed by an integer id, where each public constructor sets the
 * type code that matches the single value field it fills. Equality and hashing look only at the
 * id, so parameters with the same id but different values compare equal.
 */
package se.jalrelin.nbs.serverclient;

/**
 * Simple class that represents a parameter in the messages
 * exchanged between the server and the client.
 */
public class ServerMessageParam implements ServerMessageParams {
  public static final int TYPE_STRING = 0;
  public static final int TYPE_BYTES = 1;
  public static final int TYPE_INT = 2;
  public static final int TYPE_TAGGED = 3;

  int myType;
  int myId;
  String myString;
  byte[] myBytes;
  int myInt;
  
  /**
   * Leaves id 0 and type TYPE_STRING; subclasses such as TaggedMessageParam rely on it and set
   * their own id and type.
   */
  ServerMessageParam() {}

  public ServerMessageParam(int id, String value) {
    myType = TYPE_STRING;
    myId = id;
    myString = value;
  }

  public ServerMessageParam(int id, byte[] value) {
    myType = TYPE_BYTES;
    myId = id;
    myBytes = value;
  }

  public ServerMessageParam(int id, int value) {
    myType = TYPE_INT;
    myId = id;
    myInt = value;
  }

  public boolean equals(Object o) {
    // The argument is cast without a type check, so it must be a ServerMessageParam.
    ServerMessageParam x = (ServerMessageParam)o;
    return myId == x.getId();
  }
  public int hashCode() {
    return myId;
  }

  public int getId() {
    return myId;
  }

  public int getType() {
    return myType;
  }
  
  public String getStringValue() {
    return myString;
  }

  public byte[] getBytesValue() {
    return myBytes;
  }

  public int getIntValue() {
    return myInt;
  }
}
