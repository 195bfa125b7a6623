/*
 * Stores a MIME type and a description, both set once in the constructor.
 */
package asit.moa.client.sign;

public class MetaInfoImpl implements MetaInfo {
	protected String mimeType_;
	protected String description_;

	public MetaInfoImpl(String mimeType, String description) {
		mimeType_ = mimeType;
		description_ = description;
	}
}
