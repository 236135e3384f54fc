/*
 * Заглушка: замещает провайдер справочника сертификатов, который здесь недоступен.
 * KeyStore AvRoot (доверенные корневые сертификаты) и CertStore AvCA (сертификаты и CRL)
 * читаются из каталога стенд-PKI: файлы ca.pem и ca.crl.
 */
package by.peltelin.certstore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Провайдер справочника сертификатов.
 */
public class AvCertStoreProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public AvCertStoreProvider() {
		super("AvCertStore", "1.0", "AvRoot и AvCA стенд-PKI");
		put("KeyStore.AvRoot", RootKeyStore.class.getName());
		put("CertStore.AvCA", CaCertStore.class.getName());
	}

	static Collection<? extends Certificate> caCertificates() throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(FileKeyStoreSpi.pkiFile("ca.pem"))) {
			return CertificateFactory.getInstance("X.509").generateCertificates(in);
		}
	}

	/**
	 * Доверенные корневые сертификаты: самоподписанные сертификаты из ca.pem.
	 */
	public static class RootKeyStore extends FileKeyStoreSpi {
		@Override
		protected KeyStore open(InputStream in, char[] password) throws IOException, GeneralSecurityException {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			for (Certificate cert : caCertificates()) {
				X509Certificate x509 = (X509Certificate) cert;
				if (x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
					ks.setCertificateEntry(x509.getSubjectX500Principal().getName(), x509);
				}
			}
			return ks;
		}
	}

	/**
	 * Справочник сертификатов УЦ (ca.pem) и списков отзыва (ca.crl).
	 */
	public static class CaCertStore extends CertStoreSpi {

		private final CertStore store;

		public CaCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
			super(params);
			List<Object> content = new ArrayList<Object>();
			try (InputStream in = new FileInputStream(FileKeyStoreSpi.pkiFile("ca.crl"))) {
				content.addAll(caCertificates());
				content.addAll(CertificateFactory.getInstance("X.509").generateCRLs(in));
				store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(content));
			} catch (IOException | GeneralSecurityException e) {
				throw new InvalidAlgorithmParameterException("Не удалось загрузить справочник сертификатов.", e);
			}
		}

		@Override
		public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
			return store.getCertificates(selector);
		}

		@Override
		public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
			return store.getCRLs(selector);
		}
	}
}
