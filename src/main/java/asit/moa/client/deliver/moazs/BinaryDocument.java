/*
 * Holds a document's file name, MIME type and bytes. Each getInputStream call wraps the same array
 * in a new stream, so the content can be read any number of times.
 */
package asit.moa.client.deliver.moazs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A document's bytes with its file name and MIME type.
 */
public class BinaryDocument {
	private String fileName_;
	private String mimeType_;
	private byte[] content_;

	public BinaryDocument(String fileName, String mimeType, byte[] content) {
		fileName_ = fileName;
		mimeType_ = mimeType;
		// The caller's array is stored as given, so later changes to it show up in the streams.
		content_ = content;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content_);
	}

	public String getMimeType() {
		return mimeType_;
	}

	public String getFileName() {
		return fileName_;
	}
}
