/*
 * Builds and reads license text holding a start time, a number of valid days, a product, a version
 * and a component. generate DER-encodes these fields as a SEQUENCE, encrypts the result with 3DES
 * in ECB mode and wraps it in Base64 between two marker lines. decode, which load also calls, runs
 * the same steps in reverse and then derives the end of the validity period, which isValid checks.
 * setKey must be called before either direction, because both cipher helpers read myKey.
 */
package se.jalrelin.util;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.security.cipher.SecretKey;
import iaik.security.provider.IAIK;
import iaik.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;

public class BiLicense {
  protected Logger myLog =
    Logger.getLogger(BiLicense.class.getName());

  protected SEQUENCE myLicense;
  protected Key myKey;
  protected int myValidDays;
  protected Date myValidFrom;
  protected Date myValidUntil;
  protected boolean myIsValid = false;
  protected String myComponent;
  protected String myProduct;
  protected String myVersion;

  protected String myLicenseString;

  /**
   * A single shared formatter both writes and parses the start time, so the two sides match. The
   * 'Z' is literal text, and the digits follow the formatter's default time zone.
   */
  protected static SimpleDateFormat myDateFormat =
    new SimpleDateFormat("yyyyMMddHHmmss'Z'");

  protected final static String BEGIN_LICENSE =
    "----- BEGIN BLUEICE LICENSE -----";

  protected final static String END_LICENSE = 
    "----- END BLUEICE LICENSE -----";

  protected final static String ALGORITHM_NAME =
    "3DES/ECB/PKCS5Padding";

  // Constructor.
  public BiLicense(String aProduct, String aVersion, String aComponent) {
    setProduct(aProduct);
    setVersion(aVersion);
    setComponent(aComponent);
  }

  public BiLicense() { }

  // Decodes a license and returns the binary contents: 
  protected byte[] b64Decode(String aLicense) {
    int beginIndex;
    int endIndex;
    byte[] licenseDer;

    try {
      beginIndex = aLicense.indexOf(BEGIN_LICENSE);
      endIndex = aLicense.indexOf(END_LICENSE);
      licenseDer = null;
      // Only the trimmed text between the two markers is decoded, so surrounding lines are
      // ignored. The result is null when either marker is missing or decoding throws.
      if (beginIndex != -1 && endIndex != -1) {
        licenseDer = Util.Base64Decode(
          aLicense.substring(BEGIN_LICENSE.length() + beginIndex,
                             endIndex).trim().getBytes());
      }
    } catch (Exception e) {
      myLog.error("Unable to base64 decode license: " + e.getMessage());
      licenseDer = null;
    }
    
    return licenseDer;
  }
  
  protected String b64Encode(byte[] aBinary) {
    byte[] licenseB64 = Util.Base64Encode(aBinary);

    // The marker lines written here are the ones b64Decode searches for.
    return BEGIN_LICENSE + "\n" + new String(licenseB64) + "\n" + END_LICENSE + "\n";
  }

  /**
   * On a GeneralSecurityException this helper and encrypt log the error and return null instead of
   * throwing.
   */
  protected byte[] decrypt(byte[] aLicense) {
    byte[] result;

    try {
      Cipher cc = Cipher.getInstance(ALGORITHM_NAME);

      cc.init(Cipher.DECRYPT_MODE, myKey);

      result = cc.doFinal(aLicense);
    } catch (GeneralSecurityException gse) {
      myLog.error("Unable to decrypt license, GeneralSecurityException: " +
                  gse.getMessage());
      result = null;
    }

    return result;
  }

  protected byte[] encrypt(byte[] aToEncrypt) {
    byte[] result;

    try {
      Cipher c = Cipher.getInstance(ALGORITHM_NAME);
      c.init(Cipher.ENCRYPT_MODE, myKey);
      result = c.doFinal(aToEncrypt);
    } catch (GeneralSecurityException gse) {
      myLog.error("Unable to encrypt license, GeneralSecurityException: " +
                  gse.getMessage());
      result = null;
    }

    return result;
  }

