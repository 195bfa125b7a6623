/*
 * Stand-in for the IXSIL library's initialisation, which no public registry serves: it reads and
 * parses the XML init file that the URI names; a relative URI is taken against the working folder.
 */
package iaik.ixsil.init;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.util.URI;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class IXSILInit {
	public static void init(URI initFile) throws InitException {
		try {
			java.net.URI uri = new File("").toURI().resolve(initFile.toString());
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uri.toString());
		} catch (Exception e) {
			throw new InitException(e);
		}
	}
}
