package asit.moa.client;

import asit.common.Utils;
import asit.moa.client.exception.ClientException;
import asit.moa.client.exception.RequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * AbstractClient serves as a base for the common client functionality needed by
 * each MOA SP client Besides the base class, also use interfcase Client to
 * specify which functionality is required.
 * 
 * Client functionality here is mainy used to set the SSL configuration for the
 * sub-client programmer.
 * 
 * 
 */
public abstract class AbstractClient implements Client {

	protected Document doc_ = null;

	protected String keyIdentifier_ = null;

	protected String defaultAddress_ = null;

	// Liefert logger_
	static Log logger_ = LogFactory.getLog(AbstractClient.class.getName());

	// Definiert das Truststore File
	protected String sslTrustStore_ = null;

	// Definiert das Truststore File Type
	protected String sslTrustStoreType_ = null;

	// Definiert das Truststore Passwort
	protected String sslTrustStorePassword_ = null;

	// Definiert das Clientauth Store File
	protected String clientAuthStore_ = null;

	protected String clientAuthStoreType_ = null;

	// Definiert das Clientauth Pass
	protected String clientAuthStorePassword_ = null;

	protected SSLSocketFactory factory_ = null;

	protected Hashtable headers_ = new Hashtable();

	/** Qname des Services */
	public QName qname_service_;

	private boolean hostNameVerifier_ = true;

	/**
	 * Sets a custom HTTP Header
	 * 
	 * @param name
	 *            name of header
	 * @param value
	 *            value of header
	 */
	public void addCustomHeader(String name, String value) {
		if (name != null) {
			headers_.put(name, value);
		}
	}

	public AbstractClient() throws ClientException {
		doc_ = createNewDocument();
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory factory) {
		factory_ = factory;
	}

	@Override
	public void setSSLTrustStore(String fileLocation, String password,
			String type) {
		logger_.debug("Settings Trust SSL Keystore and Password for Client: "
				+ fileLocation);
		sslTrustStore_ = fileLocation;
		sslTrustStorePassword_ = password;
		sslTrustStoreType_ = type;
	}

	@Override
	public void setClientAuthStore(String fileLocation, String password) {
		logger_
				.debug("Settings Client SSL Keystore and Password for Client: "
						+ fileLocation);
		clientAuthStore_ = fileLocation;
		clientAuthStorePassword_ = password;
	}

	@Override
	public void setHostNameVerifierEnabled(boolean value) {
		hostNameVerifier_ = value;
	}

	/**
	 * Creates a new DOM Document w/o any content.
	 */
	public static Document createNewDocument() throws ClientException {
		Document doc = null;

		try {
			DocumentBuilderFactory factory = Utils.getDocumentBuilderFactory();

			factory.setNamespaceAware(true);

			DocumentBuilder builder = factory.newDocumentBuilder();

			doc = builder.newDocument();

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
			throw new ClientException(pce);
		}
		return doc;
	}

	protected Element getSOAPBody() throws ClientException {

		doc_ = createNewDocument();

		Element outerElement, innerElement;

		outerElement = doc_.createElementNS(
				"http://schemas.xmlsoap.org/soap/envelope/",
				"soapenv:Envelope");
		doc_.appendChild(outerElement);
		outerElement.setAttribute("xmlns:soapenv",
				"http://schemas.xmlsoap.org/soap/envelope/");
		outerElement.setAttribute("xmlns:xsd",
				"http://www.w3.org/2001/XMLSchema");
		outerElement.setAttribute("xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		innerElement = doc_.createElementNS(
				"http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Body");

		outerElement.appendChild(innerElement);
		return innerElement;
	}

	/**
	 * Sends the internal request to the default address.
	 */
	public Element sendRequest() throws ClientException, RequestException {
		return sendRequest(defaultAddress_);
	}

	/**
	 * Sends the internal characteristic request.
	 * 
	 * @param address
	 *            specifies to whom (URL) the request should be sent.
	 */
	@Override
	public Element sendRequest(String address) throws ClientException {
		logger_.debug("Encoding: " + System.getProperty("file.encoding"));
		return sendRequest(address, getRequest());
	}

