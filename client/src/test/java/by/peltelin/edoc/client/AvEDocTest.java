package by.peltelin.edoc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import by.peltelin.certstore.AvCertStoreProvider;
import by.peltelin.crypto.cert.verify.CertVerify;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Подпись, загрузка и проверка ЭД, квитанций и списков на ключах стенд-PKI.
 */
public class AvEDocTest {

	static final String INVOICE = "<issuance><general><number>190000001-2026-0000000001</number>"
			+ "<documentType>ORIGINAL</documentType></general><recipient><unp>290000002</unp></recipient></issuance>";

	static CertVerify certVerify;

	@BeforeClass
	public static void providers() throws Exception {
		ProviderFactory.addAvUniversalProvider();
		Security.addProvider(new AvCertStoreProvider());
		certVerify = new CertVerify(CertStoreBuilderParams.getBuilderParams());
	}

	static AvEDoc edoc(String keyId, String password) throws Exception {
		KeyStore token = KeyStore.getInstance("AvToken");
		token.load(null, null);
		return new AvEDoc((PrivateKey) token.getKey(keyId, password.toCharArray()),
				(X509Certificate) token.getCertificate(keyId), certVerify);
	}

	static byte[] sign(AvEDoc edoc, String xml) throws Exception {
		edoc.getDocument().load(xml.getBytes(StandardCharsets.UTF_8));
		edoc.sign();
		return edoc.getEncoded();
	}

	static byte[] sign(String xml, String keyId, String password) throws Exception {
		return sign(edoc(keyId, password), xml);
	}

	static <T extends AvEDoc> T load(T edoc, byte[] data) throws Exception {
		edoc.load(data);
		return edoc;
	}

	@Test
	public void signedInvoiceVerifiesAfterLoad() throws Exception {
		AvEDoc edoc = load(new AvEDoc(null, null, certVerify), sign(INVOICE, "seller", "seller-pass"));
		assertTrue(edoc.verify());
		assertEquals("190000001-2026-0000000001", edoc.getDocument().getXmlNodeValue("issuance/general/number"));
		assertEquals("ООО Продавец", edoc.getSignProperty(0, "2.5.4.3"));
		Date signed = XmlUtil.string2Date(edoc.getSignProperty(0, AvEDoc.PROP_SIGN_DATE));
		assertTrue(Math.abs(signed.getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void changedDocumentOrForeignCertificateDoesNotVerify() throws Exception {
		AvEDoc signed = edoc("seller", "seller-pass");
		sign(signed, INVOICE);
		// вторая подпись - над изменённым документом, первая для него неверна
		AvEDoc edoc = load(new AvEDoc(null, null, certVerify), sign(signed, INVOICE.replace("0001", "0002")));
		assertFalse(edoc.verify());
		assertEquals("Неверная подпись.", edoc.getLastError().getMessage());

		KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name("CN=Чужой УЦ");
		Date now = new Date();
		X509Certificate foreign = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, now, new Date(now.getTime() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
		edoc = load(new AvEDoc(null, null, certVerify), sign(new AvEDoc(kp.getPrivate(), foreign, certVerify), INVOICE));
		assertFalse(edoc.verify());
		assertTrue(edoc.getLastError().getMessage().endsWith("Не удалось построить удостоверяющую сертификат цепочку."));
	}

	static String ticket(String number, boolean accepted) {
		return "<ticket><reference><objectIdentifier path=\"issuance/general/number\"><value>" + number
				+ "</value></objectIdentifier></reference><receipt accepted=\"" + accepted
				+ "\"><message>Документ не принят</message></receipt></ticket>";
	}

	@Test
	public void ticketAcceptedRefusedOrForAnotherDocument() throws Exception {
		AvETicket ticket = load(new AvETicket(certVerify), sign(ticket("N1", true), "portal", "portal-pass"));
		ticket.setOidValue("n1");
		assertTrue(ticket.accepted());

		ticket = load(new AvETicket(certVerify), sign(ticket("N1", false), "portal", "portal-pass"));
		ticket.setOidValue("N1");
		assertFalse(ticket.accepted());
		assertEquals("Сервер вернул ошибку: Документ не принят", ticket.getLastError().getMessage());

		ticket = load(new AvETicket(certVerify), sign(ticket("N1", true), "portal", "portal-pass"));
		ticket.setOidValue("N2");
		assertFalse(ticket.accepted());
		assertTrue(ticket.getLastError().getMessage().contains("OID исходного документа не совпадает"));
	}

	@Test
	public void listItemsAndWhitespaceNode() throws Exception {
		String items = "<item><document><number>N1</number></document></item><item><document><number>N2</number></document></item>";
		AvEList list = load(new AvEList(certVerify),
				sign("<list to_date=\"2026-12-17T10:00:00\">" + items + "</list>", "portal", "portal-pass"));
		assertTrue(list.verify());
		assertEquals(2, list.getCount());
		assertEquals("N2", list.getItemAttribute(1, "document/number"));
		assertEquals(XmlUtil.string2Date("2026-12-17T10:00:00"), list.getToDate());

		list = load(new AvEList(certVerify),
				sign("<list to_date=\"2026-12-17T10:00:00\">\n" + items + "</list>", "portal", "portal-pass"));
		try {
			list.getCount();
			fail("пробельный узел в списке");
		} catch (AvDocException e) {
			assertEquals("Не найден XML элемент 'item'.", e.getMessage());
		}
	}

	@Test
	public void validateXmlAgainstSchema() throws Exception {
		String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"issuance\"><xs:complexType>"
				+ "<xs:sequence><xs:element name=\"general\"/><xs:element name=\"recipient\"/></xs:sequence>"
				+ "</xs:complexType></xs:element></xs:schema>";
		AvDoc doc = new AvDoc();
		doc.load(INVOICE.getBytes(StandardCharsets.UTF_8));
		assertTrue(doc.validateXML(xsd.getBytes(StandardCharsets.UTF_8)));
		doc.load("<issuance><recipient/></issuance>".getBytes(StandardCharsets.UTF_8));
		assertFalse(doc.validateXML(xsd.getBytes(StandardCharsets.UTF_8)));
	}
}
