package asit.moa.client.verify;

import asit.moa.client.Client;
import asit.moa.client.exception.ClientException;

import org.w3c.dom.Element;

/**
 * Client that asks the signature server to verify an XML signature.
 */
public interface VerifySignatureClient extends Client {
	void setContent(Element content);

	void addAdditionalNamespace(String prefix, String uri);

	void setSignatureLocation(String xpath);

	void setTrustProfileID(String trustProfileID);

	VerifyResult sendVerifyRequest(String url) throws ClientException;
}
