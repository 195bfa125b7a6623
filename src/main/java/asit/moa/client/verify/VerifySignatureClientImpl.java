/*
 * Turns a signed DOM element into a verification request and the server's answer into a
 * VerifyResult. Callers set the content, the signature location XPath, optional namespace
 * declarations and the trust profile, then call sendVerifyRequest. That method sends through the
 * inherited sendRequest and reads the answer. getRequest reads all four settings, so they must be
 * set before it runs.
 */
package asit.moa.client.verify;

import asit.common.Utils;
import asit.moa.client.AbstractClient;
import asit.moa.client.exception.ClientException;

import iaik.asn1.structures.Name;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a VerifyXMLSignatureRequest for the content and reads the server's
 * VerifyXMLSignatureResponse into a VerifyResult.
 */
public class VerifySignatureClientImpl extends AbstractClient implements VerifySignatureClient {

	public static final String MOA_NS = "http://reference.e-government.gv.at/namespace/moa/20020822#";

	public static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	protected Element content_ = null;

	/**
	 * Insertion order is kept for the declarations. Adding the same prefix twice keeps only the
	 * last URI.
	 */
	protected Map<String, String> additionalNamespaces_ = new LinkedHashMap<String, String>();

	protected String signatureLocation_ = null;

	protected String trustProfileID_ = null;

	public VerifySignatureClientImpl() throws ClientException {
		super();
	}

	@Override
	public void setContent(Element content) {
		content_ = content;
	}

	@Override
	public void addAdditionalNamespace(String prefix, String uri) {
		additionalNamespaces_.put(prefix, uri);
	}

	@Override
	public void setSignatureLocation(String xpath) {
		signatureLocation_ = xpath;
	}

	@Override
	public void setTrustProfileID(String trustProfileID) {
		trustProfileID_ = trustProfileID;
	}

	@Override
	public Element getRequest() throws ClientException {
		Document doc = createNewDocument();
		Element request = doc.createElementNS(MOA_NS, "moa:VerifyXMLSignatureRequest");
		// Declaring xmlns:moa explicitly makes the serialized request carry the prefix declaration
		// on its root.
		request.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:moa", MOA_NS);
		doc.appendChild(request);
		Element info = addElement(request, "VerifySignatureInfo", null);
		Element environment = addElement(info, "VerifySignatureEnvironment", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The content is sent as UTF-8 bytes in Base64, so the server gets it byte for byte
			// whatever the request's own encoding. content_ must have been set first.
			Utils.serializeElement(content_, out);
		} catch (IOException e) {
			throw new ClientException(e);
		}
		addElement(environment, "Base64Content", Base64.getEncoder().encodeToString(out.toByteArray()));
		// The XPath goes in as text. If no location was set, the element stays empty.
		Element location = addElement(info, "VerifySignatureLocation", signatureLocation_);
		// Declaring the prefixes on the location element lets the XPath use them. For example,
		// prefix dsig mapped to DSIG_NS makes //dsig:Signature resolve.
		for (Map.Entry<String, String> namespace : additionalNamespaces_.entrySet()) {
			location.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + namespace.getKey(),
					namespace.getValue());
		}
		addElement(request, "TrustProfileID", trustProfileID_);
		return request;
	}

	@Override
	public VerifyResult sendVerifyRequest(String url) throws ClientException {
		Element response = sendRequest(url);
		try {
			// Each lookup takes the first matching element anywhere below the response, in
			// document order. A missing element makes child return null, the next call throws, and
			// the catch turns that into a ClientException. The same happens when a code is not
			// numeric.
			return new VerifyResult(new Name(text(response, DSIG_NS, "X509SubjectName")),
					new Name(text(response, DSIG_NS, "X509IssuerName")),
					new BigInteger(text(response, DSIG_NS, "X509SerialNumber")),
					child(response, MOA_NS, "QualifiedCertificate") != null,
					Integer.parseInt(text(child(response, MOA_NS, "SignatureCheck"), MOA_NS, "Code")),
					Integer.parseInt(text(child(response, MOA_NS, "CertificateCheck"), MOA_NS, "Code")));
		} catch (Exception e) {
			throw new ClientException(e);
		}
	}

	private static Element addElement(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElementNS(MOA_NS, "moa:" + name);
		// With null text the element is left empty. For example, an unset trust profile gives an
		// empty TrustProfileID.
		if (text != null) {
			element.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		parent.appendChild(element);
		return element;
	}

	private static Element child(Element parent, String namespace, String name) {
		return (Element) parent.getElementsByTagNameNS(namespace, name).item(0);
	}

	private static String text(Element parent, String namespace, String name) {
		return child(parent, namespace, name).getTextContent().trim();
	}
}
