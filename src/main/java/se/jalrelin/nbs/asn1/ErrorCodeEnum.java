package se.jalrelin.nbs.asn1;

/**
 * Codes carried as the ENUMERATED first element of an ErrorResponse. They are written as-is, so
 * renumbering changes what the other side receives.
 */
public interface ErrorCodeEnum
  extends EnumConstants
{
  /** If the client used an unknown or unsupported algorithm. */
  public static final int ERROR_CODE_ALGORITHM_NOT_SUPPORTED = 0;
  /** If the user cancelled the process. */
  public static final int ERROR_CODE_USER_CANCELLED = 1;
  /** If the message was malformated for some reason. */
  public static final int ERROR_CODE_BAD_MESSAGE = 2;
  /** If the received message body was not of the expected type. */
  public static final int ERROR_CODE_BAD_MESSAGE_TYPE = 3;
  /** If no suitable key was found in response to a key request. */
  public static final int ERROR_CODE_NO_KEY_FOUND = 4;
  /** If a challenge from the other end could not be handled. */
  public static final int ERROR_CODE_BAD_CHALLENGE = 5;
  /** If a message with an unsupported version-number was received. */
  public static final int ERROR_CODE_BAD_MESSAGE_VERSION = 6;
  /** If the request could not be handled due to some unspecified reason. */
  public static final int ERROR_CODE_UNSPECIFIED = 7;
  /** If a complete certificate chain could not be built. */
  public static final int ERROR_CODE_CHAIN_CREATION_FAILED = 8;
}
