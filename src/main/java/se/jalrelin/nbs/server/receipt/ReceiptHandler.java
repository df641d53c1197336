/*
 * Turns a receipt payload into a signed CMS receipt for the client to store, and checks signed
 * receipts the client sends back, copying their fields into a server message. init loads the
 * signing private key, its certificate and the chain to embed, either from a PKCS#12 file or from
 * a key store of a named provider, and picks the digest algorithm. Only after init succeeds do the
 * create and handle methods run; until then each throws. Every step after init reads the key,
 * certificate, chain, digest names, service identifier and verifier that init sets.
 */
package se.jalrelin.nbs.server.receipt;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs7.Content;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.ClientFields;
import se.jalrelin.nbs.asn1.CmsReceipt;
import se.jalrelin.nbs.asn1.CmsReceiptContents;
import se.jalrelin.nbs.asn1.GetReceiptRequest;
import se.jalrelin.nbs.asn1.GetReceiptResponse;
import se.jalrelin.nbs.asn1.MessageBody;
import se.jalrelin.nbs.asn1.MessageHeader;
import se.jalrelin.nbs.asn1.MultipassMessage;
import se.jalrelin.nbs.asn1.Receipt;
import se.jalrelin.nbs.asn1.ReceiptHints;
import se.jalrelin.nbs.asn1.ServerFields;
import se.jalrelin.nbs.asn1.StoreReceiptRequest;
import se.jalrelin.nbs.asn1.StoreReceiptResponse;
import se.jalrelin.nbs.server.AppLogicModuleIfc;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.server.validation.SignatureVerifier;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.util.AuditFormatter;
import se.jalrelin.nbs.util.ServiceProperties;
import se.jalrelin.util.Base64;
import se.jalrelin.util.ui.AskPassphrase;

