/*
 * Maps tags to ASN.1 types and MultipassType classes so that a CHOICE whose alternatives are
 * tagged can be decoded and encoded. Subclasses call registerType once per alternative, which
 * stores tag, type and class at the same index in three parallel arrays. decode reads the tag of a
 * CON_SPEC, makes it implicitly tagged with the registered type, creates the registered class and
 * lets it decode the inner value. encode looks up the tag by the object's exact class and wraps
 * its ASN.1 form in a new CON_SPEC. Lookups scan the first mySize entries, and the earliest
 * registered match wins.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * lets you write classes with an unknown number of alternatives in a
 * CHOICE with tagged alternatives. It receives information via
 * registerType() which alternatives should be used.
 * 
 */

abstract class TaggedChoice {

    /**
     * Parallel arrays: index i of myTags, myTypes and myClasses together describe one alternative,
     * and only indexes below mySize hold entries.
     */
    protected int[] myTags = new int[1];
    
    protected ASN[] myTypes = new ASN[1];

    protected Class[] myClasses = new Class[1];

    /**
     * Count of registered alternatives, which is also the next free index in all three arrays.
     */
    protected int mySize = 0; 

    /**
     * Registration is synchronized on the instance, while the lookups below are not. The class is
     * created through its no-arg constructor so that getType can be checked against the tag, and a
     * mismatch throws with code 2.
     */
    protected synchronized void registerType(int tag, ASN type, Class clazz) throws CodingException {
        // Only classes assignable to MultipassTypedType may be registered.
        if (!MultipassTypedType.class.isAssignableFrom(clazz)) {
            MultipassType.throwCodingEx(5, clazz.getName());
        }

        // The class has to have a 'getType' method and a no-arg
        // constructor.  Check this by instantiating an object of
        // this class, and call the method
        try { 
            MultipassTypedType mpt = (MultipassTypedType) clazz.newInstance();
            if (mpt.getType() != tag) {
                MultipassType.throwCodingEx(2, 
                                            clazz.getName());
            }
        } catch (InstantiationException e) { e.printStackTrace();
        } catch (IllegalAccessException e) { e.printStackTrace(); }

        // When full, all three arrays are doubled together so their indexes stay aligned. For
        // example, capacity 1 holding one entry grows to 2, then to 4 on the third registration.
        if (mySize >= myTags.length) {
            int n = 2*myTags.length;
            int[] tmpTags = new int[n];
            System.arraycopy(myTags, 0, tmpTags, 0, mySize);
            myTags = tmpTags;

            ASN[] tmpTypes = new ASN[n];
            System.arraycopy(myTypes, 0, tmpTypes, 0, mySize);
            myTypes = tmpTypes;

            Class[] tmpClasses = new Class[n];
            System.arraycopy(myClasses, 0, tmpClasses, 0, mySize);
            myClasses = tmpClasses;
        }
        myTags[mySize] = tag;
        myTypes[mySize] = type;
        myClasses[mySize] = clazz;
        mySize++;
    }
 
    /**
     * Unknown tags throw with code 3.
     */
    protected Class getClassFromTag(int tag) throws CodingException {
        for (int index = 0; index <mySize; index++) {
            if (tag == myTags[index]) {
                return myClasses[index];
            }
        }
        MultipassType.throwCodingEx(3,tag);
        return null;
    }

    /**
     * Class.equals matches only the exact class, so an instance of a subclass of a registered
     * class is not found and throws with code 4.
     */
    protected int getTagFromClass(Class clazz) throws CodingException {
        for (int i = 0; i<mySize; i++) {
            if(clazz.equals(myClasses[i])) {
                return myTags[i];
            }
        }
        MultipassType.throwCodingEx(4,clazz.getName());
        return -1;
    }
    protected ASN getTypeFromTag(int tag) throws CodingException {
        for (int index = 0; index <mySize; index++) {
            if (myTags[index] == tag) {
                return myTypes[index];
            }
        }
        MultipassType.throwCodingEx(3,tag);
        return null;
    }

    /**
     * Non-CON_SPEC content throws with code 2 and the actual type name. The tag is looked up as a
     * type before it is looked up as a class, so an unknown tag fails with code 3 before anything
     * is created.
     */
    public MultipassType decode(ASN1Object content) throws CodingException {
        if (!content.isA(ASN.CON_SPEC)) {
            MultipassType.throwCodingEx(2, content.getAsnType().toString());
        }
        MultipassType result = null;
        CON_SPEC taggedValue = (CON_SPEC) content;
        int tag = taggedValue.getAsnType().getTag();
        // Forcing implicit tagging with the registered type makes getValue below return the
        // content parsed as that type.
        taggedValue.forceImplicitlyTagged(getTypeFromTag(tag));
        Class clazz = getClassFromTag(tag);
        try {
            result = (MultipassType) clazz.newInstance();
        } catch (InstantiationException e) {
            MultipassType.throwCodingEx(6,
                                                     e.getClass().getName()+", "+e.getMessage());
        } catch (IllegalAccessException e) {
            MultipassType.throwCodingEx(6,
                                                     e.getClass().getName()+", "+e.getMessage());
        }
        // The fresh instance decodes the untagged inner value itself.
        result.decode((ASN1Object) taggedValue.getValue());
        return result;
        
    }
    public ASN1Object encode(MultipassType value) throws CodingException {
        ASN1Object body = value.toASN1Object();
        int tag = getTagFromClass(value.getClass());
        // The third argument true builds the tag as implicit, which matches how decode reads it
        // back.
        return new CON_SPEC(tag, body, true);
    }
}
