/*
 * Stand-in for the signature verification server, which can't be had here. It takes the SOAP
 * VerifyXMLSignatureRequest, finds the signature at VerifySignatureLocation, validates it with the
 * JDK's javax.xml.crypto.dsig and the certificate in its KeyInfo, checks that certificate against
 * the trust profile (init parameter trustProfiles: a web app folder holding one folder of
 * certificates per TrustProfileID) and answers VerifyXMLSignatureResponse. Anything it can't verify
 * gets HTTP 500 and a SOAP Fault that says why.
 */
package verifyserver;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers each POST with a SOAP envelope it builds itself: verify() either puts a
 * VerifyXMLSignatureResponse in the Body or throws, and the exception becomes the fault. The
 * signer is the first X509Certificate in the signature's KeyInfo, and its key checks the
 * signature, giving SignatureCheck code 0 or 1. CertificateCheck is 0 only if the certificate
 * equals, or is directly signed by, one of the certificates in the profile folder and is valid at
 * the current time. No longer chain is built and no revocation is checked. A request that lacks
 * TrustProfileID, Base64Content or VerifySignatureLocation fails with a NullPointerException,
 * which is reported through its toString().
 */
public class VerifyServlet extends HttpServlet {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String MOA_NS = "http://reference.e-government.gv.at/namespace/moa/20020822#";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	private File trustProfiles_;

	@Override
	public void init() {
		trustProfiles_ = new File(getServletContext().getRealPath(getInitParameter("trustProfiles")));
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			Document answer = parse(new ByteArrayInputStream(("<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
					+ "\"><soapenv:Body/></soapenv:Envelope>").getBytes("UTF-8")));
			Element body = (Element) answer.getDocumentElement().getFirstChild();
			try {
				body.appendChild(verify(parse(request.getInputStream()), answer));
			} catch (Exception e) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				Element fault = add(body, SOAP_NS, "soapenv:Fault", null);
				add(fault, null, "faultcode", "soapenv:Server");
				add(fault, null, "faultstring", e.getMessage() != null ? e.getMessage() : e.toString());
			}
			response.setContentType("text/xml; charset=UTF-8");
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer),
					new StreamResult(response.getOutputStream()));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	private Element verify(Document request, Document answer) throws Exception {
		String profile = text(request, "TrustProfileID");
		File profileFolder = new File(trustProfiles_, profile);
		if (profile.isEmpty() || !profileFolder.isDirectory()) {
			throw new IllegalArgumentException("Unknown TrustProfileID: " + profile);
		}
		Document content;
		try {
			content = parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(request, "Base64Content"))));
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad content: " + e.getMessage());
		}
		Element location = (Element) request.getElementsByTagNameNS(MOA_NS, "VerifySignatureLocation").item(0);
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return location.lookupNamespaceURI(prefix);
			}

			public String getPrefix(String uri) {
				return location.lookupPrefix(uri);
			}

			public Iterator<String> getPrefixes(String uri) {
				return null;
			}
		});
		Element signature = (Element) xpath.evaluate(location.getTextContent().trim(), content, XPathConstants.NODE);
		if (signature == null) {
			throw new IllegalArgumentException("No signature at " + location.getTextContent().trim());
		}

		X509Certificate[] signer = new X509Certificate[1];
		DOMValidateContext context = new DOMValidateContext(new KeySelector() {
			public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
					XMLCryptoContext cryptoContext) throws KeySelectorException {
				for (Object data : keyInfo == null ? List.of() : keyInfo.getContent()) {
					for (Object item : data instanceof X509Data ? ((X509Data) data).getContent() : List.of()) {
						if (item instanceof X509Certificate) {
							signer[0] = (X509Certificate) item;
							return () -> signer[0].getPublicKey();
						}
					}
				}
				throw new KeySelectorException("No X509Certificate in the signature's KeyInfo");
			}
		}, signature);
		boolean valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
		X509Certificate certificate = signer[0];

		boolean trusted = false;
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (File file : profileFolder.listFiles()) {
			try (InputStream in = new FileInputStream(file)) {
				X509Certificate anchor = (X509Certificate) factory.generateCertificate(in);
				trusted |= anchor.equals(certificate) || issuedBy(certificate, anchor);
			}
		}
		try {
			certificate.checkValidity();
		} catch (GeneralSecurityException e) {
			trusted = false;
		}

		Element response = answer.createElementNS(MOA_NS, "moa:VerifyXMLSignatureResponse");
		response.setAttributeNS(XMLNS_NS, "xmlns:moa", MOA_NS);
		response.setAttributeNS(XMLNS_NS, "xmlns:dsig", XMLSignature.XMLNS);
		Element data = add(add(response, MOA_NS, "moa:SignerInfo", null), XMLSignature.XMLNS, "dsig:X509Data", null);
		add(data, XMLSignature.XMLNS, "dsig:X509SubjectName", certificate.getSubjectX500Principal().getName());
		Element issuerSerial = add(data, XMLSignature.XMLNS, "dsig:X509IssuerSerial", null);
		add(issuerSerial, XMLSignature.XMLNS, "dsig:X509IssuerName", certificate.getIssuerX500Principal().getName());
		add(issuerSerial, XMLSignature.XMLNS, "dsig:X509SerialNumber", certificate.getSerialNumber().toString());
		if (certificate.getExtensionValue("1.3.6.1.5.5.7.1.3") != null) {
			add(data, MOA_NS, "moa:QualifiedCertificate", null);
		}
		add(add(response, MOA_NS, "moa:SignatureCheck", null), MOA_NS, "moa:Code", valid ? "0" : "1");
		add(add(response, MOA_NS, "moa:CertificateCheck", null), MOA_NS, "moa:Code", trusted ? "0" : "1");
		return response;
	}

	private static boolean issuedBy(X509Certificate certificate, X509Certificate issuer) {
		try {
			certificate.verify(issuer.getPublicKey());
			return issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static Document parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String text(Document request, String name) {
		return request.getElementsByTagNameNS(MOA_NS, name).item(0).getTextContent().trim();
	}

	private static Element add(Element parent, String namespace, String name, String text) {
		Element element = parent.getOwnerDocument().createElementNS(namespace, name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}
}
