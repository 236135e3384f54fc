/*
 * Заглушка: замещает автоматизированный веб-сервис портала, который здесь недоступен.
 * HTTPS-сервис JAX-WS на localhost с сертификатом портала из стенд-PKI. Проверяет и подписывает
 * документы клиентской библиотекой (EVatService/AvEDoc с ключом портала), хранит их в памяти.
 * Запуск: stubs/portal/portal.sh ПОРТ
 */
package by.peltelin.edoc.portal;

import by.peltelin.certstore.AvCertStoreProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.edoc.client.AvEDoc;
import by.peltelin.edoc.client.EVatPort;
import by.peltelin.edoc.client.EVatService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Стенд-портал: автоматизированный сервис обмена ЭСЧФ.
 */
@WebService(endpointInterface = "by.peltelin.edoc.client.EVatPort", serviceName = "EVatService",
		portName = "EVatPort", targetNamespace = EVatPort.NAMESPACE)
public class EVatPortal implements EVatPort {

	/**
	 * Ключ портала на токене стенд-PKI.
	 */
	private static final String KEY_ID = "portal";
	private static final String KEY_PASSWORD = "portal-pass";

	/**
	 * Сведения о принятом документе.
	 */
	private static class Invoice {
		byte[] data;
		int signCount;
		Date arrived;
		String recipient;
		String status;
		Date since;
	}

	private final EVatService service;
	private final Map<String, Invoice> invoices = new LinkedHashMap<String, Invoice>();

	EVatPortal(EVatService service) {
		this.service = service;
	}

	/**
	 * Запуск портала на localhost.
	 * 
	 * @param port порт HTTPS (0 - любой свободный).
	 * @return адрес WSDL.
	 * @throws Exception ошибка запуска.
	 */
	public static String start(int port) throws Exception {
		ProviderFactory.addAvUniversalProvider();
		Security.addProvider(new AvCertStoreProvider());
		EVatService service = new EVatService(null, null);
		service.login("PUB_KEY_ID=" + KEY_ID + ";PASSWORD_KEY=" + KEY_PASSWORD);

		// ключ TLS - тот же ключ портала
		KeyStore token = KeyStore.getInstance("AvToken");
		token.load(null, null);
		KeyStore tls = KeyStore.getInstance("PKCS12");
		tls.load(null, null);
		tls.setKeyEntry(KEY_ID, token.getKey(KEY_ID, KEY_PASSWORD.toCharArray()), KEY_PASSWORD.toCharArray(),
				token.getCertificateChain(KEY_ID));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(tls, KEY_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		Endpoint.create(new EVatPortal(service)).publish(server.createContext("/evat"));
		server.start();
		return "https://localhost:" + server.getAddress().getPort() + "/evat?wsdl";
	}

	public static void main(String[] args) throws Exception {
		System.out.println("WSDL: " + start(Integer.parseInt(args[0])));
	}

	@Override
	public synchronized byte[] putEDoc(byte[] document) {
		String number = null;
		String message;
		boolean accepted = false;
		try {
			AvEDoc edoc = service.createEDoc();
			edoc.load(document);
			number = edoc.getDocument().getXmlNodeValue("issuance/general/number");
			if (!edoc.verify()) {
				message = "Документ не принят. " + edoc.getLastError().getMessage();
			} else if (number == null) {
				message = "Документ не принят. Не указан номер документа.";
			} else {
				accepted = true;
				Invoice invoice = invoices.get(number);
				if (invoice == null) {
					invoice = new Invoice();
					invoice.arrived = new Date();
					invoice.recipient = edoc.getDocument().getXmlNodeValue("issuance/recipient/unp");
					invoices.put(number, invoice);
					update(invoice, document, edoc.getSignCount(), "COMPLETED");
					message = "Документ принят.";
				} else if (edoc.getSignCount() > invoice.signCount) {
					update(invoice, document, edoc.getSignCount(), "COMPLETED_SIGNED");
					message = "Документ подписан получателем.";
				} else {
					message = "Документ уже был принят.";
				}
			}
		} catch (Exception e) {
			message = "Документ не принят. " + e.getMessage();
		}
		return sign("<ticket><reference><objectIdentifier path=\"issuance/general/number\"><value>" + esc(number)
				+ "</value></objectIdentifier></reference><receipt accepted=\"" + accepted + "\"><message>"
				+ esc(message) + "</message></receipt></ticket>");
	}

	private static void update(Invoice invoice, byte[] data, int signCount, String status) {
		invoice.data = data;
		invoice.signCount = signCount;
		invoice.status = status;
		invoice.since = new Date();
	}

	@Override
	public synchronized byte[] getStatus(String number) {
		Invoice invoice = invoices.get(number);
		String status = invoice == null ? "NOT_FOUND" : invoice.status;
		String message = invoice == null ? "Документ не найден."
				: status.equals("COMPLETED_SIGNED") ? "Документ подписан получателем." : "Документ выставлен.";
		Date since = invoice == null ? new Date() : invoice.since;
		return sign("<status_info><document_state><status>" + status + "</status><message>" + message
				+ "</message><since>" + format().format(since) + "</since></document_state></status_info>");
	}

	@Override
	public synchronized byte[] getList(String unp, String fromDate) {
		Date from;
		try {
			from = format().parse(fromDate);
		} catch (ParseException e) {
			throw new WebServiceException("Неверная дата '" + fromDate + "'.", e);
		}
		StringBuilder list = new StringBuilder("<list to_date=\"" + format().format(new Date()) + "\">");
		for (Map.Entry<String, Invoice> entry : invoices.entrySet()) {
			Invoice invoice = entry.getValue();
			if (invoice.recipient != null && invoice.recipient.equals(unp) && invoice.arrived.after(from)) {
				list.append("<item><document><number>" + esc(entry.getKey()) + "</number></document></item>");
			}
		}
		return sign(list.append("</list>").toString());
	}

	@Override
	public synchronized byte[] getEDoc(String number) {
		Invoice invoice = invoices.get(number);
		if (invoice == null) {
			throw new WebServiceException("Документ №" + number + " не найден.");
		}
		try {
			AvEDoc edoc = service.createEDoc();
			edoc.load(invoice.data);
			edoc.sign();
			return edoc.getEncoded();
		} catch (Exception e) {
			throw new WebServiceException("Ошибка подписи документа. " + e.getMessage(), e);
		}
	}

	/**
	 * Подписать ответ ключом портала.
	 */
	private byte[] sign(String xml) {
		try {
			AvEDoc edoc = service.createEDoc();
			edoc.getDocument().load(xml.getBytes(StandardCharsets.UTF_8));
			edoc.sign();
			return edoc.getEncoded();
		} catch (Exception e) {
			throw new WebServiceException("Ошибка подписи ответа. " + e.getMessage(), e);
		}
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Minsk"));
		return sdf;
	}
}
