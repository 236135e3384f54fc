/*
 * Заглушка: замещает фабрику провайдеров ключевого токена, которая здесь недоступна.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.security.Security;

/**
 * Фабрика провайдеров токена.
 */
public class ProviderFactory {

	/**
	 * Зарегистрировать провайдер токена.
	 * 
	 * @return зарегистрированный провайдер.
	 */
	public static PeltelinProvider addAvUniversalProvider() {
		PeltelinProvider provider = new PeltelinProvider();
		Security.addProvider(provider);
		return provider;
	}
}
