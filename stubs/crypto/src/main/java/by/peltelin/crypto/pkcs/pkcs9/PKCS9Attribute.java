/*
 * Заглушка: замещает класс PKCS9Attribute библиотеки подписи, которая здесь недоступна.
 */
package by.peltelin.crypto.pkcs.pkcs9;

import java.io.IOException;

import org.bouncycastle.asn1.cms.Attribute;

import sun.security.util.DerValue;

/**
 * Атрибут PKCS#9.
 */
public class PKCS9Attribute {

	private final Attribute attr;

	PKCS9Attribute(Attribute attr) {
		this.attr = attr;
	}

	/**
	 * Получить значение атрибута.
	 * 
	 * @return первое значение атрибута в виде DerValue.
	 * @throws IOException ошибка кодирования значения.
	 */
	public DerValue getValue() throws IOException {
		return new DerValue(attr.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
	}
}
