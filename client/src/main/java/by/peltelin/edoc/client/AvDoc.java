package by.peltelin.edoc.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML документ.
 * Позволяет загружать XML, читать данные из XML, проверять на соответствие XSD.
 *
 */
public class AvDoc {

	static final Logger logger = Logger.getLogger(AvDoc.class);
	
	/**
	 * Written by the error handler in validateXML. It carries state between calls, which is why
	 * validateXML resets it before each run.
	 */
	boolean isValid = true;

	private Document document;
	private byte[] documentEnc;
	
	
	AvDoc() {
	}
	
	
	/**
	 * Загрузка XML. Данные загружаются в виде массива байт.
	 * 
	 * @param documentEnc Документ, который надо загрузить.
	 * @throws AvDocException
	 * @throws IOException
	 */	
	public void load(byte[] documentEnc) throws AvDocException, IOException {
		// The old tree is cleared first, so a rejected or failed load leaves no tree from an
		// earlier load. documentEnc takes the new value even when it is null.
		document = null;
		this.documentEnc = documentEnc;
		if(documentEnc == null)
			throw new InvalidParameterException("Input stream must not be null.");
		document = XmlUtil.byteArray2Xml(documentEnc);
	}
	
	
	/**
	 * Получить закодированный (как документ был загружен) XML.
	 * 
	 * @return Закодированный Xml.
	 * @throws AvDocException
	 */
	public byte[] getEncoded() throws AvDocException {
		byte[] result = null;
		// Returns the bytes exactly as passed to load, not a re-serialization of the parsed tree.
		if(documentEnc != null)
			return documentEnc;
		
		documentEnc = XmlUtil.xml2ByteArray(document);
		return result;		
	}
	
	
	/**
	 * Получение значения XML сущности по пути к ней.
	 * 
	 * @param nodePath путь к XML сущности.
	 * @return значение XML сущности.
	 */
	public String getXmlNodeValue(String nodePath)
	{
		return XmlUtil.getXmlNodeValue(document, nodePath);
	}
	
	
	/**
	 * Проверка на соответствие документа XSD схеме, переданной в закодированном виде.
	 * 
	 * Функция вернет результат проверки, а обнаруженные несоответствия
	 * записываются в журнал.
	 * 
	 * @param xsdSchema закодированная XSD схема.
	 * @return true, если документ соответствует XSD схеме, false - в противном случае.
	 * @throws IOException
	 * @throws AvDocException
	 */
	public boolean validateXML(byte[] xsdSchema) throws IOException, AvDocException {
		// A new factory is created and the XSD is compiled on every call, so nothing is cached
		// between validations.
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = null;
		
		try {
			schema = factory.newSchema(new StreamSource(new ByteArrayInputStream(xsdSchema)));
		} catch (SAXException e1) {
			throw new AvDocException("Ошибка при загрузке XSD схемы.", e1);
		}
		
		Validator validator = schema.newValidator();
		
		// Warnings, errors and fatal errors all clear isValid, so even a warning makes validateXML
		// return false. The handler does not rethrow, so validation goes on and logs every problem
		// it finds.
		validator.setErrorHandler(new ErrorHandler() {
			
			@Override
			public void warning(SAXParseException exception) throws SAXException {
				StringBuilder sb = new StringBuilder("config validaiton warning");
				handleException(exception, sb);
				isValid = false;
			}
			
			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				StringBuilder sb = new StringBuilder("config validaiton fatal error");
				handleException(exception, sb);
				isValid = false;
			}
			
			@Override
			public void error(SAXParseException exception) throws SAXException {
				StringBuilder sb = new StringBuilder("config validaiton error");
				handleException(exception, sb);
				isValid = false;
			}
			
			
			private void handleException(SAXParseException exception,
					StringBuilder sb) {
				// SAX reports -1 when a position is unknown. The location is added only when both
				// line and column are known.
				if(exception.getLineNumber() != -1 && exception.getColumnNumber() != -1)
					sb.append(" (line:"+exception.getLineNumber()+";" +
							"col:"+exception.getColumnNumber()+")");
				sb.append(": ");
				sb.append(exception.getMessage());
				if(logger.isDebugEnabled())
					logger.info("XSD validation error: " + sb.toString());
			}
		});
		
		isValid = true;
		try {
			// запрет загрузки внешних DTD при проверке документа
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// Validates the loaded bytes from getEncoded, not the DOM tree. An empty
			// ACCESS_EXTERNAL_DTD value allows no protocol at all.
			validator.validate(new StreamSource(new ByteArrayInputStream(getEncoded())));
		} catch (SAXException e1) {
			throw new AvDocException("При проверке документа на соответствие XSD схеме произошла ошибка.", e1);
		}
		
		return isValid;
}

}
