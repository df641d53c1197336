/*
 * Builds key policies from configuration and hands them out as a Vector or as one ASN.1 SEQUENCE.
 * The constructor must run first because it sets the logger. Then init reads each "keypolicies"
 * list item and turns it into a KeyPolicy through parseKeyPolicy. The key infos of every policy
 * come from the CMS provider's key algorithms when a provider is given, and otherwise from the
 * item's "keypolicy.keyinfos" entries. Key usage, synch, passphrase restrictions and passphrase
 * required are parsed from each item as well. toASN1Object encodes the stored policies in order.
 */
package se.jalrelin.nbs.server.keypolicy;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.cms.CmsException;
import se.jalrelin.cms.CmsIfc;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.KeyInfo;
import se.jalrelin.nbs.asn1.KeyPolicy;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.nbs.util.KeyUsageParser;
import se.jalrelin.pki.KeyAlgorithm;
import se.jalrelin.util.Base64;

public class KeyPolicyModule
{
   /**
    * Stays null until init parses at least one policy, so toASN1Object throws and getKeyPolicies
    * returns null before that.
    */
   protected Vector myKeyPolicies = null;
   /**
    * When set, it overrides any key infos in the configuration for every policy.
    */
   protected CmsIfc myCmsProvider = null;
   protected Logger myLog = null;
   
   /**
    * Constructure, creates the logger used in the class.
    */
   public KeyPolicyModule()
   {
      myLog = Logger.getLogger(KeyPolicyModule.class.getName());
   }
   
   /**
    * This is the method initializing the object. It must be
    * called aftetr the constructur has been called to set the
    * mandatory logger. The method should only be called once on
    * a KeyPolicyModule object.
    * @param props
    * @param cmsProvider
    */
   public void init(CanonicProperties props, CmsIfc cmsProvider) throws NBSCoreServerException
   {
      myCmsProvider = cmsProvider;
      Vector policies = new Vector();
      Iterator it = CanonicPropertiesUtil.getListItems(props, "keypolicies", null);
      // With no policies configured the method returns early, so myKeyPolicies is left as it was,
      // normally null, while the provider is still stored.
      if(!it.hasNext())
         return;
      while(it.hasNext())
      {
         CanonicProperties prop = (CanonicProperties) it.next();
         KeyPolicy kp = parseKeyPolicy(prop);
         policies.add(kp);
      }
      // Assigned only after every item has parsed, so an exception thrown by any policy leaves the
      // previous value untouched.
      myKeyPolicies = policies;
   }
   
   /**
    * Returns the initialized key policies as an asn.1 SEQUENCE.
    */
   public ASN1Object toASN1Object() throws KeyPolicyPropertyException
   {
      if(myKeyPolicies == null)
         throw new KeyPolicyPropertyException("No key policies defined");
      SEQUENCE seq = new SEQUENCE();
      Enumeration it = myKeyPolicies.elements();
      while(it.hasMoreElements())
      {
         KeyPolicy kp = (KeyPolicy) it.nextElement();
         try
         {
            // Components are added in Vector order, so the SEQUENCE keeps the order of the
            // configured list.
            seq.addComponent(kp.toASN1Object());
         } catch (CodingException ce)
         {
            throw new KeyPolicyPropertyException("IAIK coding exception"+ce.toString());
         }
      }
      return seq;
   }
   
   public Vector getKeyPolicies()
   {
      // Returns the field itself rather than a copy, so changes made by the caller alter the
      // policies that toASN1Object later encodes.
      return myKeyPolicies;
   }
   
   protected KeyPolicy parseKeyPolicy(CanonicProperties props) throws KeyPolicyPropertyException, NBSConfigException
   {
      // initial values are replaced by the parsed settings below
      KeyPolicy kp = new KeyPolicy(null, 0, 3, 0);
      // The CMS provider takes precedence, and the "keypolicy.keyinfos" entries of props are then
      // never read.
      if(myCmsProvider != null)
      {
         KeyInfo infos[] = getKeyInfosFromCms();
         kp.setKeyInfos(infos);
      }
      else
      {
         KeyInfo infos[] = parseKeyInfos(props);
         kp.setKeyInfos(infos);
      }
      // Yields null when no key usage is configured.
      KeyUsage keyUsage = parseKeyUsage(props);
      kp.setKeyUsage(keyUsage);
      int synch = parseSynch(props);
      kp.setSynch(synch);
      int passphraseRestrictions = parsePassphraseRestrictions(props);
      kp.setPassphraseRestrictions(passphraseRestrictions);
      int passphraseRequired = parsePassphraseRequired(props);
      kp.setPassphraseRequired(passphraseRequired);
      return kp;
   }
   