	/**
	 * Sends a given request to the given address.
	 * 
	 * @param address
	 *            specifies to whom (URL) the request should be sent to.
	 * @param request
	 *            specifies what request should be sent to the server.
	 */
	public Element sendRequest(String address, Element request)
			throws ClientException {

		logger_.debug("Encoding: " + System.getProperty("file.encoding"));

		// register the legacy Sun SSL protocol handler
		System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");

		if (address == null) {
			throw new NullPointerException(
					"Argument \"address\" must not be null.");
		}

		// build SOAP envelope
		Element body = getSOAPBody();

		Node importedNode = doc_.importNode(request, true);
		body.appendChild(importedNode);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		logger_.debug("Serializing Request:");
		try {
			Utils.serializeDocument(doc_, out);
			logger_.debug("Serialized request size: " + out.size());
			if (logger_.isTraceEnabled()) {
				logger_.trace(out.toString("UTF-8"));
			}
		} catch (IOException ioe) {
			logger_.info("Error while serializing request document.");
			throw new ClientException(ioe);
		}

		return sendRequest(address, out);
	}

	/**
	 * Sends the request read from the given stream to the server address.
	 * 
	 * @param address
	 *            specifies to whom (URL) the request should be sent to.
	 * @param is
	 *            specifies the complete request that should be sent to the
	 *            server; it is passed on to
	 *            sendRequest(String address, ByteArrayOutputStream out)
	 */
	@Override
	public Element sendRequest(String address, InputStream is)
			throws ClientException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Utils.dumpInputOutputStream(is, out);
		} catch (Exception e) {
			throw new ClientException(e);
		}
		return sendRequest(address, out);
	}

	/**
	 * Sends a request to address.
	 * 
	 * @param address
	 *            specifies to whom (URL) the request should be sent to.
	 * @param out
	 *            specifies what request should be sent to the server.
	 */

	public Element sendRequest(String address, ByteArrayOutputStream out)
			throws ClientException {
		logger_.debug("Trying to connect to: " + address);
		URL url;
		String responseMessage = null;
		int responseCode;
		HttpURLConnection conn;
		try {
			logger_.debug("ProtocolHandler: "
					+ System.getProperty("java.protocol.handler.pkgs"));
			url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			logger_.debug("Instance: " + conn.getClass().getName());
			logger_.debug("ProtocolHandler: "
					+ System.getProperty("java.protocol.handler.pkgs"));
			logger_.debug("Got Instance: " + conn.getClass().getName());

			logger_.debug("Java version: "
					+ System.getProperty("java.vm.version"));
			logger_.debug("Java boot: "
					+ System.getProperty("sun.boot.library.path"));

			boolean keyStorePresent = System
					.getProperty("javax.net.ssl.keyStore") != null;

			if (conn instanceof HttpsURLConnection) {
				logger_
						.debug("Connection is instance of HttpsURLConnection (SUN).");

				if (!keyStorePresent) {
					logger_
							.debug("Keystore has not been set by system property \"javax.net.ssl.keyStore\". Trying to manually set ssl parameters...");

					try {
						if (factory_ != null) {
							((HttpsURLConnection) conn)
									.setSSLSocketFactory(factory_);
						} else {
							// use the old method with a trust manager:
							((HttpsURLConnection) conn)
									.setSSLSocketFactory(Utils
											.configureHTTPSConnection(
													clientAuthStore_,
													clientAuthStorePassword_,
													clientAuthStoreType_,
													sslTrustStore_,
													sslTrustStorePassword_,
													sslTrustStoreType_));
						}
					} catch (Exception e) {
						throw new ClientException(e);
					}
				} else {
					logger_
							.debug("Keystore has been set by system property \"javax.net.ssl.keyStore\". Skipping ssl setup...");
				}

				if (!hostNameVerifier_)
					((HttpsURLConnection) conn)
						.setHostnameVerifier(new HostnameVerifier() {

							@Override
							public boolean verify(String hostname,
									SSLSession session) {
								return true;
							}
						});
			} else if (conn instanceof HttpURLConnection) {
				logger_
						.debug("Find generic HttpURLConnection. Use it as it is");
			} else {
				logger_.error("HttpsURLConnector is of wrong type: "
						+ conn.getClass().getName()
						+ " Maybe Java version is too old");
				throw new RuntimeException(
						"HttpURLConnector not support any more. Maybe Java version is too old");
			}
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Length",
					String.valueOf(out.size()));
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("SOAPAction", "");
			Enumeration customHeaders = headers_.keys();
			for (; customHeaders.hasMoreElements();) {
				String key = (String) customHeaders.nextElement();
				conn.setRequestProperty(key, (String) headers_.get(key));
			}
			out.writeTo(conn.getOutputStream());
			conn.getOutputStream().flush();

			conn.connect();

			responseCode = conn.getResponseCode();
			responseMessage = conn.getResponseMessage();

			logger_.debug("Response Code: " + responseCode + " Msg:"
					+ responseMessage);

		} catch (MalformedURLException mue) {
			throw new ClientException(mue);
		} catch (IOException ioe) {
			throw new ClientException(ioe);
		}

		if (responseCode != HttpURLConnection.HTTP_OK) {
			logger_.debug("Did not receive a 200 HTTP OK code.");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				Utils.dumpInputOutputStream(conn.getErrorStream(), bos);

				logger_.debug("Response:");
				logger_.debug(bos.toString());
			} catch (IOException ioe2) {
				ioe2.printStackTrace();
			}

			DocumentBuilderFactory factory;
			try {
				factory = Utils.getDocumentBuilderFactory();
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
				throw new ClientException(pce);
			}
			factory.setNamespaceAware(true);

			Document doc = null;
			try {
				DocumentBuilder builder;
				builder = factory.newDocumentBuilder();

				doc = builder.parse(new ByteArrayInputStream(bos.toByteArray()));
			} catch (Exception e1) {
				logger_.debug("Error while parsing error stream.");
			}

			if (doc != null) {
				// Check for fault message...
				// Get soap prefix:
				String soapPrefix = doc.getDocumentElement().getPrefix();
				if (soapPrefix == null) {
					soapPrefix = "";
				}
				String selectString = soapPrefix.isEmpty()
						? "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='Fault']/*[local-name()='faultstring']/text()"
						: "/" + soapPrefix + ":Envelope/"
						+ soapPrefix + ":Body/" + soapPrefix
						+ ":Fault/faultstring/text()";
				Node faultString = null;
				try {
					faultString = XPathAPI.selectSingleNode(doc, selectString);
				} catch (TransformerException e) {
					logger_.debug("Error while parsing out faultstring.");
				}

				if (faultString != null && faultString.getNodeValue() != null) {
					logger_.debug("Received fault code: "
							+ faultString.getNodeValue());
					throw new ClientException(faultString.getNodeValue());
				}
			}

			// Fallback...
			throw new ClientException("Server error: " + responseCode + " / "
					+ responseMessage);
		}

		try {
			DocumentBuilderFactory factory = Utils
					.getDocumentBuilderFactory();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			logger_.debug("Reading in parser mode.");
			Document doc = builder.parse(conn.getInputStream());

			Element response = doc.getDocumentElement();

			logger_.debug("Received Response document:");
			if (logger_.isTraceEnabled()) {
				ByteArrayOutputStream domOut = new ByteArrayOutputStream();
				Utils.serializeElement(response, domOut);
				logger_.trace(domOut.toString());
			}

			// Get soap prefix:
			String soapPrefix = response.getPrefix();

			// XPath select SOAP envelope content; without a prefix by local name
			String queryString = soapPrefix == null
					? "/*[local-name()='Envelope']/*[local-name()='Body']/child::node()[1]"
					: "/" + soapPrefix + ":Envelope/" + soapPrefix
					+ ":Body/child::node()[1]";

			NodeList resp = XPathAPI.selectNodeList(response, queryString);
			logger_.debug("ResponseElements: " + resp.getLength());
			if (resp.getLength() <= 0) {
				throw new ClientException(
						"Error while retrieving content from envelope.");
			}

			logger_.debug("Found envelope content: "
					+ ((Element) resp.item(0)).getTagName());

			return (Element) resp.item(0);
		} catch (Exception e) {
			throw new ClientException(e);
		}
	}

	/**
	 * Sets the default server address.
	 */
	@Override
	public void setDefaultAddress(String address) {
		if (address == null) {
			throw new NullPointerException(
					"Argument \"address\" must not be null");
		}
		defaultAddress_ = address;
	}
}
