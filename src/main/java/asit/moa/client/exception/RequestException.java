/*
 * ClientException subtype that is built only from a message.
 */
package asit.moa.client.exception;

public class RequestException extends ClientException {
	public RequestException(String message) {
		super(message);
	}
}
