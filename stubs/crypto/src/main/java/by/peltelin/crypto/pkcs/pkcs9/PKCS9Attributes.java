/*
 * Заглушка: замещает класс PKCS9Attributes библиотеки подписи, которая здесь недоступна.
 */
package by.peltelin.crypto.pkcs.pkcs9;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

import sun.security.util.ObjectIdentifier;

/**
 * Набор атрибутов PKCS#9 подписавшей стороны.
 */
public class PKCS9Attributes {

	private final AttributeTable table;

	public PKCS9Attributes(AttributeTable table) {
		this.table = table;
	}

	/**
	 * Получить атрибут по идентификатору.
	 * 
	 * @param oid идентификатор атрибута.
	 * @return атрибут или null, если его нет.
	 */
	public PKCS9Attribute getAttribute(ObjectIdentifier oid) {
		Attribute attr = table == null ? null : table.get(new ASN1ObjectIdentifier(oid.toString()));
		return attr == null ? null : new PKCS9Attribute(attr);
	}
}
