package by.peltelin.edoc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Вспомогательные функции для работы с XML и датами.
 * 
 */
class XmlUtil {

	/**
	 * Формат даты в документах: время по Минску без смещения.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private XmlUtil() {
	}

	/**
	 * Разбор XML из массива байт. Пробельные узлы сохраняются, DTD и внешние сущности запрещены.
	 * 
	 * @param data XML в виде массива байт.
	 * @return XML документ.
	 * @throws AvDocException ошибка разбора XML.
	 * @throws IOException ошибка чтения.
	 */
	static Document byteArray2Xml(byte[] data) throws AvDocException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (ParserConfigurationException e) {
			throw new AvDocException("Не удалось создать объект XML данных.", e);
		} catch (SAXException e) {
			throw new AvDocException("Ошибка разбора XML документа.", e);
		}
	}

	/**
	 * Преобразование XML документа в массив байт в кодировке UTF-8 без отступов.
	 * 
	 * @param doc XML документ.
	 * @return массив байт.
	 * @throws AvDocException ошибка преобразования.
	 */
	static byte[] xml2ByteArray(Document doc) throws AvDocException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(new DOMSource(doc), new StreamResult(baos));
		} catch (TransformerException e) {
			throw new AvDocException("Ошибка преобразования XML документа.", e);
		}
		return baos.toByteArray();
	}

	/**
	 * Получение значения XML сущности по пути вида "a/b/c" или "a/b@attr". Каждый шаг - первый
	 * дочерний элемент с этим именем, начиная с дочерних узлов указанного узла.
	 * 
	 * @param node узел, от которого отсчитывается путь.
	 * @param path путь к XML сущности.
	 * @return текстовое значение или null, если сущность не найдена.
	 */
	static String getXmlNodeValue(Node node, String path) {
		if (node == null || path == null) {
			return null;
		}
		String attr = null;
		int at = path.indexOf('@');
		if (at >= 0) {
			attr = path.substring(at + 1);
			path = path.substring(0, at);
		}
		Node current = node;
		for (String name : path.split("/")) {
			Node next = null;
			for (Node child = current.getFirstChild(); child != null && next == null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
					next = child;
				}
			}
			if (next == null) {
				return null;
			}
			current = next;
		}
		if (attr != null) {
			Element element = (Element) current;
			return element.hasAttribute(attr) ? element.getAttribute(attr) : null;
		}
		return current.getTextContent();
	}

	/**
	 * Преобразование даты в строку.
	 * 
	 * @param date дата.
	 * @return строка в формате yyyy-MM-dd'T'HH:mm:ss (время по Минску).
	 */
	static String date2String(Date date) {
		return createFormat().format(date);
	}

	/**
	 * Преобразование строки в дату.
	 * 
	 * @param date строка в формате yyyy-MM-dd'T'HH:mm:ss (время по Минску).
	 * @return дата.
	 * @throws ParseException ошибка разбора даты.
	 */
	static Date string2Date(String date) throws ParseException {
		return createFormat().parse(date);
	}

	private static SimpleDateFormat createFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Minsk"));
		return sdf;
	}
}
