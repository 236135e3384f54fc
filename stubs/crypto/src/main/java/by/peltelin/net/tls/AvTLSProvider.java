/*
 * Заглушка: замещает провайдер TLS, который здесь недоступен. Соединение TLS выполняет
 * JDK; провайдер только предоставляет KeyGenerator AvTLSMasterSecret.
 */
package by.peltelin.net.tls;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Провайдер TLS.
 */
public class AvTLSProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public AvTLSProvider() {
		super("AvTLS", "1.0", "KeyGenerator AvTLSMasterSecret");
		put("KeyGenerator.AvTLSMasterSecret", MasterSecretGenerator.class.getName());
	}

	/**
	 * Генератор главного секрета TLS (48 случайных байт).
	 */
	public static class MasterSecretGenerator extends KeyGeneratorSpi {

		private SecureRandom random = new SecureRandom();

		@Override
		protected void engineInit(SecureRandom random) {
			this.random = random;
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			this.random = random;
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			this.random = random;
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] secret = new byte[48];
			random.nextBytes(secret);
			return new SecretKeySpec(secret, "TlsMasterSecret");
		}
	}
}