public class ReceiptHandler
	 implements AppLogicModuleIfc
	{
	/**
	 * Values written into the PARAM_REC_RES_STORED parameter by handleStoreReceiptResp, depending
	 * on whether the client reports the receipt as stored.
	 */
	public static final String USER_ACCEPTED							= "TRUE";
   public static final String USER_DENIED								= "FALSE";
   /**
    * Life-cycle values for state: init only does work while state is CREATED, and the request and
    * response methods refuse to run unless it is INITIALIZED.
    */
   private static final int CREATED										= 0;
   private static final int INITIALIZED								= 1;

	/**
	 * Keys read from the service properties passed to init; KEYSTOREFILE is not read by the shown
	 * code.
	 */
	private static final String HASHALG = "receipt.HashAlgorithm";
	private static final String USEP12  = "receipt.usePKCS12File";
	private static final String FILENAME = "receipt.keyStore.fileName";
	private static final String KEY_ALIAS = "receipt.keyStore.KeyAlias";
	private static final String PASSWORD = "receipt.keyStore.password";
	private static final String KEYSTOREFILE = "keyStoreFileName";
	private static final String CERTCHAIN = "receipt.certChain";
	private static final String SERVICEID = "service.identifier";


	/**
	 * Provider settings for the key store branch of init; without a provider name that branch
	 * leaves the handler uninitialized.
	 */
	private static final String PROVIDER_CLASS_NAME = "receipt.provider.className";
	private static final String PROVIDER_NAME       = "receipt.provider.Name";
	private static final String PROVIDER_TYPE       = "receipt.provider.type";

	/**
	 * Accepted values of receipt.certChain, compared ignoring case; CHAIN_ALL, like any other
	 * value or no value, keeps the whole chain.
	 */
	private static final String CHAIN_INTERMEDIATE  = "intermediate";
	private static final String CHAIN_ALL           = "all";
	private static final String CHAIN_NO            = "no";

	/**
	 * Accepted values of receipt.HashAlgorithm, compared ignoring case; SHA and SHA1 map to the
	 * same digest.
	 */
	private static final String MD5  = "MD5";
	private static final String SHA  = "SHA";
	private static final String SHA1 = "SHA1";

	/**
	 * Holds CREATED or INITIALIZED; moves to INITIALIZED at most once, at the end of a successful
	 * init.
	 */
	private int                      state;

	/**
	 * All certificates from the PKCS#12 bags, searched for the one whose public key matches
	 * myPrivKey.
	 */
	private X509Certificate[]		     myCertSet	        = null;
	/**
	 * Certificates placed in every signed receipt, signer first; its length follows the
	 * receipt.certChain preference.
	 */
	private X509Certificate[]        myOrderedChain     = null;
	private X509Certificate  		     mySigningCert		  = null;
	/**
	 * Signs receipts; init only accepts RSA or DSA keys.
	 */
	private PrivateKey               myPrivKey          = null;
	private Logger					     myLog 				  = null;
	private Logger				      	  auditLog 			  = null;
	/**
	 * Digest name and its object identifier, used together to build the AlgorithmID of each
	 * SignerInfo.
	 */
	private String					     myHashAlgID 		  = null;
	private String						  myHashObjectId		  = null;
	/**
	 * Prefixed to log lines and written into each receipt's contents as the service identifier.
	 */
	private String                   serviceID          = null;
	/**
	 * Checks signatures and certificate chains of receipts sent back by the client.
	 */
	private SignatureVerifier        mySignatureVerifier= null;

	public ReceiptHandler() {
		state = CREATED;
	}

	/**
	* property receipt.keyStore.fileName points out the key store location
	* property receipt.keyStore.password is the key store password
	* property receipt.keyStore.KeyAlias the alias to private key used for signing receipt
	*/
	public void init( CanonicProperties props )
	throws NBSCoreServerException
	{
		// A second call after the handler is INITIALIZED, or after a call that ended in an
		// exception, does nothing because only the CREATED state is handled.
		if( state == CREATED )
		{
			// Diagnostics go to myLog, while signing and verification outcomes go to the separate
			// audit logger.
			myLog = MpsLogCategory.getLogger(ReceiptHandler.class.getName());
			auditLog = Logger.getLogger("nbs.audit");

			myLog.info(  "Initializing receipt handler"  );

			// get service id for logging purposes
			serviceID = props.getProperty( SERVICEID );

			// Any value other than "true" in any case, including no value, selects the key store
			// branch further down.
			boolean usePKCS12File = "true".equalsIgnoreCase( props.getProperty(USEP12) );
			if( usePKCS12File )
			{
				// Load certificate and private key from PKCS#12 file

				mySignatureVerifier = new ReceiptVerifier();
				// The verifier is given the same properties with the "receipt" prefix, so its
				// settings sit beside the signing settings.
				mySignatureVerifier.init(props, "receipt");

				// In this branch a missing setting quietly defaults to SHA1, while an unrecognised
				// one is logged before falling back.
				myHashAlgID = props.getProperty(HASHALG);
				if (myHashAlgID == null)
				{
					myHashAlgID = "SHA1";
					myHashObjectId = "1.3.14.3.2.26";
				}
				else if (MD5.equalsIgnoreCase(myHashAlgID))
					myHashObjectId = "1.2.840.113549.2.5";
				else if(SHA.equalsIgnoreCase(myHashAlgID) || SHA1.equalsIgnoreCase(myHashAlgID))
					myHashObjectId = "1.3.14.3.2.26";
				else
				{
					myLog.info("Service: " + serviceID + "Unknown hash algorithm: " + myHashAlgID
									+ " Reverting to default: SHA-1." );
					myHashAlgID = "SHA1";
					myHashObjectId = "1.3.14.3.2.26";
				}

				String p12File = props.getProperty(FILENAME);

				// Without a configured password the user is prompted; any failure of the prompt
				// becomes a configuration error.
				String password = props.getProperty(PASSWORD);
	 			if( password == null )
				{
					try
					{
						password = AskPassphrase.show(p12File);
					} catch( Throwable t )
					{
						NBSConfigException nbe = new NBSConfigException( "No password found for: " + PASSWORD );
						handle( nbe, Priority.ERROR, myLog );
						throw( nbe );
					}
				}

				// The message names the password when it is missing, otherwise the file name; with
				// both missing it names the password.
				if( p12File == null || password == null )
				{
					String str = "missing: " + ((password == null) ? PASSWORD : FILENAME);
					NBSConfigException nbe = new NBSConfigException( str );
					handle( nbe, Priority.ERROR, myLog );
					throw( nbe );
				}

				InputStream is = null;
				PKCS12 pkcs12 = null;
				try
				{
					is = new FileInputStream( new File(p12File) );
					pkcs12 = new PKCS12( is );
					// The same password decrypts the whole file, both certificate bags and key
					// bag; every read or decrypt failure is reported with result 200 and the file
					// name.
					pkcs12.decrypt( password.toCharArray() );
					is.close();
				}
				catch (Exception e)
				{
					 throw new NBSCoreServerException(
						 		200,
						 	  "Error reading or decrypting PKCS#12 file: " + p12File);
				}

				// Only the private key of the key bag is used, so the file must hold the signing
				// key there.
				myCertSet = CertificateBag.getCertificates( pkcs12.getCertificateBags() );
				myPrivKey = pkcs12.getKeyBag().getPrivateKey();
				// For RSA the signing certificate is the first whose public modulus equals the
				// private key's modulus; the loop clears mySigningCert on each miss, so it stays
				// null when nothing matches.
				if (myPrivKey instanceof RSAKey)  {
					for (int i = 0; i < myCertSet.length; i++) {
						mySigningCert = myCertSet[i];
						if (mySigningCert.getPublicKey() instanceof RSAKey &&
							((RSAKey)mySigningCert.getPublicKey()).getModulus().equals(((RSAKey)myPrivKey).getModulus()) )
								break;
						mySigningCert = null;
					}
				}
				// A key that is neither RSA nor DSA runs neither loop, so mySigningCert stays null
				// and init fails just below.
				if (myPrivKey instanceof DSAKey)  {
					for (int i = 0; i < myCertSet.length; i++) {
						mySigningCert = myCertSet[i];
						// DSA keys match on the public value y = g^x mod p.
						if (mySigningCert.getPublicKey() instanceof DSAPublicKey &&
							((DSAPublicKey)mySigningCert.getPublicKey()).getY().equals(((DSAPrivateKey)myPrivKey).getParams().getG().modPow(
								((DSAPrivateKey)myPrivKey).getX(), ((DSAPrivateKey)myPrivKey).getParams().getP())) )
								break;
						mySigningCert = null;
					}
				}

				// A certificate that matches the private key is required before any chain is
				// built, because the chain starts from it.
				if( mySigningCert == null )
				{
					NBSConfigException e = new NBSConfigException( "Receipt: Found no certificate that match the private key" );
					handle( e, Priority.ERROR, myLog );
					throw( e);
				}

      		// With no receipt.certChain setting, or "all" or any other value, the bag's
      		// certificates go in as they are, in bag order.
      		myOrderedChain = myCertSet;

				// get prefs
				String chainpref = props.getProperty(CERTCHAIN);
				if( chainpref != null )
				{
					if( chainpref.equalsIgnoreCase(CHAIN_INTERMEDIATE) )
					{
						// Builds the chain signer first, following issuer DN to subject DN, with
						// one certificate fewer than the bag. Example: 3 certificates give an
						// array of 2, the signer and its issuer. A bag of one gives the signer
						// alone, and the chain ends early where the bag lacks the next issuer.
						myOrderedChain = new X509Certificate[ Math.max(myCertSet.length-1, 1) ];
						// index points at the last certificate placed; the signer always goes in
						// slot 0.
						int index = 0;
						myOrderedChain[ index ] = mySigningCert;
						// order the chain; assuming no (root) no selfsigned certs
						int found = -1;
						// found < index stops the search once a pass adds nothing, and index <
						// length-2 stops once the array is full. Example with 4 certificates: the
						// array holds 3, index can reach 2, and a pass that finds no issuer leaves
						// found equal to index.
						while( found < index && index < (myCertSet.length-2) )
						{
							found = index;
							// Matching compares the current certificate's issuer DN with each
							// certificate's subject DN and takes the first match.
							for( int k = 0;  k < myCertSet.length;  k++ )
							{
								if( myOrderedChain[ index ].getIssuerDN().equals(myCertSet[k].getSubjectDN()) )
								{
									index++;
									myOrderedChain[ index ] = myCertSet[k];
									break;
								}
							}
						}
						// When the search stopped early the unused tail of the array is cut off.
						// Example: 3 certificates but no issuer found leaves index 0, so the array
						// shrinks from 2 slots to 1.
						if( index < myOrderedChain.length-1 )
						{
							X509Certificate[] chain = new X509Certificate[ index+1 ];
							System.arraycopy( myOrderedChain, 0, chain, 0, index+1 );
							myOrderedChain = chain;
						}
					} else if( chainpref.equalsIgnoreCase(CHAIN_NO) )
					{
						// With "no" only the signing certificate travels with each receipt.
						myOrderedChain = new X509Certificate[ 1 ];
						myOrderedChain[ 0 ] = mySigningCert;
					}
				}

				// At debug level the whole certificate is logged; otherwise only its audit
				// summary.
				if (myLog.isDebugEnabled())
					myLog.debug("Service: " + serviceID + " Receipt signing cert: \n\r" + mySigningCert);
				else
					myLog.info("Service: " + serviceID + " Receipt signing cert: " + AuditFormatter.getCertAuditString(mySigningCert));

				// Returning here skips the key store branch below.
				state = INITIALIZED;
				return;

			} // if( usePKCS12File )



			// Reached only when PKCS#12 loading is not selected.
			try
			{
			  // Get the key store, look up the private key and certificate
			  // and chain

				String providerType = props.getProperty(PROVIDER_TYPE);
				String providerName = props.getProperty(PROVIDER_NAME);

				// A missing provider name means receipts are turned off; state stays CREATED, so
				// every later receipt call throws "not initialized".
				if( providerName == null )
				{
					myLog.info("Service: " + serviceID + "Not using receipts. Receipt handler not inialized."  );
					return;
				}

				// A missing provider type falls back to the "PKCS12" key store type of the named
				// provider.
				if( providerType == null )
				{
					myLog.info("Service: " + serviceID + "Provider type missing. Reverting to default: PKCS#12");
					providerType = "PKCS12";
				}

				mySignatureVerifier = new ReceiptVerifier();
				mySignatureVerifier.init(props, "receipt");

				// Unlike the PKCS#12 branch, a missing hash setting here is logged as unknown
				// before falling back to SHA1.
				myHashAlgID = props.getProperty(HASHALG);
				if (MD5.equalsIgnoreCase(myHashAlgID))
					myHashObjectId = "1.2.840.113549.2.5";
				else if(SHA.equalsIgnoreCase(myHashAlgID) || SHA1.equalsIgnoreCase(myHashAlgID))
					myHashObjectId = "1.3.14.3.2.26";
				else
				{
					myLog.info("Service: " + serviceID + " Unknown hash algorithm: " + myHashAlgID
									+ " Reverting to default: SHA-1." );
					myHashAlgID = "SHA1";
					myHashObjectId = "1.3.14.3.2.26";
				}

				// Throws NoSuchProviderException or KeyStoreException when the provider or type is
				// not available, both mapped to configuration errors below.
				KeyStore keyStore = KeyStore.getInstance( providerType, providerName);
				if (keyStore != null)
				{
					char[] passwd = null;
					FileInputStream is;

					// The key store file uses the same property as the PKCS#12 file name.
					String keyStoreFileName = props.getProperty(FILENAME);
					if( keyStoreFileName == null )
						throw( new NBSConfigException( "Missing: " + FILENAME ) );
					File keyStoreFile = new File( keyStoreFileName );

					String password = props.getProperty(PASSWORD);
					// tryagain controls the prompt loop and is only used when no password is
					// configured.
					boolean tryagain = true;
					if (password == null)
					{
						is = null;
						// ask until the key store can be loaded with the given passphrase
						while(tryagain)
						{
							try
							{
								// Each round prompts again; a failing prompt or a null answer
								// stops init with a configuration error instead of looping.
								password = AskPassphrase.show( keyStoreFileName );
							} catch( Throwable t )
							{
								NBSConfigException nbe = new NBSConfigException( "No password found for: " + keyStoreFileName );
								handle( nbe, Priority.ERROR, myLog );
								throw( nbe );
							}
							if( password == null ) {
								throw( new NBSConfigException( "No password found for: " + keyStoreFileName ) );
							}
							passwd = password.toCharArray();

							// A successful load ends the loop; an IOException from load, the usual
							// sign of a wrong passphrase, shows an error dialog and starts another
							// round.
							try {
								is = new FileInputStream(keyStoreFile);
								keyStore.load(is, passwd);
								tryagain = false;
							}
							catch (IOException e)
							{
								// The dialog is a Swing window, so this path needs a display to
								// run.
								JOptionPane.showMessageDialog(null, "Invalid passphrase or corrupt keystore", "Passphrase",JOptionPane.ERROR_MESSAGE);
								is.close();
								is = null;
							}
						}

					} else {
			  		// With a configured password a load failure is not retried; the IOException
			  		// leaves through the handler below.
			  		passwd = password.toCharArray();

  					is = new FileInputStream(keyStoreFile);
						keyStore.load(is, passwd);
						is.close();
					}


					// get the key alias found in config; if null pick first key entry found
					String alias = props.getProperty(KEY_ALIAS);
					// Without a configured alias the first key entry in enumeration order is used;
					// if no entry is a key entry, alias is left at the last alias enumerated.
					if (alias == null) { // use first key entry in keystore
						Enumeration en = keyStore.aliases();
						while (en.hasMoreElements()) {
							alias = (String)en.nextElement();
							if (keyStore.isKeyEntry(alias)) {
								break;
							}
					  }
					}

					// The key store password is also used as the key password.
					Key privateKey = keyStore.getKey(alias,passwd);
					if (privateKey == null) {
						throw( new NBSConfigException( "No key found for alias: "+alias ) );
					}
					else if (privateKey instanceof RSAPrivateKey || privateKey instanceof DSAPrivateKey) {
						  // Only RSA and DSA private keys are accepted; any other key type stops
						  // init.
						  myPrivKey = (PrivateKey) privateKey;
					}
					else
                  throw( new NBSConfigException( "Unknown key type: " + privateKey.getClass().getName() ) );

					// get the certificate chain
					java.security.cert.Certificate[] certChain = keyStore.getCertificateChain(alias);
                // Assumes the chain from getCertificateChain starts with the certificate of the
                // signing key.
                int numCerts = certChain.length;

					String chainpref = props.getProperty(CERTCHAIN);
					if( chainpref != null )
					{
						if( chainpref.equalsIgnoreCase(CHAIN_INTERMEDIATE) ) {
							// "intermediate" drops the last certificate of the chain, but a
							// one-certificate chain keeps it. Example: a chain of 3 gives 2, a
							// chain of 1 gives 1.
							if( --numCerts == 0 ) numCerts = 1; // only the service certificates in keystore
                  }
						else if( chainpref.equalsIgnoreCase(CHAIN_NO) )
							numCerts = 1;
					}

					// Takes the first numCerts certificates of the key store chain, so signer
					// first.
					myOrderedChain = new X509Certificate[numCerts];
               for( int i=0;  i<numCerts; i++ ) {
						// Each certificate is rebuilt from its encoding so that SignedData and
						// IssuerAndSerialNumber get the library's own X509Certificate type.
						myOrderedChain[ i ] = new X509Certificate( certChain[i].getEncoded() );
		      	}
					// Unlike the PKCS#12 branch, no key match is searched; the first chain
					// certificate is taken as the signer.
					mySigningCert = myOrderedChain[0];

					if (myLog.isDebugEnabled())
						myLog.debug("Service: " + serviceID + " Receipt signing cert: \n\r" + mySigningCert);
					else
					{
						myLog.info("Service: " + serviceID + " Receipt signing cert: "
													+ AuditFormatter.getCertAuditString(mySigningCert));
					}

					// Marks the handler ready for the request and response methods.
					state = INITIALIZED;
					return;
				}
			} catch (IOException e)
			{
				// The original exception is logged with its stack trace at debug level, and only
				// its message reaches the caller.
				handle(e, Priority.DEBUG, myLog);
				throw(new NBSConfigException("IOException: "+e.getMessage() ));
			} catch (KeyStoreException e)
			{
				handle(e, Priority.DEBUG, myLog);
				throw(new NBSConfigException("KeyStoreException: "+e.getMessage()));
			} catch (NoSuchProviderException e)
			{
				handle(e, Priority.DEBUG, myLog);
				throw(new NBSConfigException("Provider not found: Name: "+ props.getProperty(PROVIDER_NAME)
							+" Type: "+props.getProperty(PROVIDER_TYPE) ));
			} catch( Exception e )
			{
				// Any other failure is reported as an internal server error.
				handle(e, Priority.DEBUG, myLog);
				throw( new NBSCoreServerException(ServerMessage.RESULT_INTERNAL_ERROR, e.getMessage() ));
			}
		}
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	public void stop() {
   }

    /**
     * Create a store Receipt Req
	  *@throws NBSCoreServerException
	  */
	 public MessageBody createStoreReceiptReq(ServerMessage bankIdRequest)
	 throws NBSCoreServerException
	 {
		 // Builds a StoreReceiptRequest: the receipt text, service identifier, service type and
		 // optional user signature are DER encoded, signed with the configured key, wrapped in a
		 // SignedData ContentInfo and placed in a version 0 CmsReceipt.
		 if (state != INITIALIZED)
		 {
			NBSCoreServerException nbs = new NBSCoreServerException(
								  200,"Not initialized");
			handle(nbs, Priority.DEBUG, myLog);
			throw(nbs);
		 }

		 // get receipt data from params
		 String receiptData = "";
		 // Missing text or service type parameters give empty strings, so a receipt is still
		 // built.
		 String serviceType   = "";
		 // Stays null when the user signature is absent or cannot be parsed.
		 ContentInfo signedReceiptContent = null;

		 ServerMessageParam p = bankIdRequest.getParam( ServerMessage.PARAM_REC_TBS );
		 if( p != null )
			 receiptData = p.getStringValue();

		 p = bankIdRequest.getParam( ServerMessage.PARAM_REC_SERVICETYPE );
		 if (p != null)
			 serviceType = p.getStringValue();

		 // The user signature parameter must hold an encoded ContentInfo; a parse failure is only
		 // logged and the receipt goes out without it.
		 p = bankIdRequest.getParam( ServerMessage.PARAM_REC_USER_SIGNATURE );
		 if( p != null )
		 {
			 try {
				 ByteArrayInputStream bais = new ByteArrayInputStream(p.getBytesValue());
				 signedReceiptContent = new ContentInfo( bais );
			 } catch( Exception e )
			 {
				 handle(e, Priority.DEBUG, myLog);
			 }
		 }

		 // Keeps receipt data, service identifier, service type and user signature in the same
		 // order parseAndVerifyReceipt reads them back.
		 CmsReceiptContents contents = new CmsReceiptContents( receiptData,
																					serviceID,
		 																			serviceType,
																					signedReceiptContent );

		 StoreReceiptRequest ret = null;
		 try
		 {
			 // Le's create CMS SignedData and insert the receipt contents in
			 // the contentInfo field of SignedData

			 byte[] toBeSigned = DerCoder.encode(contents.toASN1Object());
			 // IMPLICIT embeds the encoded contents inside the SignedData, so the receipt carries
			 // its own data.
			 SignedData receiptSignedData = new SignedData(
       									 toBeSigned, SignedData.IMPLICIT );
			 // combine the certificate chain and if a message contains this signedData
			 // the certificate chain is added to the message
			 receiptSignedData.setCertificates(myOrderedChain);
			 // create a signerInfo with the receipt signer certificate as the signer
			 // certificate and add this signerinfo to then signedData
			 AlgorithmID ai = new AlgorithmID(myHashObjectId, myHashAlgID);
			 // The signer is identified by issuer and serial number of the signing certificate, so
			 // a verifier finds it among the certificates set above.
			 SignerInfo si = new SignerInfo(
						 new IssuerAndSerialNumber(mySigningCert),
							 ai, myPrivKey);
			// add the contentType and signingTime attributes to the signature
			 si.setAuthenticatedAttributes( new Attribute[] {
				 new Attribute( ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data } ),
				 new Attribute( ObjectID.signingTime, new ASN1Object[] { new ChoiceOfTime().toASN1Object() } )
			 });
			 // Exactly one SignerInfo is added, which matches parseAndVerifyReceipt reading the
			 // first SignerInfo when it logs the signer.
			 receiptSignedData.addSignerInfo(si);

			 // Create the ContentInfo of the SignedData object
			 // that will be encoded to an ContentInfo object
			 ASN1Object signedData = receiptSignedData.toASN1Object();
			 // The SignedData is wrapped in a ContentInfo typed as signed data, the form
			 // parseAndVerifyReceipt unpacks.
			 Content signedDataContent = ContentInfo.create(ObjectID.pkcs7_signedData, signedData);
			 ContentInfo receiptPkcsContainer = new ContentInfo(ObjectID.pkcs7_signedData);
			 receiptPkcsContainer.setContent(signedDataContent);

			 // Version 0 is the only version parseAndVerifyReceipt accepts.
			 CmsReceipt rcp = new CmsReceipt(0, receiptPkcsContainer );
			 ret = new StoreReceiptRequest(rcp);

			 // The receipt text itself is only written at debug level of the audit log.
			 auditLog.log(Priority.INFO, "Service: " + serviceID+ " Successfully signed receipt.");
			 auditLog.log(Priority.DEBUG, "Service: " + serviceID+ " Successfully signed receipt. Receipt data: " + receiptData);
			 myLog.log(Priority.DEBUG, "Service: " + serviceID+ "Successfully signed receipt using certificate:\n"
								+ AuditFormatter.getCertAuditString(mySigningCert));
		 }
		 catch (java.security.NoSuchAlgorithmException e1)
		 {
			 // An unknown digest or signing algorithm is logged but not thrown, so the method
			 // returns null.
			 handle(new NBSConfigException("Signing algorithm unknown"), Priority.ERROR, myLog);
		 } catch (PKCSException e)
		 {
			 // Signing and encoding failures become internal server errors carrying the library's
			 // message.
			 handle(e, Priority.DEBUG, myLog);
			 throw(new NBSCoreServerException(ServerMessage.RESULT_INTERNAL_ERROR, e.getMessage()));
		 } catch (CodingException e)
		 {
			 handle(e, Priority.DEBUG, myLog);
			throw(new NBSCoreServerException(ServerMessage.RESULT_INTERNAL_ERROR, e.getMessage()));
		 }
		 return ret;
	 }

	 /**
	  * Create a Receipt Request
	  * @throws NBSCoreServerException
	  */
	 public MessageBody createGetReceiptReq( ServerMessage bankIdResponse )
	 throws NBSCoreServerException
	 {
		 // Builds a GetReceiptRequest whose hint is the subject name of the signing certificate,
		 // so the client can pick receipts issued by this service; the bankIdResponse argument is
		 // not read.
		 GetReceiptRequest request = null;
		 if (state != INITIALIZED) {
			NBSCoreServerException e = new NBSCoreServerException(
								200, "ReceiptHandler is not initialized");
			handle(e, Priority.DEBUG, myLog);
			throw(e);
		 }
		 try {
			 ReceiptHints hints = null;

			// When the subject is already a library Name it is used directly, otherwise the name
			// is decoded from the certificate's own encoding.
			Principal id = mySigningCert.getSubjectDN();
			 if( id instanceof Name )
			 {
				 Name rcpName = (Name)id;
				 Name[] rcp = {rcpName};
				 hints = new ReceiptHints(rcp);
			 } else
			 {
				// subject field of the TBSCertificate
				SEQUENCE seq = (SEQUENCE)((SEQUENCE)mySigningCert.toASN1Object()).getComponentAt(0);
				SEQUENCE subSeq = (SEQUENCE)seq.getComponentAt(5);
				Name rcpName = new Name( subSeq );
				Name[] rcp = { rcpName };
				hints = new ReceiptHints(rcp);
			 }

			// A decoding failure below becomes an internal error with a fixed message.
			request = new GetReceiptRequest( hints );
		} catch (CodingException e) {
			handle(e, Priority.DEBUG, myLog);
			throw(new NBSCoreServerException(ServerMessage.RESULT_INTERNAL_ERROR, "internal coding error"));
		}
		return request;
	}

	/**
	* Adds the contents of the received CMS receipts to the response message.
	* @exception NBSCoreServerException
	* @return the updated response message
	*/
	public ServerMessage handleGetReceiptResp( MessageBody rcpResponse, ServerMessage bankIdResponse)
	throws NBSCoreServerException
	{
		// Verifies each CMS receipt in a GetReceiptResponse into bankIdResponse and turns it into
		// a get-receipt result message.
		GetReceiptResponse nbsResponse;
		// Starts as OK and is overwritten only by a parse failure; once any receipt fails, the
		// final result stays RESULT_MSG_PARSE even if later receipts succeed.
		int result = ServerMessage.RESULT_OK;
		if (state != INITIALIZED)
		{
			 NBSCoreServerException e = new NBSCoreServerException("ReceiptHandler is not initialized");
			 handle(e, Priority.DEBUG, myLog);
			 throw(e);
		}
		// A body of any other type is not read, and the message is still returned as an OK
		// get-receipt result.
		if (rcpResponse.getType() == MessageBody.TYPE_GET_RECEIPT_RESPONSE)
		{
			nbsResponse = (GetReceiptResponse) rcpResponse;
			Receipt[] rcp =nbsResponse.getReceipts();
			// Each receipt adds its own set of parameters, so several receipts give repeated
			// parameter names in one message.
			for (int i = 0; i<rcp.length; i++) {
				if (rcp[i] instanceof CmsReceipt) {
					try {
						// parseAndVerifyReceipt returns the same message it was given, with
						// parameters added.
						bankIdResponse = parseAndVerifyReceipt(rcp[i], bankIdResponse);
					} catch (PKCSException e) {
						// A parse or decoding failure of one receipt is logged, and the loop
						// carries on with the next receipt.
						result = ServerMessage.RESULT_MSG_PARSE;
						bankIdResponse.setResult(ServerMessage.RESULT_MSG_PARSE);
 						handle(e, Priority.DEBUG, myLog);
					} catch (CodingException e) {
						result = ServerMessage.RESULT_MSG_PARSE;
						bankIdResponse.setResult(ServerMessage.RESULT_MSG_PARSE);
						handle(e, Priority.DEBUG, myLog);
					}
				}
			}
		}

		// Class, result and type are set last, so they override whatever the loop set.
		bankIdResponse.setClazz(ServerMessage.CLAZZ_RESULT);
		bankIdResponse.setResult(result);
		bankIdResponse.setType(ServerMessage.TYPE_GET_REC_RESULT);
		return( bankIdResponse );
	}

	/**
	 * Unpacks one version 0 CmsReceipt, verifies its signature and chain, and adds its contents,
	 * signer, status and raw encoding as parameters of bankidrequest; other receipt types add
	 * nothing and other versions are only logged.
	 */
	public ServerMessage parseAndVerifyReceipt( Receipt rcp,  ServerMessage bankidrequest )
	throws PKCSException, CodingException, NBSCoreServerException
   {
	  CmsReceipt receipt;

	  if (rcp instanceof CmsReceipt) {
		   receipt = (CmsReceipt) rcp;

		  if (receipt.getVersion() == 0) {
		  	ContentInfo signedReceiptContents = receipt.getSignedReceiptContents();
		  	// Assumes the signed contents are held as a ContentStream; another content class fails
		  	// the cast.
		  	ContentStream content = (ContentStream) signedReceiptContents.getContent();

      	  SignedData    signedData = new SignedData(content.toASN1Object());
      	  // Reads the embedded contents, which createStoreReceiptReq placed inside the SignedData.
      	  byte[]        contentBytes =  signedData.getContent();

		   // Decodes the receipt data, service identifier, service type, user signature and any
		   // nested receipt from those bytes.
		   CmsReceiptContents rtpContents = new CmsReceiptContents(contentBytes);

			// Status reported to the caller: OK unless signature verification or signer encoding
			// fails.
			int result = se.jalrelin.pki.Receipt.RES_OK;

            // check revocation and signature
            Certificate verifyCert =
								mySignatureVerifier.verifySignature( signedReceiptContents, SignatureVerifier.CERT_VERIFICATION_CHAIN );

			// verifySignature returns the signer certificate on success and null when the
			// signature or chain check fails.
			if (verifyCert == null)
			{
				result = se.jalrelin.pki.Receipt.RES_SIG_INVALID;
				auditLog.log(Priority.INFO, "Service: " + serviceID+ " Operation: receipt : The verification of receipt failed.");
				if (auditLog.isDebugEnabled() )
				{
					// The signer shown in the audit log is looked up from the first SignerInfo
					// within the receipt's own certificates.
					X509Certificate rcpcert = signedData.getCertificate(signedData.getSignerInfos()[0].getIssuerAndSerialNumber());
					auditLog.log(Priority.DEBUG, "Service: " + serviceID+ " Operation: receipt : Verification failed, receipt signer was: "
															+ AuditFormatter.getCertAuditString(rcpcert));
				}
			}
			else
			{
				auditLog.log(Priority.INFO, "Service: " + serviceID+ " Operation: receipt : The verification of receipt succeded.");
				if(auditLog.isDebugEnabled())
				{
					X509Certificate rcpcert = signedData.getCertificate(signedData.getSignerInfos()[0].getIssuerAndSerialNumber());
					auditLog.log(Priority.DEBUG, "Service: " + serviceID+ " Operation: receipt : Verification succeded, receipt signer was: "
															+ AuditFormatter.getCertAuditString(rcpcert));
				}

				try {
					// The verified signer certificate is passed on in its encoded form only on
					// success.
					byte[] encoded = verifyCert.getEncoded();
					bankidrequest.addParam( new ServerMessageParam( ServerMessage.PARAM_REC_RES_SIGNER_CERT, encoded ) );
				} catch( CertificateException ce ) {
					auditLog.log(Priority.INFO, "Service: " + serviceID+ " Operation: receipt : The decoding of receipt signer certifiate failed.");
					if (auditLog.isDebugEnabled()) {
						X509Certificate rcpcert = signedData.getCertificate(signedData.getSignerInfos()[0].getIssuerAndSerialNumber());
						auditLog.log(Priority.DEBUG, "Service: " + serviceID+ " Operation: receipt : Decoding of receipt signer certificate ailed, receipt signer was: "
																+ AuditFormatter.getCertAuditString(rcpcert));
					}
					// A signer certificate that cannot be encoded is reported as an invalid
					// signature.
					result = se.jalrelin.pki.Receipt.RES_SIG_INVALID;
				}
			}

			// The contents are added whether or not verification succeeded; the status parameter
			// tells the caller which.
			bankidrequest.addParam(new ServerMessageParam(ServerMessage.PARAM_REC_RES_SIGNED_DATA, rtpContents.getReceiptData()));
			bankidrequest.addParam(new ServerMessageParam(ServerMessage.PARAM_REC_RES_SERVICE_ID, rtpContents.getServiceID()));
			bankidrequest.addParam(new ServerMessageParam(ServerMessage.PARAM_REC_RES_SERVICE_TYPE, rtpContents.getServiceType()));
			bankidrequest.addParam(new ServerMessageParam(ServerMessage.PARAM_REC_RES_STATUS, result));

			// The user signature and a nested receipt are optional and are passed on DER encoded
			// only when present.
			if (rtpContents.getUserSignature() != null) {
				bankidrequest.addParam (new ServerMessageParam(ServerMessage.PARAM_REC_RES_USER_SIGNATURE,
													DerCoder.encode(rtpContents.getUserSignature().toASN1Object())));
			}
			if (rtpContents.getReceipt() != null) {
				bankidrequest.addParam( new ServerMessageParam( ServerMessage.PARAM_REC_RES_RECURSIVE_RECEIPT, DerCoder.encode( rtpContents.getReceipt().toASN1Object() ) ) );
			}

			// The whole receipt is also passed on DER encoded, so the caller can keep the
			// original.
			bankidrequest.addParam(new ServerMessageParam(ServerMessage.PARAM_REC_RES_RAW, DerCoder.encode(receipt.toASN1Object())));

		  }
		  else
		  {
			 // Receipts of other versions add no parameters and do not change the result.
			 myLog.info("Service: " + serviceID+" Operation: receipt : Received receipt of unknown version: "+receipt.getVersion());
		  }
	  }
		// The same message object is returned, changed in place.
		return( bankidrequest );
	}

	/**
	* Adds to the response message whether the user stored the receipt.
	* @exception NBSCoreServerException
	* @return the updated message
	*/
	public ServerMessage handleStoreReceiptResp( MessageBody rcpResp,  ServerMessage bankIdReq)
	throws NBSCoreServerException
	{
		// Records whether the client stored the receipt and turns bankIdReq into a store-receipt
		// result that is always OK when it returns.
		StoreReceiptResponse nbsResponse;
		if (state != INITIALIZED)
		{
			 NBSCoreServerException e = new NBSCoreServerException("ReceiptHandler is not initialized");
			 handle(e, Priority.DEBUG, myLog);
			 throw(e);
		}

		// rcpResp must be a StoreReceiptResponse; any other type fails the cast.
		nbsResponse = (StoreReceiptResponse) rcpResp;
		// Stored gives "TRUE", not stored gives "FALSE", so a refusal is still an OK result.
		boolean stored = nbsResponse.getReceiptStored();
		bankIdReq.addParam (new ServerMessageParam (ServerMessage.PARAM_REC_RES_STORED,
																stored ? (USER_ACCEPTED) : (USER_DENIED)));

		if (stored) {
			myLog.info("Service: " + serviceID+ " User stored the receipt.");
		} else {
			myLog.info("Service: " + serviceID+ " User did not store the receipt.");
		}

		bankIdReq.setClazz(ServerMessage.CLAZZ_RESULT);
		bankIdReq.setType(ServerMessage.TYPE_STORE_REC_RESULT);
		bankIdReq.setResult(ServerMessage.RESULT_OK);
		return bankIdReq;

	}
	/**
	 * Manual test run: registers providers, loads service properties from fixed local paths,
	 * initializes a handler, builds get and store receipt requests and writes an encoded store
	 * request to a local file.
	 */
	public static void main(String[] args) throws Exception {
		try {
			// Any failure to load or register this provider is ignored.
			Security.addProvider((Provider) Class.forName("se.jalrelin.security.store.SodProvider").newInstance());
		} catch(Exception e) {
		}

      String srcDirName = null;
		String baseDirName = "SRC_DIR";
		String subDir = "acmesrc" + File.separatorChar + "server" + File.separatorChar + "test" + File.separatorChar + "se" + File.separatorChar + "acmelabs" + File.separatorChar + "nbs" + File.separatorChar + "server";

		// The SRC_DIR system property sets the base for the log configuration path; a fixed local
		// folder is used without it.
		srcDirName = System.getProperty(baseDirName);
		if (srcDirName == null)
			srcDirName = "c:"+File.separator+"acmeLabs"+File.separatorChar+"Acme Auth Service"+
						   File.separatorChar+"dev";


		String sourceDir = srcDirName + File.separator;

		// init reads its receipt settings from these service properties.
		ServiceProperties srvProps = new ServiceProperties( "c:/program files/acme/nbs-server-2.0/conf/services/sample/service.properties", "c:/program files/acme/nbs-server-2.0/conf", "c:/program files/acme/nbs-server-2.0/conf/services/sample");
		CanonicProperties props = srvProps.getCanonicProperties();
		props.getProperty("test");

		// Activate logger
		PropertyConfigurator.configure(sourceDir+"mp20\\conf\\nbs.properties");
		// Besides the configured appenders, handler log output is also appended to a local file.
		Category consLog = MpsLogCategory.getLogger(ReceiptHandler.class.getName());
		// Registers the IAIK provider first in the provider order, then the second provider class.
		IAIK.addAsProvider(true);
		Security.addProvider((Provider) Class.forName("se.jalrelin.security.BlueiceProvider").newInstance());

		try {
			consLog.addAppender(new WriterAppender( new SimpleLayout(), new FileOutputStream("C:/log.txt", true) ));
		} catch (FileNotFoundException fe) {}

		CertificateFactory cf = null;
		try{
			cf=CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			System.out.println("tosrk: " + e);
		}

       // init must succeed here, or the following calls throw "not initialized".
       ReceiptHandler rcp = new ReceiptHandler();
		 rcp.init(props);
	 // create a ServerMessage from a Receipt Data

		 ServerMessage bankIdRequest = ServerMessage.getInstance( null );

		// The file length from available() sizes the buffer for a single read.
		FileInputStream fis = new FileInputStream( "c:/getreceiptresponse.bin" );
		byte[] bytes = new byte[ fis.available() ];
		fis.read( bytes );
		fis.close();

      // Builds a get-receipt request with the signing certificate's subject as hint; the result is
      // not kept.
      rcp.createGetReceiptReq ( ServerMessage.getInstance( null ) );

		 // Sample receipt text and service type that createStoreReceiptReq picks up from the
		 // message parameters.
		 ServerMessageParam rcpData = new ServerMessageParam(ServerMessage.PARAM_REC_TBS, "köper folkvagn av dig 2000 kr");
		 ServerMessageParam rcpServ = new ServerMessageParam(ServerMessage.PARAM_REC_SERVICETYPE, "köp");
		 bankIdRequest.addParam(rcpData);
		 bankIdRequest.addParam(rcpServ);

		 // The cast holds because createStoreReceiptReq returns a StoreReceiptRequest or null.
		 StoreReceiptRequest rr = (StoreReceiptRequest)rcp.createStoreReceiptReq (bankIdRequest);
		 MultipassMessage msg;
		 MessageHeader head;
		 ClientFields clfields;


		 // encode a get receipt response
		 String keystring;
		// Sample client fields for the message header of the encoded get-receipt response.
		clfields = new ClientFields( "2.0 build 1",
											   "Win32" );
		 head = new MessageHeader(1, 0, new Date(), clfields );
		 // The freshly signed receipt is wrapped as if the client had returned it.
		 Receipt[] rcps = { rr.getReceipt() };
		 GetReceiptResponse grr = new GetReceiptResponse( rcps );
		 // The header and body are DER encoded and then Base64 encoded into keystring.
		 msg = new MultipassMessage( head, grr );
		 try {
			 byte[] encodedResp = DerCoder.encode(msg.toASN1Object());
			 keystring = new String( Base64.encode(encodedResp) );
		 } catch (Exception e) {
			 throw new NBSCoreServerException(e.getMessage());
		 }

		 ServerFields serfields;
		// store receipt request
		 serfields = new ServerFields( "www.receipt-test.example",
											   "version3".getBytes() );

		 // A second message carries the store request itself, with sample server fields in its
		 // header.
		 head = new MessageHeader(1, 0, new Date(), serfields );
		 msg = new MultipassMessage( head, rr );
		 byte[] encodedResp;
		 try {
			 // keystring is overwritten with the Base64 form of the store request message.
			 encodedResp = DerCoder.encode(msg.toASN1Object());
			 keystring = new String( Base64.encode(encodedResp) );
		 } catch (Exception e) {
			 throw new NBSCoreServerException(e.getMessage());
		 }
		 // print it to a file
		 try {
	   	// The DER bytes of the store request message are written out; write failures are ignored.
	   	FileOutputStream fos = new FileOutputStream("c:/receipt.bin");
	   	fos.write(encodedResp);
			fos.close();
		 } catch (Exception e) {
		 }
		 // A second response object is built from the same receipt; it is not passed on.
		 Receipt rcpr = rr.getReceipt();


		 Receipt[] rcpsr = { rcpr };
		 GetReceiptResponse grrr = new GetReceiptResponse( rcpsr );
		 // Builds another get-receipt request, now passing the request message as argument.
		 rcp.createGetReceiptReq ( bankIdRequest );
	 }

    /**
     * Logs the exception, with its stack trace when debug is enabled.
     */
    private void handle(Exception e, Priority prio, Logger log) {
        // Always logs class and message at the given priority, tagged with the service identifier.
        log.log(prio, "Service: " + serviceID+ " Exception: " + e.getClass().getName() + ": " + e.getMessage());
        // The stack trace is logged only at debug level, however low or high prio is.
        if (log.isDebugEnabled()) {
        	StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            log.debug(sw.toString());
        } // Stack trace
    }
	
}
