package by.peltelin.edoc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import by.peltelin.edoc.portal.EVatPortal;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EVatService против стенд-портала, запущенного в тесте на свободном порту.
 */
public class EVatServiceTest {

	static final String NUMBER = "190000001-2026-0000000010";
	static final String INVOICE = "<issuance><general><number>" + NUMBER + "</number><documentType>ORIGINAL</documentType>"
			+ "</general><recipient><unp>290000002</unp></recipient></issuance>";

	static String wsdl;

	@BeforeClass
	public static void startPortal() throws Exception {
		wsdl = EVatPortal.start(0);
	}

	static EVatService connect(String login) throws Exception {
		EVatService service = new EVatService(wsdl, null);
		service.login(login);
		service.connect();
		return service;
	}

	static AvEDoc signed(EVatService service, String xml) throws Exception {
		AvEDoc edoc = service.createEDoc();
		edoc.getDocument().load(xml.getBytes(StandardCharsets.UTF_8));
		edoc.sign();
		return edoc;
	}

	@Test
	public void unknownKeyOrWrongPasswordFailsLogin() throws Exception {
		for (String login : new String[] {"PUB_KEY_ID=seller;PASSWORD_KEY=wrong", "PUB_KEY_ID=nobody;PASSWORD_KEY=x"}) {
			try {
				new EVatService(wsdl, null).login(login);
				fail(login);
			} catch (AvLoginException e) {
				assertTrue(e.getMessage().startsWith(login.contains("wrong") ? "Неверный пароль" : "Ключ 'nobody' не найден"));
			}
		}
	}

	@Test
	public void invoiceSentListedAndReceivedByBuyer() throws Exception {
		Date before = new Date(System.currentTimeMillis() - 2000);
		EVatService seller = connect("UNP=190000001;PUB_KEY_ID=seller;PASSWORD_KEY=seller-pass");
		AvETicket ticket = seller.sendEDoc(signed(seller, INVOICE));
		assertTrue(ticket.accepted());
		AvEStatus status = seller.getStatus(NUMBER);
		assertTrue(status.verify());
		assertEquals("COMPLETED", status.getStatus());

		EVatService buyer = connect("UNP=290000002;PUB_KEY_ID=buyer;PASSWORD_KEY=buyer-pass");
		AvEList list = buyer.getList(before);
		assertTrue(list.verify());
		assertEquals(1, list.getCount());
		assertEquals(NUMBER, list.getItemAttribute(0, "document/number"));
		assertEquals(0, buyer.getList(new Date(System.currentTimeMillis() + 2000)).getCount());

		AvEDoc edoc = buyer.getEDoc(NUMBER);
		assertEquals(2, edoc.getSignCount());
		assertTrue(edoc.verify());
		assertEquals("Автоматизированный сервис портала АИС УСФ", edoc.getSignProperty(1, "2.5.4.3"));
	}

	@Test
	public void documentWithBrokenSignatureIsRefused() throws Exception {
		EVatService seller = connect("PUB_KEY_ID=seller;PASSWORD_KEY=seller-pass");
		AvEDoc edoc = signed(seller, INVOICE.replace("0010", "0011"));
		// первая подпись сделана над другим документом
		edoc.getDocument().load(INVOICE.replace("0010", "0012").getBytes(StandardCharsets.UTF_8));
		edoc.sign();
		AvETicket ticket = seller.sendEDoc(edoc);
		assertFalse(ticket.accepted());
		assertEquals("Сервер вернул ошибку: Документ не принят. Неверная подпись.", ticket.getLastError().getMessage());
	}

	@Test
	public void unknownNumber() throws Exception {
		EVatService seller = connect("PUB_KEY_ID=seller;PASSWORD_KEY=seller-pass");
		assertEquals("NOT_FOUND", seller.getStatus("нет-такого").getStatus());
		try {
			seller.getEDoc("нет-такого");
			fail();
		} catch (SOAPFaultException e) {
			assertEquals("Документ №нет-такого не найден.", e.getFault().getFaultString());
		}
	}
}
