/*
 * Checked exception of the clients, built from a message or wrapping a cause.
 */
package asit.moa.client.exception;

public class ClientException extends Exception {
	public ClientException(String message) {
		super(message);
	}

	public ClientException(Exception e) {
		super(e);
	}
}
