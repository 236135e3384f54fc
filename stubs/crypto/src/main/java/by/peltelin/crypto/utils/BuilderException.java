/*
 * Заглушка: замещает исключение BuilderException библиотеки подписи, которая здесь недоступна.
 */
package by.peltelin.crypto.utils;

/**
 * Ошибка построения криптографического объекта.
 */
public class BuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
