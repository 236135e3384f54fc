/*
 * Checked exception raised by the XML document and certificate classes, usually wrapping the
 * underlying parser, schema or key-store exception as its cause.
 */
package by.peltelin.edoc.client;

/**
 * Исключение при обработке XML документов и сертификатов.
 * 
 */
public class AvDocException extends Exception {

	private static final long serialVersionUID = -7512443204292883089L;

	public AvDocException() {
	}
	
	public AvDocException(String message) {
		super(message);
	}

	public AvDocException(Throwable cause) {
		super(cause);
	}

	public AvDocException(String message, Throwable cause) {
		super(message, cause);
	}
}
