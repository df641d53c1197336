/* Stand-in for the IAIK class iaik.asn1.ConstructedType: a value made of an ordered list of components. */
package iaik.asn1;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;

public abstract class ConstructedType extends ASN1Object {
	final Vector myComponents = new Vector();

	protected ConstructedType() { }

	public void addComponent(ASN1Object component) { myComponents.addElement(component); }

	public int countComponents() { return myComponents.size(); }

	public Enumeration getComponents() { return myComponents.elements(); }

	public ASN1Object getComponentAt(int index) {
		return index < myComponents.size() ? (ASN1Object) myComponents.elementAt(index) : null;
	}

	public boolean isConstructed() { return true; }

	public Object getValue() { return myComponents.toArray(new ASN1Object[0]); }

	public String toString() { return getAsnType() + " (" + countComponents() + " components)"; }

	ASN1EncodableVector bcComponents() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < myComponents.size(); i++) {
			v.add(((ASN1Object) myComponents.elementAt(i)).toBC());
		}
		return v;
	}
}
