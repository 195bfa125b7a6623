/*
 * Stand-in for the IXSIL library's URIException, which no public registry serves.
 */
package iaik.ixsil.exceptions;

public class URIException extends Exception {
	public URIException(Exception e) {
		super(e);
	}
}