   protected KeyInfo[] parseKeyInfos(CanonicProperties props) throws KeyPolicyPropertyException, NBSConfigException
   {
      Vector infos = new Vector();
      Iterator it = CanonicPropertiesUtil.getListItems(props, "keypolicy.keyinfos", null);
      if(!it.hasNext())
      {
         KeyPolicyPropertyException kppe = new KeyPolicyPropertyException("No key infos defined");
         myLog.error(kppe.toString());
         throw kppe;
      }
      while(it.hasNext())
      {
         CanonicProperties kiProps = (CanonicProperties) it.next();
         KeyInfo ki = parseKeyInfo(kiProps);
         infos.add(ki);
      }
      // Copies the Vector into an array in insertion order, which is the order of the configured
      // list.
      KeyInfo[] kInfos = new KeyInfo[infos.size()];
      int i = 0;
      for(Iterator itt = infos.iterator();itt.hasNext();i++)
         kInfos[i] = (KeyInfo) itt.next();
      return kInfos;
   }
   
   protected KeyInfo[] getKeyInfosFromCms() throws KeyPolicyPropertyException
   {
      KeyAlgorithm[] keyAlgs = null;
      KeyInfo[] keyInfos = null;
      try
      {
         keyAlgs = myCmsProvider.getKeyAlgorithms();
         // A null or empty algorithm array leaves keyInfos null, and that null is stored on the
         // policy without an error.
         if ((null != keyAlgs) && (keyAlgs.length > 0))
         {
            keyInfos = new KeyInfo[keyAlgs.length];
            for (int i = 0; i < keyAlgs.length; i++)
            {
               // Any algorithm other than RSA or DSA makes getAlgorithmId throw, which aborts the
               // whole policy and therefore init.
               keyInfos[i] = new KeyInfo(getAlgorithmId(keyAlgs[i]));
            }
         }
      } catch (CmsException e)
      {
         myLog.error("Can't get algorithms from the CmsProvider "+e.getMessage());
         myLog.debug(MpsLogCategory.exceptionStackTrace(e));
         throw new KeyPolicyPropertyException("Can't get algorithms from the CmsProvider  - "  +e.getMessage());
      }
      return keyInfos;
   }
   
   protected AlgorithmID getAlgorithmId(KeyAlgorithm keyAlg) throws KeyPolicyPropertyException
   {
      switch(keyAlg.getKeyID())
      {
         case KeyAlgorithm.KEYID_RSA:
            return AlgorithmID.rsa;
         case KeyAlgorithm.KEYID_DSA:
            return AlgorithmID.dsa;
         default:
            throw new KeyPolicyPropertyException("Invalid key algorithm");
            
      }
   }
   
   protected KeyUsage parseKeyUsage(CanonicProperties props) throws KeyPolicyPropertyException
   {
      String keyUsageStr = props.getProperty("keypolicy.keyusage");
      KeyUsage ku = null;
      // A missing setting gives null rather than a default key usage.
      if(keyUsageStr == null)
         return ku;
      try
      {
         ku = KeyUsageParser.parseKeyUsage(keyUsageStr);
      } catch (NBSCoreServerException ucse)
      {
         throw new KeyPolicyPropertyException(ucse.getMessage());
      }
      return ku;
   }
   
   protected int parseSynch(CanonicProperties props) throws NBSConfigException
   {
      // The setting defaults to true, and the encoding is inverted: true becomes 0 and false
      // becomes 1, so an unset synch gives 0.
      boolean synch = CanonicPropertiesUtil.getBooleanSetting(props, "keypolicy.synch", Boolean.TRUE, myLog);
      if(synch)
         return 0;
      return 1;
   }
   
   protected int parsePassphraseRestrictions(CanonicProperties props) throws KeyPolicyPropertyException
   {
      try
      {
         String restrictions[] = { "none",
                                   "low",
                                   "medium",
                                   "high" };
         Integer values[] = { new Integer(0),
                              new Integer(1),
                              new Integer(2),
                              new Integer(3) };
         // Maps "none", "low", "medium" and "high" to 0 through 3 by their position in the two
         // arrays, so "medium" gives 2 and the default "high" gives 3.
         Integer res = (Integer) CanonicPropertiesUtil.getStringMappedValue(props, "keypolicy.passphraseRestrictions", restrictions, values, "high", myLog);
         return res.intValue();
      } catch(NBSConfigException nbsce)
      {
         // Only NBSConfigException is translated here, and its message is replaced by a fixed one.
         throw new KeyPolicyPropertyException("Invalid password restrictions");
      }
   }
   