  public boolean load(File aLicenseFile) throws IOException {
    FileInputStream inputStream = new FileInputStream(aLicenseFile);
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream));

    String licenseFileB64 = new String();
    String line = new String();

    // Each line is preceded by "\r\n", so the text starts with a line break. This does no harm,
    // because only the part between the markers is decoded.
    while (null != (line = reader.readLine())) {
      licenseFileB64 = licenseFileB64 + "\r\n" + line;
    }

    myLicenseString = licenseFileB64;
    inputStream.close();
    
    return decode(licenseFileB64);
  }

  public void setKey(byte[] aKey) {
    myKey = new SecretKey(aKey, "RAW");
  }

  public void setValidDays(int aValidDays) {
    myValidDays = aValidDays;
  }

  public int getValidDays() {
    return myValidDays;
  }

  public void setValidFrom(Date aValidFrom) {
    myValidFrom = aValidFrom;
  }
  
  public Date getValidFrom() {
    return myValidFrom;
  }

  public void setProduct(String aProduct) {
    myProduct = aProduct;
  }

  public String getProduct() {
    return myProduct;
  }

  public void setComponent(String aComponent) {
    myComponent = aComponent;
  }

  public String getComponent() {
    return myComponent;
  }

  public void setVersion(String aVersion) {
    myVersion = aVersion;
  }

  public String getVersion() {
    return myVersion;
  }

  public boolean isValid() {
    Date now;

    // A negative number of valid days means an unlimited license
    if (myValidDays < 0) {
      return true;
    }
    
    now = new Date();
    // Both bounds are strict. myValidUntil is set only by decode, so a non-negative day count
    // needs a successful decode or load first. Example: a start 31 days back with 30 valid days
    // ended one day ago, so the result is false.
    myIsValid = ((now.before(myValidUntil)) && (now.after(myValidFrom)));

    return myIsValid;
  }

  // DER encode the license:
  protected byte[] derEncode() {
    // The component order is the format: derDecode reads indices 0 to 4 in this same order, so any
    // change must be made in both places.
    myLicense = new SEQUENCE();
    myLicense.addComponent(new GeneralizedTime(myDateFormat.format(getValidFrom())));
    myLicense.addComponent(new INTEGER(getValidDays()));
    myLicense.addComponent(new UTF8String(getProduct()));
    myLicense.addComponent(new UTF8String(getVersion()));
    myLicense.addComponent(new UTF8String(getComponent()));

    return DerCoder.encode(myLicense);
  }

  protected void derDecode(byte[] anDerRepresentation)
    throws CodingException, ParseException {
    // The casts throw when the structure or the component types differ. Fields assigned before a
    // failing step keep their new values.
    myLicense = (SEQUENCE)DerCoder.decode(anDerRepresentation);
    setValidFrom(myDateFormat.parse((String)
      ((GeneralizedTime)myLicense.getComponentAt(0)).getValue()));
    setValidDays(((BigInteger)((INTEGER)myLicense.getComponentAt(1)).getValue()).intValue());
    setProduct((String)((UTF8String)myLicense.getComponentAt(2)).getValue());
    setVersion((String)((UTF8String)myLicense.getComponentAt(3)).getValue());
    setComponent((String)((UTF8String)myLicense.getComponentAt(4)).getValue());
  }

  public String generate(int aValidDays, Date aValidFrom) throws IOException {
    // The constraints
    setValidDays(aValidDays);
    setValidFrom(aValidFrom);

    // The fields must be set before encoding, since derEncode reads them through the getters.
    myLicenseString = b64Encode(encrypt(derEncode()));

    return myLicenseString;
  }

  public boolean decode(String aLicense) {
    boolean result;

    try {
      // Any exception from the Base64, cipher or DER steps makes the result false.
      derDecode(decrypt(b64Decode(aLicense)));
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(getValidFrom());
      // The end is the start plus the day count as calendar days. For example, a start plus 30
      // days lands 30 calendar days later.
      cal.add(Calendar.DAY_OF_MONTH, getValidDays());
      myValidUntil = cal.getTime();
      result = true;
    } catch (Exception e) {
      result = false;
    }
    
    return result;
  }

  public String getLicenseString() {
    return myLicenseString;
  }

  /**
   * Only load and generate set this string, so after decode alone the result is null.
   */
  public String toString() {
    return myLicenseString;
  }

  public String getString() {
    // Needs myValidFrom to be set, because it calls toString on it.
    return
        "Starting time:\t" + myValidFrom.toString() + "\n" +
        "Validity:\t" +
        (myValidDays < 0 ? "(unlimited)\n" : "" + myValidDays + " days\n") +
        "Product:\t" + myProduct + "\n" +
        "Version:\t" + myVersion + "\n" +
        "Component:\t" + myComponent;        
  }

  // Test function:
  static public void main(String argv[]) {
    try {
      IAIK.addAsProvider();

      byte[] key;
      KeyGenerator keyGenerator = KeyGenerator.getInstance("3DES", "IAIK");
      keyGenerator.init(new SecureRandom());
      key = ((SecretKey)keyGenerator.generateKey()).getEncoded();
      HexDumper dump = new HexDumper(System.out);

      // The generated key is only printed. The licenses below use the byte array assigned next.
      dump.dumpBytes(key);
      
      key = "Don't bother obfuscating".getBytes();

      BiLicense l = new BiLicense("Test", "1.0", "Base");
      l.setKey(key);
      GregorianCalendar g = new GregorianCalendar();
      g.setTime(new Date());
      // A start 31 days ago with 30 valid days makes the round trip decode successfully while
      // isValid reports false.
      g.add(Calendar.DAY_OF_MONTH, -31);

      String licenseFile = l.generate(30, g.getTime());
      System.out.println("License: \n" + licenseFile);

      l = new BiLicense("Test", "1.0", "Base");
      l.setKey(key);
      System.out.println("Decoding result: " + l.decode(licenseFile));
      System.out.println(l.toString());
      System.out.println("IsValid: " + l.isValid());

      System.out.println("Valid from: " + l.getValidFrom());
      System.out.println("Valid days: " + l.getValidDays());
    } catch (Exception e) {
      System.out.println("Exception: " + e.getMessage());
    }
  }
}
