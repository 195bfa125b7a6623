/*
 * Stand-in for the IXSIL library's DOMUtilsException, which no public registry serves.
 */
package iaik.ixsil.exceptions;

public class DOMUtilsException extends Exception {
	public DOMUtilsException(Exception e) {
		super(e);
	}
}
