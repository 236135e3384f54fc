/*
 * Заглушка: часть стенд-провайдеров (AvRoot и токен), которые здесь недоступны.
 * Хранилище ключей, читаемое из файла стенд-PKI и передающее вызовы KeyStore из JDK.
 */
package by.peltelin.certstore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

/**
 * Хранилище ключей поверх KeyStore из JDK, загружаемое из каталога стенд-PKI.
 */
public abstract class FileKeyStoreSpi extends KeyStoreSpi {

	/**
	 * Системное свойство с каталогом стенд-PKI.
	 */
	public static final String PKI_DIR = "avpki.dir";

	private KeyStore store;

	/**
	 * Файл каталога стенд-PKI.
	 * 
	 * @param name имя файла.
	 * @return файл.
	 */
	public static File pkiFile(String name) {
		return new File(System.getProperty(PKI_DIR, "stubs/pki"), name);
	}

	/**
	 * Открыть хранилище.
	 * 
	 * @param in поток с хранилищем или null - читать из файла стенд-PKI.
	 * @param password пароль хранилища или null.
	 * @return загруженное хранилище.
	 */
	protected abstract KeyStore open(InputStream in, char[] password) throws IOException, GeneralSecurityException;

	private <T> T call(Callable<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			throw new ProviderException(e);
		}
	}

	@Override
	public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			store = open(in, password);
		} catch (GeneralSecurityException e) {
			throw new IOException("Ошибка загрузки хранилища ключей.", e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return store.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> store.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return call(() -> store.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return call(() -> store.getCreationDate(alias));
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, password, chain);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, chain);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		store.setCertificateEntry(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		store.deleteEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return call(() -> store.aliases());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return call(() -> store.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return call(() -> store.size());
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return call(() -> store.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> store.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> store.getCertificateAlias(cert));
	}

	@Override
	public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		call(() -> {
			store.store(out, password);
			return null;
		});
	}
}
