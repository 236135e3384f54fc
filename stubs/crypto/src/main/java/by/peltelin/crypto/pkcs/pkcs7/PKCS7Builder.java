/*
 * Заглушка: замещает класс PKCS7Builder библиотеки подписи, которая здесь недоступна.
 * Подпись формируется CMSSignedDataGenerator из BouncyCastle. Алгоритм хэширования
 * Belt (AvBelt) здесь недоступен и заменён на SHA-256.
 */
package by.peltelin.crypto.pkcs.pkcs7;

import by.peltelin.crypto.utils.BuilderException;

import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Построитель отсоединённой подписи PKCS#7 с одной подписавшей стороной.
 */
public class PKCS7Builder {

	/**
	 * Алгоритм хэширования: Belt и AvBelt здесь недоступны и заменены на SHA-256.
	 */
	private static final String DIGEST = "SHA256";

	private SignerInfoBuilder signer;
	private byte[] data;

	public static PKCS7Builder newBuilder() {
		return new PKCS7Builder();
	}

	public PKCS7Builder hashedWith(String[] algorithms) {
		return this;
	}

	public PKCS7Builder signedBy(SignerInfoBuilder signer) {
		this.signer = signer;
		return this;
	}

	public PKCS7Builder forDetachedData(byte[] data) {
		this.data = data;
		return this;
	}

	/**
	 * Сформировать подпись.
	 * 
	 * @return подпись.
	 * @throws BuilderException ошибка формирования подписи.
	 */
	public PKCS7 build() throws BuilderException {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(signer.build(DIGEST));
			gen.addCertificate(new JcaX509CertificateHolder(signer.cert));
			return new PKCS7(gen.generate(new CMSProcessableByteArray(data), false));
		} catch (OperatorCreationException | CertificateEncodingException | CMSException e) {
			throw new BuilderException("Ошибка формирования подписи PKCS#7.", e);
		}
	}
}
