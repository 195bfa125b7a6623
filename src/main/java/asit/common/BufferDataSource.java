/*
 * Adapts a BinaryDocument to the jakarta.activation DataSource interface: the constructor copies
 * the document's whole stream into a byte array once. Each getInputStream call then returns a new
 * stream over that array, so the data can be read repeatedly, while content type and name are
 * taken from the document.
 */
package asit.common;

import asit.moa.client.deliver.moazs.BinaryDocument;
import asit.moa.client.exception.ClientException;

import jakarta.activation.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public class BufferDataSource implements DataSource {
	public BinaryDocument bdoc_=null;
	private byte[] binaries_=null;
	public BufferDataSource(BinaryDocument bdoc) {
		bdoc_ = bdoc;
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		try (InputStream is=bdoc_.getInputStream()) {
			int ch=0;
			while ((ch=is.read())>=0) { 
				os.write(ch);
			}
			os.flush();
			binaries_=os.toByteArray();
		} catch (IOException e) {
			// On a read error the trace is printed and binaries_ stays null, yet the object is
			// still built.
			e.printStackTrace();
		}
	}
	public String getContentType() {
		return bdoc_.getMimeType();
	}
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(binaries_);
	}
	public String getName() {
		return bdoc_.getFileName();
	}
	public OutputStream getOutputStream() throws IOException {
		return new ByteArrayOutputStream();
	}
	public Element getRequest() throws ClientException {
		return null;
	}
	public Element sendRequest(String address) throws ClientException {
		return null;
	}
	
	
}
