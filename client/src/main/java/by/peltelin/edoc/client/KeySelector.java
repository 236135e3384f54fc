package by.peltelin.edoc.client;

import java.util.Map;

/**
 * Выбор ключа подписи и ввод пароля, если они не указаны в параметрах входа.
 * 
 * @see EVatService#login(String)
 */
public interface KeySelector {

	/**
	 * Выбрать ключ из ключей токена.
	 * 
	 * @param keys идентификаторы ключей и субъекты их сертификатов.
	 * @return идентификатор выбранного ключа.
	 */
	String selectKey(Map<String, String> keys);

	/**
	 * Получить пароль ключа.
	 * 
	 * @param keyId идентификатор ключа.
	 * @return пароль.
	 */
	String getPassword(String keyId);
}
