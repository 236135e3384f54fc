package by.peltelin.edoc.client;

/**
 * Ошибка, произошедшая в сервисе проверки подписи или сертификата.
 * 
 */
public class AvError {

	/**
	 * Сообщение об ошибке.
	 */
	private String message;

	/**
	 * Исключение, вызвавшее ошибку.
	 */
	private final Throwable cause;

	public AvError(String message) {
		this(message, null);
	}

	public AvError(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

	/**
	 * Получить сообщение об ошибке.
	 * 
	 * @return сообщение об ошибке.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Установить сообщение об ошибке.
	 * 
	 * @param message сообщение об ошибке.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
