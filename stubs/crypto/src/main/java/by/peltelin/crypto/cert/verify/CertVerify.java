/*
 * Заглушка: замещает класс CertVerify библиотеки подписи, которая здесь недоступна.
 * Проверка выполняется средствами PKIX из JDK: цепочка до корня AvRoot через справочник
 * AvCA, отзыв - по спискам CRL из AvCA.
 */
package by.peltelin.crypto.cert.verify;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

/**
 * Сервис проверки сертификатов.
 */
public class CertVerify {

	private final PKIXBuilderParameters params;

	/**
	 * @param params параметры построения цепочки: доверенные корни и справочники.
	 */
	public CertVerify(PKIXBuilderParameters params) {
		this.params = params;
	}

	/**
	 * Проверка сертификата на указанную дату.
	 * 
	 * @param cert сертификат.
	 * @param date дата проверки.
	 * @return результат проверки.
	 * @throws InvalidAlgorithmParameterException ошибка параметров проверки.
	 */
	public CertVerifyResult verify(X509Certificate cert, Date date) throws InvalidAlgorithmParameterException {
		try {
			cert.checkValidity(date);
		} catch (CertificateNotYetValidException e) {
			return new CertVerifyResult(CertVerifyResult.NOT_YET_VALID);
		} catch (CertificateExpiredException e) {
			return new CertVerifyResult(CertVerifyResult.EXPIRED);
		}
		PKIXBuilderParameters p = (PKIXBuilderParameters) params.clone();
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(cert);
		p.setTargetCertConstraints(target);
		p.setDate(date);
		p.setRevocationEnabled(false);
		try {
			p.addCertStore(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Collections.singleton(cert))));
			CertPath path = CertPathBuilder.getInstance("PKIX").build(p).getCertPath();
			p.setRevocationEnabled(true);
			CertPathValidator.getInstance("PKIX").validate(path, p);
		} catch (CertPathBuilderException e) {
			return new CertVerifyResult(CertVerifyResult.NO_CHAIN);
		} catch (CertPathValidatorException e) {
			if (e.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
				return new CertVerifyResult(CertVerifyResult.REVOKED);
			} else if (e.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
				return new CertVerifyResult(CertVerifyResult.NO_REVOCATION_INFO);
			}
			return new CertVerifyResult(CertVerifyResult.NO_CHAIN);
		} catch (GeneralSecurityException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
		return new CertVerifyResult(CertVerifyResult.VALID);
	}
}
