/*
 * Represents an OCSP response as a DER SEQUENCE of a response status followed by optional response
 * bytes in explicit context tag 0. Decoding reads the status through OCSPResponseStatus, which
 * rejects values below 0, above 6 or equal to 4. It then hands the tagged content to
 * ResponseBytes, which builds a BasicOCSPResponse only when the type OID is the basic one. When
 * building a response, set the status first and the response afterwards, because any
 * non-successful status clears the response bytes. toString walks the status, the responder data
 * and each single response into a readable dump.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ENUMERATED;
import iaik.asn1.SEQUENCE;

import se.jalrelin.util.HexDumper;

public class OCSPResponse implements ASN1Type {
    
    /**
     * Set by decode or setResponseStatus; toASN1Object adds it without a check as the first
     * component.
     */
    protected OCSPResponseStatus myResponseStatus;
    
    /**
     * Null when no response body is present, which setResponseStatus enforces for every
     * non-successful status.
     */
    protected ResponseBytes      myResponseBytes;
    
    static {
        // To make sure OCSP oid's are loaded (for parsing)
        new OCSPIdentifiers();
    }
    
    public void decode(ASN1Object obj) throws CodingException {
        SEQUENCE seq = (SEQUENCE)obj;
        ENUMERATED responseStatus = (ENUMERATED)seq.getComponentAt(0);
        myResponseStatus = new OCSPResponseStatus(responseStatus);
        ASN1Object resBytObj = seq.getComponentAt(1);
        // Response bytes are optional; only an explicit [0] constructed tag is parsed, and other
        // content is ignored.
        if ((resBytObj != null) && (resBytObj.isA(ASN.CON_SPEC))) {
            if (resBytObj.getAsnType().getTag() == 0) {
                myResponseBytes = new ResponseBytes();
                myResponseBytes.decode(resBytObj.getComponentAt(0));
            }
        }
    }
    /**
     * Get response from ocsp response object.
     * @return returns ocsp response or null if no response present.
     */
    public GenericOCSPResponseIfc getResponse() {
        if (myResponseBytes != null) {
            // Yields null when the response type is not the basic type, because ResponseBytes only
            // builds a BasicOCSPResponse for that OID.
            return myResponseBytes.getResponse();
        } else {
            return null;
        }
    }
    
    public OCSPResponseStatus getResponseStatus() {
        return myResponseStatus;
    }
    
    /**
     * Set response. Will automatically set responseType to basic.
     * @param response
     */
    public void setResponse(GenericOCSPResponseIfc response) {
        // Replaces any previous response bytes. ResponseBytes.setResponse already sets the basic
        // type, so the next line sets the same OID again.
        myResponseBytes = new ResponseBytes();
        myResponseBytes.setResponse(response);
        myResponseBytes.setResponseType(OCSPIdentifiers.theBasic);
    }

    public void setResponseBytes(ResponseBytes bytes) {
        myResponseBytes = bytes;
    }

    public void setResponseStatus(int status) {
        OCSPResponseStatus respStatus = new OCSPResponseStatus();
        // OCSPResponseStatus.setValue throws RuntimeException for values below 0, above 6 or equal
        // to 4, so an invalid status fails here before any field changes.
        respStatus.setValue(new Integer(status));
        setResponseStatus(respStatus);
    }
    
    public void setResponseStatus(OCSPResponseStatus status) {
        myResponseStatus = status;
        // Compares against theSuccessful, which is 0. For example, status 3 (TryLater) drops bytes
        // set earlier, while status 0 keeps them.
        if (((Integer)status.getValue()).intValue() != OCSPResponseStatus.theSuccessful) {
            // Force, since responseBytes only allowed if success
            myResponseBytes = null;
        }
    }
    
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE result = new SEQUENCE();
        result.addComponent(myResponseStatus);
        if (myResponseBytes != null) {
            // The response bytes go inside explicit context tag 0, which matches what decode
            // expects.
            result.addComponent(new CON_SPEC(0, myResponseBytes.toASN1Object()));
        }
        return result;
    }
    
    public String toString() {
        StringBuffer ret = new StringBuffer();
        try {
            ret.append("OCSP response data:\n");
            ret.append("    OCSP response status: " + getResponseStatus().toString() + "\n");
            // If there is something additional, break down
            GenericOCSPResponseIfc resp = getResponse();
            // A null response passes this test and falls through to the missing basic response
            // message below.
            if ((resp != null) && !(resp instanceof BasicOCSPResponse)) {
                // Unknown type, return
                ret.append("    Response type: Unknown\n");
                return ret.toString();
            }
            ret.append("    Response type: Basic OCSP Response\n");
            BasicOCSPResponse basicResp = (BasicOCSPResponse)resp;
            if (basicResp == null) {
                ret.append("Missing basic OCSP response");
                return ret.toString();
            }
            ResponseData respData = basicResp.getTbsResponseData();
            if (respData == null) {
                ret.append("TbsResponseData missing");
                return ret.toString();
            }
            ret.append("    Responder id: " + (respData.getResponderId() != null ? respData.getResponderId().toString() : "N/A") + "\n");
            ret.append("    Produced at: " + (respData.getProducedAt() != null ? respData.getProducedAt().toString() : "N/A") + "\n");
            ret.append("    Responses:\n");
            SingleResponse [] responses = respData.getResponses();
            if (responses == null) {
                ret.append("null");
                return ret.toString();
            }
            // A null CertID in any single response ends the dump early, after writing null.
            for (int i = 0; i < responses.length; i++) {
                ret.append("        Certificate ID:\n");
                CertID certID = responses[i].getCertID();
                if (certID == null) {
                    ret.append("null");
                    return ret.toString();
                }
                ret.append("            Hash algorithm:" + (certID.getHashAlgorithm() != null ? certID.getHashAlgorithm().toString() : "N/A") + "\n");
                ret.append("            Issuer name hash: " + new String(HexDumper.formatBytes(certID.getIssuerNameHash())) + "\n");
                ret.append("            Issuer key hash: " + new String(HexDumper.formatBytes(certID.getIssuerKeyHash())) + "\n");
                ret.append("            Serial number: " + (certID.getSerialNumber() != null ? certID.getSerialNumber().toString() : "N/A") + "\n");
                CertStatus certStatus = responses[i].getCertStatus();
                if (certStatus != null) {
                    ret.append("            Cert status: " + CertStatus.getCertStatusString(certStatus.getStatus()) + "\n");
                    // Get additional info if revoked
                    if (certStatus.getStatus() == CertStatus.theRevoked) {
                        RevokedInfo info = certStatus.getRevokedInfo(); 
                        if (info != null) {
                            ret.append("            Revoked at: " + info.getRevocationTime() + "\n");
                            ret.append("            Revokation reason: " + (info.getRevokationReason() != null ? info.getRevokationReason().toString() : "N/A") + "\n");
                        }
                    }
                }
                ret.append("            This update: " + (responses[i].getThisUpdate() != null ? responses[i].getThisUpdate().toString() : "") + "\n");
                ret.append("            Next update: " + (responses[i].getNextUpdate() != null ? responses[i].getNextUpdate().toString() : "") + "\n");
                ret.append("            Response extensions: " + (responses[i].getExtensions() != null ? responses[i].getExtensions().toString() : "") + "\n");
                
            }
        } catch (Exception e) {
            // Any exception during formatting is turned into text so toString does not throw; the
            // output written before it is kept.
            ret.append("toString failed with exception: " + e.getMessage());
        }
        return ret.toString();
    }
}
