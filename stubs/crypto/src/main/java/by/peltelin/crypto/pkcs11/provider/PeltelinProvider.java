/*
 * Заглушка: замещает провайдер ключевого токена, который здесь недоступен.
 * Токен - файл PKCS#12 token.p12 из каталога стенд-PKI: псевдоним записи - идентификатор
 * ключа (PUB_KEY_ID), пароль записи - пароль ключа.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.certstore.FileKeyStoreSpi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * Провайдер токена: хранилище ключей AvToken.
 */
public class PeltelinProvider extends Provider {

	private static final long serialVersionUID = 1L;

	PeltelinProvider() {
		super("PeltelinProvider", "1.0", "Токен стенд-PKI (KeyStore AvToken)");
		put("KeyStore.AvToken", TokenKeyStore.class.getName());
	}

	/**
	 * Отключить токен: провайдер удаляется из списка провайдеров.
	 */
	public void close() {
		Security.removeProvider(getName());
	}

	/**
	 * Хранилище ключей токена.
	 */
	public static class TokenKeyStore extends FileKeyStoreSpi {
		@Override
		protected KeyStore open(InputStream in, char[] password) throws IOException, GeneralSecurityException {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			if (in != null) {
				ks.load(in, password);
			} else {
				try (InputStream file = new FileInputStream(pkiFile("token.p12"))) {
					ks.load(file, password);
				}
			}
			return ks;
		}
	}
}
