/*
 * Stand-in for the IXSIL library's URI, which no public registry serves: a checked java.net.URI.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.URIException;

import java.net.URISyntaxException;

public class URI {
	private final java.net.URI uri_;

	public URI(String uri) throws URIException {
		try {
			uri_ = new java.net.URI(uri);
		} catch (URISyntaxException e) {
			throw new URIException(e);
		}
	}

	@Override
	public String toString() {
		return uri_.toString();
	}
}