   protected int parsePassphraseRequired(CanonicProperties props) throws NBSConfigException
   {
      // Uses the same inverted encoding as parseSynch, so an unset or true setting gives 0 and
      // false gives 1.
      boolean required = CanonicPropertiesUtil.getBooleanSetting(props, "keypolicy.passphraseRequired", Boolean.TRUE, myLog);
      if(required)
         return 0;
      return 1;
   }
   
   protected KeyInfo parseKeyInfo(CanonicProperties props) throws KeyPolicyPropertyException
   {
      String oid = null;
      String algorithmParameters = null;
      AlgorithmID algId = null;
      KeyInfo ki = new KeyInfo(null, null);
      // The algorithm defaults to "rsa", and the comparisons below ignore case, so "RSA" and "Dsa"
      // also match.
      oid = props.getProperty("keyinfo.algid.oid", "rsa");
      algorithmParameters = props.getProperty("keyinfo.algid.param");
      String keyLength = props.getProperty("keyinfo.keylength");
      if(oid.compareToIgnoreCase("rsa") == 0)
      {
         algId = AlgorithmID.rsa;
         // For RSA a key length is mandatory, because a missing value reaches parseKeyLength as
         // null and fails there.
         Integer intKeyLength = parseKeyLength(keyLength);
         ki.setKeyLength(intKeyLength);
      }
      else if(oid.compareToIgnoreCase("dsa") == 0)
      {
         algId = AlgorithmID.dsa;
         // DSA takes optional base64 DER parameters, set on an identifier of this key info's own.
         // Any configured key length is ignored.
         if(algorithmParameters != null)
         {
            ASN1Object asn1 = decodeAlgorithmParameters(algorithmParameters);
            algId = new AlgorithmID(new ObjectID("1.2.840.10040.4.1"), asn1);
         }
      }
      else
      {
         ObjectID oi = null;
         try
         {
            // Builds the ObjectID and DER-encodes it to check that the string is a usable dotted
            // OID; any exception from either step is reported as an unknown algorithm.
            oi = new ObjectID(oid);
            DerCoder.encode(oi);
         } catch(Exception e)
         {
            KeyPolicyPropertyException kppe = new KeyPolicyPropertyException("Unknown algorithm idenfifier specified: "+oid);
            myLog.error(kppe.toString());
            throw kppe;
         }
         ASN1Object asn1 = null;
         if(algorithmParameters != null)
            asn1 = decodeAlgorithmParameters(algorithmParameters);
         // For a custom OID the parameters are optional, and asn1 stays null when none are
         // configured.
         algId = new AlgorithmID(oi, asn1);
         // Unlike RSA, a custom algorithm accepts a missing key length and leaves it unset.
         if(keyLength != null)
         {
            Integer intKeyLength = parseKeyLength(keyLength);
            ki.setKeyLength(intKeyLength);
         }
      }
      ki.setAlgId(algId);
      return ki;
   }
   
   Integer parseKeyLength(String keyLength) throws KeyPolicyPropertyException
   {
      Integer intKeyLength;
      try
      {
         // For example "2048" gives 2048, while null, "" or "2k" throw and are reported as a
         // missing or invalid key length.
         intKeyLength = new Integer(keyLength);
      } catch (Exception e)
      {
         KeyPolicyPropertyException kppe = new KeyPolicyPropertyException("No key length specified or invalid format of key length");
         myLog.error(kppe.toString());
         throw kppe;
      }
      return intKeyLength;
   }
   
   protected ASN1Object decodeAlgorithmParameters(String algorithmParameters) throws KeyPolicyPropertyException
   {
      byte[] data = null;
      try
      {
         // Decoding happens in two stages, base64 text to bytes and then bytes to DER, and each
         // stage logs and throws with its own message containing the input.
         data = Base64.decode(algorithmParameters.toCharArray());
      } catch (Exception e)
      {
         KeyPolicyPropertyException kppe = new KeyPolicyPropertyException("Failed to base64 decode algoritm parameter - "  +algorithmParameters);
         myLog.error(kppe.toString());
         throw kppe;
      }
      ASN1Object asn1 = null;
      try
      {
         // Only the first DER object in the decoded bytes is read and returned.
         asn1 = DerCoder.decode(new ByteArrayInputStream(data));
      } catch (CodingException ce)
      {
         KeyPolicyPropertyException kppe = new KeyPolicyPropertyException("Failed to asn.1 decode algorithm parameter - "  +algorithmParameters);
         myLog.error(kppe.toString());
         throw kppe;
      } catch (IOException ioe)
      {
         KeyPolicyPropertyException kppe = new KeyPolicyPropertyException("File operation failed - "  +ioe.toString());
         myLog.error(kppe.toString());
         throw kppe;
      }
      return asn1;
   }
}
