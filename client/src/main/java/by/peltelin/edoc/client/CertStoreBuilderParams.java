/*
 * Builds PKIX certificate-path trust material from stores named by an installed security provider,
 * and reads files into byte arrays. getBuilderParams takes trust anchors from the "AvRoot" key
 * store and adds the "AvCA" cert store for chain building. getTrustManagers turns such parameters
 * into trust managers from the default TrustManagerFactory algorithm, so it needs
 * getBuilderParams's result first.
 */
package by.peltelin.edoc.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class CertStoreBuilderParams {

	/**
	 * Инициализация CertPathTrustManagerParameters.
	 * 
	 * 
	 * @param builderParams Параметры построителя.
	 * @return Trust Managers.
	 * @throws AvDocException 
	 */
	static TrustManager[] getTrustManagers(
			PKIXBuilderParameters builderParams)
			throws AvDocException {

		// Wrapping the PKIX parameters lets the factory validate peer chains with these anchors
		// and stores instead of a plain key store.
		CertPathTrustManagerParameters trustManagerParams = 
				new CertPathTrustManagerParameters(
				builderParams);

		// The default comes from the ssl.TrustManagerFactory.algorithm security property; if it
		// rejects these parameters, init throws InvalidAlgorithmParameterException.
		String tmDefaultAlg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = null;
		try {
			tmf = TrustManagerFactory.getInstance(tmDefaultAlg);
			tmf.init(trustManagerParams);
		} catch (NoSuchAlgorithmException e) {
			throw new AvDocException("Неверный алгоритм предоставления доверенных сертификатов.", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new AvDocException("Неверный параметр алгоритма предоставления доверенных сертификатов.", e);
		}
		
		return tmf.getTrustManagers();
	}
	
	/**
	 * Формирование параметров построения цепочки сертификатов.
	 * 
	 * @return Параметры построения цепочки сертфиикатов PKIXBuilderParameters.
	 * @throws IOException 
	 * @throws KeyStoreException 
	 * @throws AvDocException 
	 * @throws CertificateException 
	 */
	static PKIXBuilderParameters getBuilderParams() 
			throws IOException, KeyStoreException, AvDocException, CertificateException {
		PKIXBuilderParameters pbp = null;
		CertStore certStore = null;
		
		try {
			// A null parameter is passed. If no provider registers the "AvCA" type,
			// NoSuchAlgorithmException is wrapped below.
			certStore = CertStore.getInstance("AvCA", null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new AvDocException("Неверный параметр доступа к справочнику сертификатов.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new AvDocException("Неверный алгоритм доступа к справочнику сертификатов.", e);
		}
		
		KeyStore rootKeyStore;
		try {
			rootKeyStore = KeyStore.getInstance("AvRoot");
	
			try {
				// A null LoadStoreParameter initializes the store without a stream; any use before
				// load fails with KeyStoreException.
				rootKeyStore.load(null);
			} catch (NoSuchAlgorithmException e) {
				throw new AvDocException("Неверный алгоритм доступа к справочнику ключей.", e);
			}
			
			// Trusted certificate entries become trust anchors; with none, the constructor throws
			// InvalidAlgorithmParameterException. A null selector leaves the target unrestricted.
			pbp = new PKIXBuilderParameters(rootKeyStore, null);

		} catch (InvalidAlgorithmParameterException e) {
			throw new AvDocException("Неверный параметр алгоритма проверки цепочки сертификатов.", e);
		}
		
		// Builders can then fetch intermediate certificates that the root store lacks.
		pbp.addCertStore(certStore);

		return pbp;
	}
	
	/**
    * Load file contents<br>
    *
    * @param name file to read
    * @return byte array, or null if the file could not be read
    */
   public static byte[] loadFromFile(File name) {
       try {
           FileInputStream input = new FileInputStream(name);
           try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               copyStream(input, bytes);
               return bytes.toByteArray();
           } finally {
               input.close();
           }
       } catch (Exception e) {
       	// Any exception, including a missing file, yields null instead of propagating, so callers
       	// must check for null.
       	return null;
       }
   }
   
   public static void copyStream(InputStream in, OutputStream out) throws IOException {
       // Each read returns at most 1024 bytes, so a 2500-byte file typically arrives as 1024, 1024
       // and 452 bytes before -1.
       final byte[] buffer = new byte[1024];
       BufferedInputStream bufferedInput = new BufferedInputStream(in);
       try {
           int bytesRead;
           while ((bytesRead = bufferedInput.read(buffer, 0, buffer.length)) != -1)
               out.write(buffer, 0, bytesRead);
       } finally {
           // Closing the wrapper also closes the caller's input stream; out stays open.
           bufferedInput.close();
       }
   }
}
