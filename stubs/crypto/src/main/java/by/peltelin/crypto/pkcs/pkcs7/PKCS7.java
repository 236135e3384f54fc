/*
 * Заглушка: замещает класс PKCS7 библиотеки подписи, которая здесь недоступна.
 * Отсоединённая подпись CMS SignedData разбирается и проверяется средствами BouncyCastle.
 */
package by.peltelin.crypto.pkcs.pkcs7;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Подпись PKCS#7 (CMS SignedData) с отсоединёнными данными.
 */
public class PKCS7 {

	final CMSSignedData signedData;

	/**
	 * Разбор закодированной подписи.
	 * 
	 * @param encoded подпись в DER-кодировке.
	 * @throws IOException если данные не являются подписью PKCS#7.
	 */
	public PKCS7(byte[] encoded) throws IOException {
		try {
			this.signedData = new CMSSignedData(encoded);
		} catch (CMSException e) {
			throw new IOException("Неверная структура PKCS#7.", e);
		}
	}

	PKCS7(CMSSignedData signedData) {
		this.signedData = signedData;
	}

	/**
	 * Получить подпись в DER-кодировке.
	 * 
	 * @return закодированная подпись.
	 * @throws IOException ошибка кодирования.
	 */
	public byte[] getEncoded() throws IOException {
		return signedData.getEncoded();
	}

	/**
	 * Получить сведения о подписавших сторонах.
	 * 
	 * @return сведения о подписавших сторонах.
	 */
	public SignerInfo[] getSignerInfos() {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		SignerInfo[] result = new SignerInfo[signers.size()];
		int i = 0;
		for (SignerInformation signer : signers) {
			result[i++] = new SignerInfo(signer);
		}
		return result;
	}

	/**
	 * Проверка подписи указанной стороны над отсоединёнными данными.
	 * 
	 * @param signer подписавшая сторона.
	 * @param data подписанные данные.
	 * @return signer, если подпись верна, иначе null.
	 * @throws NoSuchAlgorithmException алгоритм подписи не поддерживается.
	 * @throws SignatureException ошибка при проверке подписи.
	 */
	public SignerInfo verify(SignerInfo signer, byte[] data) throws NoSuchAlgorithmException, SignatureException {
		try {
			X509Certificate cert = signer.getCertificate(this);
			if (cert == null) {
				return null;
			}
			CMSSignedData withData = new CMSSignedData(new CMSProcessableByteArray(data), signedData.getEncoded());
			SignerInformation info = withData.getSignerInfos().get(signer.info.getSID());
			return info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? signer : null;
		} catch (CMSSignerDigestMismatchException e) {
			return null;
		} catch (OperatorCreationException e) {
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		} catch (CMSException | IOException e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}
}
