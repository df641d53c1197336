package se.jalrelin.security.store;

import iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Represents a key entry that can be added to a KeyStore
 */
class KeyEntry extends KeyStoreEntry {

    protected PKCS8ShroudedKeyBagPlus myBag;
    protected PrivateKey 			  myKey;
    protected Certificate[] 	      myChain;

    KeyEntry(PKCS8ShroudedKeyBag bag, Certificate[] chain) {
    	// The bag must actually be a PKCS8ShroudedKeyBagPlus; a plain PKCS8ShroudedKeyBag makes
    	// this cast throw ClassCastException.
    	myBag  = (PKCS8ShroudedKeyBagPlus) bag;
    	// The key is decrypted lazily by getKey.
    	myKey  = null;
        myChain = chain;
    }

    public Certificate[] getChain() {
        return myChain;
    }

    /**
     * Returns the key, decrypting the bag with the password on every call.
     * Returns null if decryption fails.
     */
    public PrivateKey getKey(char[] password) {
    	try {
	        // Decrypts on every call, so each call checks the password.
	        myBag.decrypt(password);
	        if (myKey == null) {
	            myKey = myBag.getPrivateKey();
	        }
	        return myKey;
    	} catch (Exception e) {
    		return null;
    	}
    }

    public void setChain(Certificate[] chain) {
        myChain = chain;
    }

    public void setKey(PrivateKey key, char[] password) {
        // TODO: find out how initialize the bag with password
        myKey = key;
    }
    
    /**
     * Subclass that makes the inherited decrypt callable from KeyEntry.
     */
    static class PKCS8ShroudedKeyBagPlus extends PKCS8ShroudedKeyBag 
    {
	    private final KeyEntry owner;
	    
	    PKCS8ShroudedKeyBagPlus(KeyEntry owner) {
	    	this.owner = owner;
	    }
    
	    /**  
	     * Exposes the decryption of the superclass.
	     */
    	public void decrypt(char[] password) throws NoSuchAlgorithmException, 
	       	GeneralSecurityException {
    		super.decrypt(password);
    	}
    }
}
