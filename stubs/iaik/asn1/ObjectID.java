/*
 * Stand-in for IAIK's ObjectID, which no public registry serves: only the attribute types of a
 * distinguished name that this project reads, named by their RFC 2253 keywords.
 */
package iaik.asn1;

public class ObjectID {
	public static final ObjectID commonName = new ObjectID("CN");
	public static final ObjectID organizationalUnit = new ObjectID("OU");
	public static final ObjectID organization = new ObjectID("O");
	public static final ObjectID country = new ObjectID("C");

	private final String keyword_;

	private ObjectID(String keyword) {
		keyword_ = keyword;
	}

	@Override
	public String toString() {
		return keyword_;
	}
}
