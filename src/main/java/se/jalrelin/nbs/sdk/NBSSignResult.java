/*
 * Holds the outcome of a signing operation: the signer's certificate goes to the parent
 * authentication result, plus the signed data and a receipt flag, with the type set to signing.
 */
package se.jalrelin.nbs.sdk;

import java.security.cert.Certificate;

import se.jalrelin.pki.SignedData;

/**
* Signing result
*/
public class NBSSignResult extends NBSAuthResult {
    SignedData mySignedData = null;
    boolean myWantsReceipt = false;

    NBSSignResult (Certificate cert, SignedData signeddata, boolean wantsReceipt) {
        super (cert);
        myType = TYPE_SIGN;
        mySignedData = signeddata;
        myWantsReceipt = wantsReceipt;
    }

    /**
    * Get the signed data
    * @return signed data
    */
    public SignedData getSignedData () {
        return mySignedData;
    }
} // NBSSignResult
