/*
 * Unchecked exception, so callers need not declare or catch it.
 */
package tiny.lib.sorm.exception;

public class SormException extends RuntimeException {

	public SormException() {
		super();
	}

	public SormException(String message, Throwable cause) {
		super(message, cause);
	}

}
