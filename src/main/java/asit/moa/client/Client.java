package asit.moa.client;

import asit.moa.client.exception.ClientException;

import java.io.InputStream;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Element;

/**
 * The functionality every client of the signature server offers; AbstractClient holds the common
 * part.
 */
public interface Client {
	void setSSLSocketFactory(SSLSocketFactory factory);

	void setSSLTrustStore(String fileLocation, String password, String type);

	void setClientAuthStore(String fileLocation, String password);

	void setHostNameVerifierEnabled(boolean value);

	Element sendRequest(String address) throws ClientException;

	Element sendRequest(String address, InputStream is) throws ClientException;

	void setDefaultAddress(String address);

	/**
	 * Builds the client's characteristic request element.
	 */
	Element getRequest() throws ClientException;
}
