package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;

import java.io.IOException;
import java.text.ParseException;

/**
 * Обработчик получения статуса электронного документа
 * 
 * Используется для получения статуса электронного документа.
 * 
 */
public class AvEStatus extends AvEDoc {

	private String status;
	private String message;
	private String since;
	
	AvEStatus(CertVerify certVerify) {
		super(null, null, certVerify);
	}

	
	@Override
	public void load(byte[] docData) throws IOException, AvDocException,
			ParseException {
		
		super.load(docData);

		AvDoc doc = getDocument();
		
		// All three values are read once during load, and the getters return these cached strings.
		// since stays as text and is not parsed to a date.
		status = doc.getXmlNodeValue("status_info/document_state/status");
		message = doc.getXmlNodeValue("status_info/document_state/message");
		since = doc.getXmlNodeValue("status_info/document_state/since");
	}
	

	/**
	 * Получить статус электронного документа.
	 * 
	 * @return статус.
	 */
	public String getStatus() {
		return status;
	}

	
	/**
	 * Получить сообщение состояния электронного документа.
	 * 
	 * @return сообщение состояния.
	 */
	public String getMessage() {
		return message;
	}

	
	/**
	 * Получить время последнего изменения электронного документа.
	 * 
	 * @return время.
	 */
	public String getSince() {
		return since;
	}
	
}
