/*
 * Stand-in for the IXSIL library's InitException, which no public registry serves.
 */
package iaik.ixsil.exceptions;

public class InitException extends Exception {
	public InitException(Exception e) {
		super(e);
	}
}
