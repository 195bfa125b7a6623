package asit.control;

/**
 * A failed FlowControl step; the message carries title and text.
 */
public class FlowControlException extends Exception {
	public FlowControlException(String title, String message) {
		super(title + ": " + message);
	}
}
