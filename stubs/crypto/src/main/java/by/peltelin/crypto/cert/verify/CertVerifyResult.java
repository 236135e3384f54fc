/*
 * Заглушка: замещает класс CertVerifyResult библиотеки подписи, которая здесь недоступна.
 */
package by.peltelin.crypto.cert.verify;

/**
 * Результат проверки сертификата.
 */
public class CertVerifyResult {

	public static final int VALID = 0;
	public static final int NOT_YET_VALID = 2;
	public static final int EXPIRED = 3;
	public static final int REVOKED = 4;
	public static final int NO_CHAIN = 5;
	public static final int NO_REVOCATION_INFO = 8;

	private final int resultCode;

	CertVerifyResult(int resultCode) {
		this.resultCode = resultCode;
	}

	public boolean isCertValid() {
		return resultCode == VALID;
	}

	public int getResultCode() {
		return resultCode;
	}
}
