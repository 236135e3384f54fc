/*
 * Заглушка: замещает класс SignerInfo библиотеки подписи, которая здесь недоступна.
 * Оборачивает SignerInformation из BouncyCastle.
 */
package by.peltelin.crypto.pkcs.pkcs7;

import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Selector;

/**
 * Сведения о подписавшей стороне.
 */
public class SignerInfo {

	final SignerInformation info;

	SignerInfo(SignerInformation info) {
		this.info = info;
	}

	/**
	 * Получить сертификат подписавшей стороны из подписи.
	 * 
	 * @param pkcs7 подпись, содержащая сертификаты.
	 * @return сертификат или null, если его нет в подписи.
	 * @throws IOException ошибка разбора сертификата.
	 */
	@SuppressWarnings("unchecked")
	public X509Certificate getCertificate(PKCS7 pkcs7) throws IOException {
		Collection<X509CertificateHolder> certs = pkcs7.signedData.getCertificates()
				.getMatches((Selector<X509CertificateHolder>) info.getSID());
		if (certs.isEmpty()) {
			return null;
		}
		try {
			return new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
		} catch (CertificateException e) {
			throw new IOException("Неверный сертификат подписавшей стороны.", e);
		}
	}

	/**
	 * Получить подписанные атрибуты.
	 * 
	 * @return подписанные атрибуты.
	 */
	public PKCS9Attributes getAuthenticatedAttributes() {
		return new PKCS9Attributes(info.getSignedAttributes());
	}
}
