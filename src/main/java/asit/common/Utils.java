/*
 * Static helpers that keep no state between calls. They serialize DOM nodes to UTF-8 without
 * indentation, copy streams, build an SSLSocketFactory from optional key and trust stores, and
 * check that a signature value is Base64. serializeDocument and serializeElement both go through
 * serializeNode. configureHTTPSConnection loads each store through loadKeyStore before handing the
 * managers to a TLS SSLContext.
 */
package asit.common;

import asit.moa.client.exception.ClientException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML, stream and SSL helpers shared by the clients and the servlets.
 */
public class Utils {

	/**
	 * Returns a new factory that is not namespace aware; callers that need namespaces turn them on.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() throws ParserConfigurationException {
		// Each call returns a new factory, so a caller that changes its settings does not affect
		// other callers.
		return DocumentBuilderFactory.newInstance();
	}

	public static void serializeDocument(Document doc, OutputStream out) throws IOException {
		serializeNode(doc, out);
	}

	public static void serializeElement(Element element, OutputStream out) throws IOException {
		serializeNode(element, out);
	}

	private static void serializeNode(Node node, OutputStream out) throws IOException {
		try {
			// An identity transformer with no stylesheet copies the node unchanged. A new one is
			// made on each call because Transformer instances are not thread-safe.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(new DOMSource(node), new StreamResult(out));
		} catch (TransformerException e) {
			// Wrapping the error lets callers handle a single IOException type.
			// VerifySignatureClientImpl wraps it once more as ClientException.
			throw new IOException(e);
		}
	}

	public static void dumpInputOutputStream(InputStream in, OutputStream out) throws IOException {
		// Copies until the end of in and leaves both streams open; closing them is up to the
		// caller.
		in.transferTo(out);
	}

	/**
	 * Builds an SSL socket factory from the client key store and the trust store. A null store
	 * leaves the JVM's default for that side, a null type means the default key store type.
	 */
	public static SSLSocketFactory configureHTTPSConnection(String clientAuthStore, String clientAuthStorePassword,
			String clientAuthStoreType, String trustStore, String trustStorePassword, String trustStoreType)
			throws GeneralSecurityException, IOException {
		KeyManager[] keyManagers = null;
		if (clientAuthStore != null) {
			// Uses the JVM's configured default algorithm for key managers.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(loadKeyStore(clientAuthStore, clientAuthStorePassword, clientAuthStoreType),
					clientAuthStorePassword == null ? null : clientAuthStorePassword.toCharArray());
			keyManagers = kmf.getKeyManagers();
		}
		TrustManager[] trustManagers = null;
		if (trustStore != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadKeyStore(trustStore, trustStorePassword, trustStoreType));
			trustManagers = tmf.getTrustManagers();
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// The null third argument makes the context use the default SecureRandom.
		context.init(keyManagers, trustManagers, null);
		return context.getSocketFactory();
	}

	private static KeyStore loadKeyStore(String file, String password, String type)
			throws GeneralSecurityException, IOException {
		// A null type falls back to KeyStore.getDefaultType().
		KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(file)) {
			// With a null password, KeyStore.load skips the integrity check. The file stream is
			// closed even when load throws.
			store.load(in, password == null ? null : password.toCharArray());
		}
		return store;
	}

	/**
	 * Throws a ClientException when the value is not Base64; line breaks are allowed.
	 */
	public static void checkBase64Signature(String signature) throws ClientException {
		try {
			// Only CR and LF are removed, so spaces or tabs still make the basic decoder throw.
			// The decoded bytes are thrown away. A null signature throws NullPointerException,
			// which is not wrapped. Example: QUJD\r\nREVG becomes 8 characters, a multiple of 4,
			// and passes.
			Base64.getDecoder().decode(signature.replaceAll("[\r\n]", ""));
		} catch (IllegalArgumentException e) {
			throw new ClientException(e);
		}
	}
}
