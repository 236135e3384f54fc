package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import com.sun.xml.ws.developer.JAXWSProperties;

/**
 * Сервис взаимодействия с автоматизированным веб-сервисом портала.
 * 
 */
public class EVatService {

	/**
	 * Имя свойства таймаута чтения, мс.
	 */
	private static final String READ_TIMEOUT = "connection.readTimeout";

	private final String wsdlLocation;
	private final KeySelector selector;
	private final PKIXBuilderParameters builderParams;
	private final CertVerify certVerify;
	private final Map<String, String> properties = new HashMap<String, String>();

	private PrivateKey key;
	private X509Certificate cert;
	private String unp;
	private EVatPort port;

	/**
	 * Создание сервиса.
	 * 
	 * @param wsdlLocation адрес WSDL автоматизированного сервиса.
	 * @param selector выбор ключа и ввод пароля, если они не указаны при входе.
	 * @throws AvDocException ошибка доступа к справочникам сертификатов.
	 * @throws IOException ошибка чтения справочников.
	 * @throws KeyStoreException ошибка доступа к доверенным сертификатам.
	 * @throws CertificateException ошибка разбора сертификатов.
	 */
	public EVatService(String wsdlLocation, KeySelector selector)
			throws AvDocException, IOException, KeyStoreException, CertificateException {
		this.wsdlLocation = wsdlLocation;
		this.selector = selector;
		this.builderParams = CertStoreBuilderParams.getBuilderParams();
		this.certVerify = new CertVerify(builderParams);
	}

	/**
	 * Установить свойство сервиса, например "connection.readTimeout" (мс).
	 * 
	 * @param name имя свойства.
	 * @param value значение.
	 */
	public void setServiceProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * Вход: выбор ключа подписи на токене.
	 * 
	 * @param params строка вида UNP=...;PUB_KEY_ID=...;PASSWORD_KEY=..., каждый параметр
	 *               необязателен: недостающие ключ и пароль запрашиваются у KeySelector.
	 * @throws AvLoginException ключ не найден или неверный пароль.
	 * @throws AvDocException ошибка доступа к токену.
	 */
	public void login(String params) throws AvDocException {
		Map<String, String> values = new HashMap<String, String>();
		for (String param : params.split(";")) {
			int eq = param.indexOf('=');
			if (eq > 0) {
				values.put(param.substring(0, eq).trim(), param.substring(eq + 1));
			}
		}
		unp = values.get("UNP");
		String keyId = values.get("PUB_KEY_ID");
		try {
			KeyStore token = KeyStore.getInstance("AvToken");
			token.load(null, null);
			if (keyId == null) {
				Map<String, String> keys = new LinkedHashMap<String, String>();
				for (String alias : Collections.list(token.aliases())) {
					if (token.isKeyEntry(alias)) {
						keys.put(alias, ((X509Certificate) token.getCertificate(alias)).getSubjectX500Principal().getName());
					}
				}
				keyId = selector.selectKey(keys);
			}
			if (keyId == null || !token.isKeyEntry(keyId)) {
				throw new AvLoginException("Ключ '" + keyId + "' не найден на токене.");
			}
			String password = values.get("PASSWORD_KEY");
			if (password == null) {
				password = selector.getPassword(keyId);
			}
			key = (PrivateKey) token.getKey(keyId, password == null ? null : password.toCharArray());
			cert = (X509Certificate) token.getCertificate(keyId);
		} catch (UnrecoverableKeyException e) {
			throw new AvLoginException("Неверный пароль ключа '" + keyId + "'.", e);
		} catch (GeneralSecurityException | IOException e) {
			throw new AvDocException("Ошибка доступа к токену. " + e.getMessage(), e);
		}
	}

	/**
	 * Выход: ключ подписи забывается.
	 */
	public void logout() {
		key = null;
		cert = null;
	}

	/**
	 * Подключение к автоматизированному сервису по TLS с доверенными сертификатами AvRoot.
	 * 
	 * @throws AvDocException ошибка инициализации доверенных сертификатов.
	 * @throws IOException ошибка чтения WSDL.
	 * @throws GeneralSecurityException ошибка инициализации TLS.
	 */
	public void connect() throws AvDocException, IOException, GeneralSecurityException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, CertStoreBuilderParams.getTrustManagers(builderParams), null);
		// WSDL читается через HttpsURLConnection, поэтому фабрика устанавливается по умолчанию
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		Service service = Service.create(new URL(wsdlLocation), new QName(EVatPort.NAMESPACE, "EVatService"));
		port = service.getPort(EVatPort.class);
		String timeout = properties.get(READ_TIMEOUT);
		if (timeout != null) {
			((BindingProvider) port).getRequestContext().put(JAXWSProperties.REQUEST_TIMEOUT, Integer.valueOf(timeout));
		}
	}

	/**
	 * Отключение от автоматизированного сервиса.
	 */
	public void disconnect() {
		port = null;
	}

	/**
	 * Создать ЭД для подписи выбранным при входе ключом.
	 * 
	 * @return новый ЭД.
	 */
	public AvEDoc createEDoc() {
		return new AvEDoc(key, cert, certVerify);
	}

	/**
	 * Отправить подписанный ЭД.
	 * 
	 * @param edoc ЭД.
	 * @return квитанция портала.
	 */
	public AvETicket sendEDoc(AvEDoc edoc) throws AvDocException, IOException, ParseException {
		AvETicket ticket = new AvETicket(certVerify);
		ticket.load(port.putEDoc(edoc.getEncoded()));
		ticket.setOidValue(edoc.getDocument().getXmlNodeValue("issuance/general/number"));
		return ticket;
	}

	/**
	 * Получить список ЭД, поступивших для УНП, указанного при входе.
	 * 
	 * @param fromDate дата начала выборки.
	 * @return список.
	 */
	public AvEList getList(Date fromDate) throws AvDocException, IOException, ParseException {
		AvEList list = new AvEList(certVerify);
		list.load(port.getList(unp, XmlUtil.date2String(fromDate)));
		return list;
	}

	/**
	 * Получить ЭД по номеру.
	 * 
	 * @param number номер документа.
	 * @return ЭД.
	 */
	public AvEDoc getEDoc(String number) throws AvDocException, IOException, ParseException {
		AvEDoc edoc = createEDoc();
		edoc.load(port.getEDoc(number));
		return edoc;
	}

	/**
	 * Получить статус ЭД по номеру.
	 * 
	 * @param number номер документа.
	 * @return статус.
	 */
	public AvEStatus getStatus(String number) throws AvDocException, IOException, ParseException {
		AvEStatus status = new AvEStatus(certVerify);
		status.load(port.getStatus(number));
		return status;
	}
}
