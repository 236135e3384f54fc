package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;

import java.io.IOException;
import java.text.ParseException;

/**
 * Квитанция обработки электронного документа
 * 
 * Используется для загрузки квитанции обработки электронного документа.
 * 
 */
public class AvETicket extends AvEDoc {

	/**
	 * Must be set through setOidValue before accepted() runs, because isTicketOidValid
	 * dereferences it.
	 */
	private String originalOidVal;

	private String oidPath;
	private String oidVal;
	private boolean accepted;
	private String message;

	AvETicket(CertVerify certVerify) {
		super(null, null, certVerify);
	}
	
	
	/**
	 * Загрузка квитанции. Данные квитанции загружаются в виде массива байт.
	 * 
	 * @param docData Документ-квитанция, который надо загрузить.
	 * @see AvDoc#load(byte[])
	 * @throws IOException
	 * @throws AvDocException
	 * @throws ParseException
	 */
	@Override
	public void load(byte[] docData) throws IOException, AvDocException,
			ParseException {
		
		super.load(docData);
		
		AvDoc doc = getDocument();
		
		oidPath = doc.getXmlNodeValue("ticket/reference/objectIdentifier@path");
		oidVal = doc.getXmlNodeValue("ticket/reference/objectIdentifier/value");
		// parseBoolean is true only for "true" in any case. A missing or other value counts as not
		// accepted.
		accepted = Boolean.parseBoolean(doc.getXmlNodeValue("ticket/receipt@accepted"));
		message = doc.getXmlNodeValue("ticket/receipt/message");
	}

	
	// OID исходного документа для сверки с OID в квитанции
	void setOidValue(String originalOidVal) {
		this.originalOidVal = originalOidVal;
	}
	
	
	/**
	 * Проверка цифровой подписи принятой квитанции и значений OID для исходного документа и квитанции.
	 * 
	 * @return true, если все проверки выполнены верно.
	 * @see #verify()
	 * @see #isTicketOidValid()
	 * @throws AvDocException
	 */
	public boolean accepted() throws AvDocException {
		// The checks run in a fixed order: signature, then OID match, then the server's accepted
		// flag. The first failure records the last error and returns false.
		boolean isAccepted = false;
		
		// verify
		isAccepted = verify();
		if(!isAccepted)
		{
			AvError lastError = getLastError();
			// The error left by verify is prefixed in place rather than replaced.
			lastError.setMessage("Получена некорректная квитанция: " + lastError.getMessage());
			return isAccepted;
		}
		
		// isTicketOidValid
		isAccepted = isTicketOidValid();
		if(!isAccepted)
		{
			return isAccepted;
		}
		
		// accepted
		isAccepted = this.accepted;
		if(!isAccepted)
		{
			setLastError(new AvError("Сервер вернул ошибку: " + message));
			return isAccepted;
		}
		
		return isAccepted;
	}

	
	private boolean isTicketOidValid() {
		boolean isValid = false;
		
		if (oidPath == null) {
			setLastError(new AvError("Получена некорректная квитанция: отсутствует атрибут 'ticket/reference/objectIdentifier@path'."));
			return isValid;
		}
		
		if (oidVal == null) {
			setLastError(new AvError("Получена некорректная квитанция: отсутствует элемент 'ticket/reference/objectIdentifier/value'."));
			return isValid;
		}

		// The OIDs are compared ignoring case. oidPath is only checked for presence; its value is
		// never compared.
		if (!originalOidVal.equalsIgnoreCase(oidVal)) {
			setLastError(new AvError("Получена некорректная квитанция: OID исходного документа не совпадает с OID документа указанного в квитанции."));
			return isValid;
		}
		
		isValid = true;
		return isValid;
	}
	
	
	/**
	 * Получить сообщение от сервера, полученное в квитанции.
	 * 
	 * @return сообщение от сервера.
	 */
	public String getMessage() {
		return this.message;
	}

}
