/*
 * Стенд-PKI для заглушек (не часть программы): корневой УЦ и его CRL (ca.pem, ca.crl) и
 * токен token.p12 с ключами продавца, покупателя и стенд-портала. Запускается make-pki.sh.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class MakePki {

	// идентификатор ключа (PUB_KEY_ID), пароль ключа, субъект сертификата
	static final String[][] KEYS = {
		{"seller", "seller-pass", "CN=ООО Продавец,O=ООО Продавец,C=BY"},
		{"buyer", "buyer-pass", "CN=ООО Покупатель,O=ООО Покупатель,C=BY"},
		{"portal", "portal-pass", "CN=Автоматизированный сервис портала АИС УСФ,C=BY"},
	};

	static final Date FROM = new Date(System.currentTimeMillis() - 86400000L);
	static final Date TO = new Date(System.currentTimeMillis() + 20L * 365 * 86400000L);
	static long serial = 1;

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : ".");
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		KeyPair ca = kpg.generateKeyPair();
		X500Name caName = new X500Name("CN=Стенд-УЦ АИС УСФ,C=BY");
		ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate());

		JcaX509v3CertificateBuilder b = builder(caName, caName, ca);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		X509Certificate caCert = new JcaX509CertificateConverter().getCertificate(b.build(caSigner));
		pem(new File(dir, "ca.pem"), "CERTIFICATE", caCert.getEncoded());

		X509v2CRLBuilder crl = new X509v2CRLBuilder(caName, FROM);
		crl.setNextUpdate(TO);
		pem(new File(dir, "ca.crl"), "X509 CRL", crl.build(caSigner).getEncoded());

		// сертификаты без защиты и без MAC: токен открывается без пароля хранилища,
		// каждый ключ защищён своим паролем
		System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
		System.setProperty("keystore.pkcs12.macAlgorithm", "NONE");
		KeyStore token = KeyStore.getInstance("PKCS12");
		token.load(null, null);
		for (String[] key : KEYS) {
			KeyPair kp = kpg.generateKeyPair();
			b = builder(caName, new X500Name(key[2]), kp);
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			if (key[0].equals("portal")) {
				b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"),
					new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
			}
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(caSigner));
			token.setKeyEntry(key[0], kp.getPrivate(), key[1].toCharArray(), new Certificate[] {cert, caCert});
		}
		try (OutputStream out = new FileOutputStream(new File(dir, "token.p12"))) {
			token.store(out, null);
		}
	}

	static JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair kp) {
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++), FROM, TO, subject, kp.getPublic());
	}

	static void pem(File file, String type, byte[] der) throws Exception {
		String text = "-----BEGIN " + type + "-----\n"
			+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
			+ "\n-----END " + type + "-----\n";
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}
}
