/*
 * Unchecked exception for a failed login to the server; as a RuntimeException it propagates
 * without throws clauses, unlike the checked AvDocException.
 */
package by.peltelin.edoc.client;

/**
 * Исключение при попытке входа на сервер.
 * 
 */
public class AvLoginException extends RuntimeException {

	private static final long serialVersionUID = 8942609817507879929L;

	public AvLoginException() {
	}
	
	public AvLoginException(String message) {
		super(message);
	}

	public AvLoginException(Throwable cause) {
		super(cause);
	}

	public AvLoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
