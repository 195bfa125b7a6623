/*
 * Stand-in for the IXSIL library's DOM helper, which no public registry serves: writes a document
 * as UTF-8 XML.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.OutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DOMUtilsImpl {
	public static void serializeDocument(Document doc, OutputStream out) throws DOMUtilsException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new DOMUtilsException(e);
		}
	}
}
