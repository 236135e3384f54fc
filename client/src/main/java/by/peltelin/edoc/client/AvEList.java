package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Список элементов электронного документооборота
 * 
 * Используется для загрузки информации о списке атрибутов электронного документа.
 * 
 */
public class AvEList extends AvEDoc {

	private Date toDate;
	private NodeList listNodes;

	AvEList(CertVerify certVerify) {
		super(null, null, certVerify);
	}

	@Override
	public void load(byte[] docData) throws IOException, AvDocException,
			ParseException {
		
		super.load(docData);
		
		AvDoc doc = getDocument();
		
		// If to_date is absent, load stops here with toDate and listNodes still null. In that case
		// getCount returns 0 and getItemAttribute returns null.
		String dateStr = doc.getXmlNodeValue("list@to_date");
		if(dateStr == null)
			return;
		
		toDate = XmlUtil.string2Date(dateStr);
		
		// AvDoc keeps its tree private, so the encoded bytes are parsed a second time to walk the
		// children.
		Document docxml = XmlUtil.byteArray2Xml(doc.getEncoded());
		
		NodeList childnodes = docxml.getChildNodes();
		
		// The document's first child must be the element named list (case ignored). A comment or
		// processing instruction placed before the root fails this check.
		if(childnodes.getLength() <1 || !childnodes.item(0).getNodeName().equalsIgnoreCase("list"))
			throw new AvDocException("Не удалось найти XML элемент 'list'.");
		
		listNodes = childnodes.item(0).getChildNodes();
		
	}
	
	
	/**
	 * Получить время окончания выборки.
	 * 
	 * @return Время окончания выборки.
	 */
	public Date getToDate() {
		return toDate;
	}
	
	
	/**
	 * Получить количество элементов в списке атрибутов.
	 * 
	 * @return количество элементов в списке.
	 * @throws AvDocException
	 * @throws IOException
	 */
	public int getCount() throws AvDocException, IOException {
		int result = 0;
		
		if(listNodes == null)
			return 0;
		
		// Each child of list must be item, then document, then number, each as the first child of
		// the one before. Any other node, including whitespace text, throws instead of being
		// skipped.
		for(int i=0; i < listNodes.getLength(); i++)
		{
			Node item = listNodes.item(i);
			if(!item.getNodeName().equalsIgnoreCase("item"))
				throw new AvDocException("Не найден XML элемент 'item'.");
			
			Node document = item.getChildNodes().item(0);
			if(!document.getNodeName().equalsIgnoreCase("document"))
				throw new AvDocException("Не найден XML элемент 'document'.");
			
			Node number = document.getChildNodes().item(0);
			if(!number.getNodeName().equalsIgnoreCase("number"))
				throw new AvDocException("Не найден XML элемент 'number'.");
			
			result++;
		}
		
		return result;
	}
	
	
	/**
	 * Получить атрибут элемента списка по индексу.
	 * 
	 * @param index Индекс элемента в списке с начального (0) до (getCount() - 1).
	 * @param attr Имя получаемого атрибута.
	 * @return Значение атрибута или null.
	 */
	public String getItemAttribute(int index, String attr) {
		
		if(listNodes == null)
			return null;
		
		// The index counts all children of list, the same nodes getCount checks.
		Node item = listNodes.item(index);
		
		return XmlUtil.getXmlNodeValue(item, attr); 
	}


}
