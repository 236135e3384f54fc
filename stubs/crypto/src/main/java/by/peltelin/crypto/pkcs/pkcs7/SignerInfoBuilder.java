/*
 * Заглушка: замещает класс SignerInfoBuilder библиотеки подписи, которая здесь недоступна.
 * Строит SignerInfoGenerator BouncyCastle с атрибутом signingTime.
 */
package by.peltelin.crypto.pkcs.pkcs7;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Построитель сведений о подписавшей стороне.
 */
public class SignerInfoBuilder {

	private PrivateKey key;
	X509Certificate cert;
	private Date signingTime;

	public static SignerInfoBuilder newBuilder() {
		return new SignerInfoBuilder();
	}

	public SignerInfoBuilder withCredentials(PrivateKey key, X509Certificate cert) {
		this.key = key;
		this.cert = cert;
		return this;
	}

	public SignerInfoBuilder withSigningTime(Date signingTime) {
		this.signingTime = signingTime;
		return this;
	}

	SignerInfoGenerator build(String digest) throws OperatorCreationException, CertificateEncodingException {
		// Алгоритм подписи - стандартный для ключа: SHA256withECDSA для EC, SHA256withRSA для RSA
		String keyAlg = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
		AttributeTable attrs = new AttributeTable(
				new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
		return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attrs))
				.build(new JcaContentSignerBuilder(digest + "with" + keyAlg).build(key), cert);
	}
}
