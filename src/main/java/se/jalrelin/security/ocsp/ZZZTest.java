/*
 * Builds an OCSP request and then an OCSP response for one user certificate and its CA
 * certificate, signs each, DER-encodes it and writes it to a file. main calls setup first because
 * both tests read the certificate fields it fills. After that, testRequest and testResponse run
 * independently of each other. Every method catches any Throwable and prints it to standard error,
 * so a failure in one step does not stop main from running the next.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;

import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

public class ZZZTest {
    KeyStore myKeyStore;
    X509Certificate myUserCert;
    X509Certificate myCaCert;
    PrivateKey myPrivateKey;

    public static void main(String[] args) {
	ZZZTest test = new ZZZTest();
	test.setup();
	test.testRequest(args);
	test.testResponse(args);
    }

    public void setup() {
	try {
	    Security.addProvider(new IAIK());

	    // The user and CA certificates are looked up by the fixed aliases "RSA.1024" and "CA.RSA".
	    myUserCert = (X509Certificate) myKeyStore.getCertificate("RSA.1024");
	    myCaCert = (X509Certificate) myKeyStore.getCertificate("CA.RSA");
	    
	} catch (Throwable t) {
	    System.err.println("Error: " + t.getMessage());
	}
    }

    public void testRequest(String[] args) {
	try {
	    TBSRequest tbsRequest = new TBSRequest();
	    OCSPRequest ocspRequest = new OCSPRequest();
	    Request request = new Request();
	    CertID certId = new CertID();

	    // The CA certificate is passed first and the user certificate second; testResponse uses
	    // the same order, so both messages identify the same certificate.
	    certId.setCertificate(myCaCert, myUserCert);
	    request.setCertID(certId);
	    tbsRequest.addRequest(request);
	    tbsRequest.setRequestorName(new GeneralName(GeneralName.directoryName,
							(Name) ((iaik.x509.X509Certificate)myUserCert).getSubjectDN()));
	    tbsRequest.setNonce(new OCSPNonce(new OCTET_STRING("Nonce".getBytes())));
	    ocspRequest.setTbs(tbsRequest);
	    ocspRequest.addCert(myUserCert);
	    // Signing comes after every field is set, so the signature covers the finished request.
	    ocspRequest.sign(myPrivateKey);

	    byte[] encoded = DerCoder.encode(ocspRequest.toASN1Object());
	    FileOutputStream out = new FileOutputStream("c:/temp/ocsp.der");
	    out.write(encoded);
	    out.close();

	} catch (Throwable t) {
	    System.err.println("Error: " + t.getMessage());
	}
    }

    public void testResponse(String[] args) {
	try {
	    OCSPResponse ocspResponse = new OCSPResponse();
	    ocspResponse.setResponseStatus(OCSPResponseStatus.theSuccessful);
	    ResponseBytes rb = new ResponseBytes();
	    rb.setResponseType(OCSPIdentifiers.theBasic);
	    BasicOCSPResponse basic = new BasicOCSPResponse();
	    ResponseData rd = new ResponseData();
	    rd.setNonce(new OCSPNonce(new OCTET_STRING("NonceResp".getBytes())));
	    // producedAt matches nextUpdate, which is two hours after thisUpdate.
	    rd.setProducedAt(new GeneralizedTime("20010821170000Z"));
	    rd.setResponderId((Name) myUserCert.getSubjectDN());
	    
	    SingleResponse response = new SingleResponse();
	    
	    CertID certId = new CertID();
	    certId.setCertificate(myCaCert, myUserCert);
	    response.setCertId(certId);
	    CertStatus certStatus = new CertStatus();
	    certStatus.setGood();
	    response.setCertStatus(certStatus);
	    
	    response.setThisUpdate(new GeneralizedTime("20010821150000Z"));
	    response.setNextUpdate(new GeneralizedTime("20010821170000Z"));
	    
	    rd.addResponse(response);
	    basic.setTbsResponseData(rd);
	    basic.addCertificate(myUserCert);
	    basic.sign(myPrivateKey);
	    
	    ocspResponse.setResponse(basic);
	    
	    byte[] encoded = DerCoder.encode(ocspResponse.toASN1Object());
	    // This is the same path testRequest writes to, so when both succeed only the response
	    // remains in the file.
	    FileOutputStream out = new FileOutputStream("c:/temp/ocsp.der");
	    out.write(encoded);
	    out.close();
		
	} catch (Throwable t) {
	    System.err.println("Error: " + t.getMessage());
	    // Unlike the other handlers, this one also prints the stack trace.
	    t.printStackTrace();
	}
    }
}
