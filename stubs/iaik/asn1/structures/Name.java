/*
 * Stand-in for IAIK's distinguished name class, which no public registry serves: a name built from
 * its RFC 2253 string, read through javax.naming.ldap.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class Name {
	private final LdapName name_;

	public Name(String rfc2253) {
		try {
			name_ = new LdapName(rfc2253);
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns the value of the first attribute of that type, or null.
	 */
	public String getRDNValue(ObjectID type) {
		for (int i = name_.size() - 1; i >= 0; i--) {
			Rdn rdn = name_.getRdn(i);
			if (rdn.getType().equalsIgnoreCase(type.toString())) {
				return rdn.getValue().toString();
			}
		}
		return null;
	}
}
