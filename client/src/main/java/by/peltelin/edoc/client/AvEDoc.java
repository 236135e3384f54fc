package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;
import by.peltelin.crypto.cert.verify.CertVerifyResult;
import by.peltelin.crypto.pkcs.pkcs7.PKCS7;
import by.peltelin.crypto.pkcs.pkcs7.PKCS7Builder;
import by.peltelin.crypto.pkcs.pkcs7.SignerInfo;
import by.peltelin.crypto.pkcs.pkcs7.SignerInfoBuilder;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;
import by.peltelin.crypto.utils.BuilderException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.util.DerValue;
import sun.security.util.KnownOIDs;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AVA;
import sun.security.x509.X500Name;

/**
 * Класс по работе с ЭД.
 * 
 */
public class AvEDoc {
	
	/**
	 * Атрибут для получения даты подписания из метода
	 * {@link #getSignProperty(int, String)}
	 */
	public static final String PROP_SIGN_DATE = "SIGNDATE";
	
	/**
	 * Идентификатор атрибута времени подписания.
	 */
	private static final ObjectIdentifier OID_SIGNING_TIME = ObjectIdentifier.of(KnownOIDs.SigningTime);
	
	/**
	 * Размер буфера для распаковки.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Закрытый ключ для формирования ЭП документа.
	 */
	private PrivateKey key;
	
	/**
	 * Сертификат для формирования ЭП документа.
	 */
	private X509Certificate cert;
	
	/**
	 * Сервис проверки сертификата.
	 */
	private CertVerify certVerify;
	
	/**
	 * Пакет ЭД.
	 */
	private AvDoc eDoc;
	
	/**
	 * Документ ЭД.
	 */
	private AvDoc document;
	
	/**
	 * Список ЭП.
	 */
	private List<PKCS7> pkcs7List;
	
	/**
	 * Идентификатор подписываемой сущности.
	 */
	private String refId;
	
	/**
	 * Последняя ошибка.
	 */
	private AvError lastError;

	/**
	 * Создание нового ЭД.
	 * 
	 * @param key закрытый ключ.
	 * @param cert сертификат ключа подписи.
	 * @param certVerify сервис проверки сертификатов.
	 */
	AvEDoc(PrivateKey key, X509Certificate cert, CertVerify certVerify) {
		this.key = key;
		this.cert = cert;
		this.certVerify = certVerify;
		this.pkcs7List = new LinkedList<PKCS7>();
		this.document = new AvDoc();
		this.eDoc = new AvDoc();
		this.refId = null;
	}

	/**
	 * Получить документ ЭД.
	 * 
	 * @return документ ЭД.
	 */
	public AvDoc getDocument() {
		return this.document;
	}
	
	/**
	 * Загрузить ЭД.
	 * 
	 * @param docData массив байт с данными ЭД.
	 * @throws IOException если произошла ошибка ввода-вывода.
	 * @throws AvDocException если произошла ошибка при создании пакета ЭД.
	 * @throws ParseException если произошла ошибка при парсинге даты.
	 */
	public void load(byte[] docData) throws IOException, AvDocException, ParseException {
		this.eDoc.load(docData);
		
		Document doc = XmlUtil.byteArray2Xml(docData);
		
		Node edoc = doc.getDocumentElement();
		if(!edoc.getNodeName().equalsIgnoreCase("e-document")) {
			throw new AvDocException("Не удалось найти XML элемент 'e-document'.");
		}
		
		Node signatures = null;
		NodeList edocChildren = edoc.getChildNodes();
		for(int i = 0; i < edocChildren.getLength(); i++) {
			Node node = edocChildren.item(i);
			if(node.getNodeName().equalsIgnoreCase("signatures")) {
				signatures = node;
				break;
			}
		}
		
		if(signatures == null) {
			throw new AvDocException("Не удалось найти XML элемент 'signatures'.");
		}
		
		NodeList signaturesNodes = signatures.getChildNodes();
		for(int i = 0; i < signaturesNodes.getLength(); i++) {
			Node node = signaturesNodes.item(i);
			if(node.getNodeName().equalsIgnoreCase("signature")) {
				loadPKCS7(doc, node);
			}
		}
	}
	
	/**
	 * Получить закодированное содержимое ЭД.
	 * 
	 * @return закодированное содержимое ЭД.
	 * @throws AvDocException если произошла ошибка при создании пакета ЭД.
	 */
	public byte[] getEncoded() throws AvDocException {
		if(this.eDoc != null) {
			return this.eDoc.getEncoded();
		}
		
		return null;
	}
	
	/**
	 * Загрузка сигнатуры.
	 * 
	 * @param doc сформированный XML документ из ЭД.
	 * @param signature элемент ЭД.
	 * @throws IOException если произошла ошибка ввода-вывода.
	 * @throws AvDocException если произошла ошибка при создании пакета ЭД.
	 */
	private void loadPKCS7(Document doc, Node signature) throws IOException, AvDocException  {
		NodeList signatureChildren = signature.getChildNodes();
		
		Node reference = null;
		for(int i = 0; i < signatureChildren.getLength(); i++) {
			Node node = signatureChildren.item(i);
			if(node.getNodeName().equalsIgnoreCase("reference")) {
				reference = node;
				break;
			}
		}
		
		if(reference == null) {
			throw new AvDocException("Не удалось найти XML элемент 'reference'.");
		}
		
		NamedNodeMap referenceAttrs = reference.getAttributes();
		Node referenceUri = referenceAttrs.getNamedItem("URI");
		if(referenceUri == null) {
			throw new AvDocException("Не удалось найти XML элемент 'URI'.");
		}
		
		this.refId = null;
		
		String referenceUriValue = referenceUri.getNodeValue();
		if(referenceUriValue.startsWith("#")) {
			this.refId = referenceUriValue.substring(1);
			
			XPath xpath = XPathFactory.newInstance().newXPath();
			// идентификатор передаётся через переменную, а не вставляется в текст выражения
			final String idValue = this.refId;
			xpath.setXPathVariableResolver(new XPathVariableResolver() {
				@Override
				public Object resolveVariable(QName variableName) {
					return idValue;
				}
			});
			Node document = null;
			try {
				document = (Node) xpath.evaluate("//*[@id=$refId]", doc, XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				throw new AvDocException("При поиске элемента с атрибутом id = '" + this.refId + "' произошла ошибка.", e);
			}
			if(document == null) {
				throw new AvDocException("XML документ не содержит элемент с атрибутом id = '" + this.refId + "'.");
			}
			
			NamedNodeMap documentAttrs = document.getAttributes();
			Node documentContentType = documentAttrs.getNamedItem("contentType");
	        if(documentContentType == null) {
	        	throw new AvDocException("Не найден атрибут 'contentType'.");
	        }
	        
	        String contentTypeValue = documentContentType.getNodeValue();
	        if(!contentTypeValue.equalsIgnoreCase("xml")) {
	        	throw new AvDocException("Атрибут 'contentType' должен принимать значение 'xml'.");
	        }
	        
	        String docContent = document.getTextContent();
	        
			Node documentEncodingType = documentAttrs.getNamedItem("contentEncoding");
	        if(documentEncodingType == null) {
	        	throw new AvDocException("Не удалось найти XML элемент 'contentEncoding'.");
	        }
	        
	        String contentEncodingValue = documentEncodingType.getNodeValue();
	        byte[] docValue = null;
	        
	        if(contentEncodingValue.equalsIgnoreCase("zip;base64")) {
	        	byte[] docZipped = null;
	        	try {
					docZipped = Base64.decode(docContent);
				} catch (Base64DecodingException e) {
					throw new AvDocException("При декодировании данных из Base64 формата произошла ошибка.", e);
				}
	        	
	        	docValue = unzip(docZipped);
	        } else if(contentEncodingValue.equalsIgnoreCase("base64")) {
	        	try {
					docValue = Base64.decode(docContent);
				} catch (Base64DecodingException e) {
					throw new AvDocException("При декодировании данных из Base64 формата произошла ошибка.", e);
				}
	        } else {
	        	throw new AvDocException("Значение '" + contentEncodingValue + "' атрибута 'contentEncoding' не поддерживается.");
	        }
	        
			Node value = null;
			for(int i = 0; i < signatureChildren.getLength(); i++) {
				Node node = signatureChildren.item(i);
				if(node.getNodeName().equalsIgnoreCase("value")) {
					value = node;
					break;
				}
			}
			
			if(value == null) {
				throw new AvDocException("Не удалось найти XML элемент 'value'.");
			}
	        
			PKCS7 pkcs7 = null;
			try {
				pkcs7 = new PKCS7(Base64.decode(value.getTextContent()));
			} catch (Base64DecodingException e) {
				throw new AvDocException("При декодировании данных из Base64 формата произошла ошибка.", e);
			} catch (DOMException e) {
				throw new AvDocException("При получении значения элемента 'value' произошла ошибка.", e);
			}
			
			Node canonElem = null;
			for(int i = 0; i < signatureChildren.getLength(); i++) {
				Node node = signatureChildren.item(i);
				if(node.getNodeName().equalsIgnoreCase("canonicalizationMethod")) {
					canonElem = node;
					break;
				}
			}
			
			if(canonElem != null) {
				Document doc2verify = XmlUtil.byteArray2Xml(docValue);
				
				String canonAlgId = canonElem.getAttributes().getNamedItem("algorithm").getNodeValue();
				
				Init.init();
				
				Canonicalizer c14n;
				try {
					c14n = Canonicalizer.getInstance(canonAlgId);
					
					this.document.load(c14n.canonicalizeSubtree(doc2verify));
				} catch (InvalidCanonicalizerException e) {
					throw new AvDocException("Неправильный алгоритм канонизации '" + canonAlgId + "'.", e);
				} catch (CanonicalizationException e) {
					throw new AvDocException("В процессе приведения XML данных к каноническому виду произошла ошибка.", e);
				}
			} else {
				this.document.load(docValue);
			}
			
			this.pkcs7List.add(pkcs7);
		} else {
			throw new AvDocException("Значение атрибута 'URI' должно начинаться с символа '#'.");
		}
	}
	
	/**
	 * Распаковка полученных данных из ЭД в формате ZIP.
	 * 
	 * @param docZipped массив байт со сжатыми данными.
	 * @return массив байт с распакованными данными.
	 * @throws IOException если произошла ошибка ввода-вывода.
	 * @throws AvDocException если архив пуст или содержит более одного объекта.
	 */
	private static byte[] unzip(byte[] docZipped) throws IOException, AvDocException {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(docZipped));
		
		ZipEntry ze = zis.getNextEntry();
		if(ze == null) {
			throw new AvDocException("Архив не содержит ни одного объекта.");
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		byte[] bytesIn = new byte[BUFFER_SIZE];
		int read = 0;
		while ((read = zis.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
			bos.flush();
		}
		zis.closeEntry();
		
		byte[] result = baos.toByteArray();
		
		baos.close();
		
		ze = zis.getNextEntry();
		if(ze != null) {
			throw new AvDocException("Архив содержит более одного объекта.");
		}
		
		zis.close();
		
		return result;
	}
	
	/**
	 * Подпись файла.
	 * 
	 * @throws IOException если произошла ошибка ввода-вывода.
	 * @throws GeneralSecurityException если произошла ошибка при работе с
	 *         алгоритмами и ключами.
	 * @throws AvDocException если произошла ошибка при создании пакета ЭД.
	 * @throws IllegalStateException если секретный ключ или сертификат
	 *                               не установлен.
	 */
	public void sign() throws IOException, GeneralSecurityException, AvDocException {
		if(key == null) {
			throw new IllegalStateException("Private key is not specified.");
		} else if(cert == null) {
			throw new IllegalStateException("Certificate is not specified.");
		}
		
		PKCS7Builder builder = PKCS7Builder.newBuilder();
		if(this.key.getAlgorithm().startsWith("Av")) {
			builder.hashedWith(new String[]{"AvBelt"});
		} else {
			builder.hashedWith(new String[]{"Belt"});
		}
		
		SignerInfoBuilder signerInfoBuilder = SignerInfoBuilder.newBuilder();
		signerInfoBuilder.withCredentials(key, cert);
		signerInfoBuilder.withSigningTime(new Date());
		builder.signedBy(signerInfoBuilder);
		
		byte[] data2sign = this.document.getEncoded();
		builder.forDetachedData(data2sign);
		
		PKCS7 pkcs7 = null;
		try {
			pkcs7 = builder.build();
		} catch (BuilderException e) {
			throw new AvDocException("При формировании подписи произошла ошибка.", e);
		}
		
		this.pkcs7List.add(pkcs7);
		
		byte[] docZipped = zipDoc(this.document.getEncoded());
		String docContent = Base64.encode(docZipped);
		
		UUID documentIdValue = UUID.randomUUID();
		this.refId = documentIdValue.toString();
		
		this.eDoc = buildEDocXml(docContent, this.refId, this.pkcs7List);
	}
	
	/**
	 * Формирование ЭД.
	 * 
	 * @param docContent содержимое ЭД, сжатое и в формате Base64.
	 * @param refId идентификатор подписываемой сущности.
	 * @param pkcs7List массив ЭП.
	 * @return ЭД.
	 * @throws IOException если произошла ошибка ввода-вывода.
	 * @throws AvDocException если произошла ошибка при создании пакета ЭД.
	 */
	private static AvDoc buildEDocXml(String docContent, String refId, List<PKCS7> pkcs7List) throws IOException, AvDocException{
		AvDoc result = new AvDoc();
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new AvDocException("Не удалось создать объект XML данных.", e);
		}
		
		Document eDoc = docBuilder.newDocument();
		
		Element edocNode = eDoc.createElement("e-document");
		eDoc.appendChild(edocNode);
		Attr edocVersion = eDoc.createAttribute("version");
		edocVersion.setValue("1");
		edocNode.setAttributeNode(edocVersion);
		
		Element document = eDoc.createElement("document");
		
		Attr documentId = eDoc.createAttribute("id");
		documentId.setValue(refId);
        document.setAttributeNode(documentId);
        
		Attr documentContentType = eDoc.createAttribute("contentType");
        documentContentType.setValue("xml");
        document.setAttributeNode(documentContentType);
        
		Attr documentContentEnc = eDoc.createAttribute("contentEncoding");
        documentContentEnc.setValue("zip;base64");
        document.setAttributeNode(documentContentEnc);
        
        document.appendChild(eDoc.createTextNode(docContent));
        edocNode.appendChild(document);
        
        Element signatures = eDoc.createElement("signatures");
        
        for(Iterator<PKCS7> iterator = pkcs7List.iterator(); iterator.hasNext();) {
        	PKCS7 pkcs7 = iterator.next();
        	
        	Element signature = buildSignatureNode(eDoc, refId, pkcs7.getEncoded());
        	signatures.appendChild(signature);
        }
        
        edocNode.appendChild(signatures);
        
		byte[] eDocEnc = XmlUtil.xml2ByteArray(eDoc);
		
		result.load(eDocEnc);
		
		return result;
	}
	
	/**
	 * Формирование ЭП.
	 * 
	 * @param eDoc контейнер ЭД.
	 * @param refId идентификатор подписываемой сущности.
	 * @param pkcs7 массив ЭП.
	 * @return элемент ЭД с подписью.
	 */
	private static Element buildSignatureNode(Document eDoc, String refId, byte[] pkcs7) {
		Element reference = eDoc.createElement("reference");
		Attr referenceUri = eDoc.createAttribute("URI");
		referenceUri.setValue("#" + refId);
		reference.setAttributeNode(referenceUri);
		
		Element value = eDoc.createElement("value");
		Attr valueContentType = eDoc.createAttribute("contentType");
		valueContentType.setValue("pkcs7");
		value.setAttributeNode(valueContentType);
		Attr valueContentEncoding = eDoc.createAttribute("contentEncoding");
		valueContentEncoding.setValue("base64");
		value.setAttributeNode(valueContentEncoding);
		value.appendChild(eDoc.createTextNode(Base64.encode(pkcs7)));
		
		Element signature = eDoc.createElement("signature");
		signature.appendChild(reference);
		signature.appendChild(value);
		
		return signature;
	}
	
	/**
	 * Сжатие данных для формирования контейнера ЭД.
	 * 
	 * @param doc данные.
	 * @return сжатые данные.
	 * @throws IOException если произошла ошибка ввода-вывода.
	 */
	private byte[] zipDoc(byte[] doc) throws IOException {
		String zipEntryName = "document.xml";
		
		ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baosZip));
		zos.putNextEntry(new ZipEntry(zipEntryName));
		
		zos.write(doc);
		
		zos.close();
		
		byte[] result = baosZip.toByteArray();
		
		return result;
	}
	
	/**
	 * Проверка подписи.
	 * 
	 * @return результат проверки подписи, true - подпись проверена успешно,
	 *         false - при проверки подписи возникла ошибка.
	 * @throws AvDocException если данные ЭД некорректно загружены.
	 */
	public boolean verify() throws AvDocException {
		boolean result = true;
		
		if(this.pkcs7List == null) {
			throw new IllegalStateException("EDoc was not initialize: PKCS7 signers list is null.");
		} else if(this.pkcs7List.size() == 0) {
			throw new IllegalStateException("PKCS7 signers list is empty.");
		}
		
		for(Iterator<PKCS7> iterator = this.pkcs7List.iterator(); iterator.hasNext();) {
			PKCS7 pkcs7 = iterator.next();
			result = verify(pkcs7);
			if(!result) {
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Проверка определённой подписи.
	 * 
	 * @param index индекс подписи в ЭД.
	 * @return результат проверки определённой подписи, true - подпись проверена
	 *         успешно, false - при проверки подписи возникла ошибка.
	 * @throws AvDocException если данные ЭД некорректно загружены.
	 */
	public boolean verifySign(int index) throws AvDocException {
		boolean result = true;
		
		if(this.pkcs7List == null) {
			throw new IllegalStateException("EDoc was not initialize: PKCS7 signers list is null.");
		}
			
		PKCS7 pkcs7 = this.pkcs7List.get(index);
		result = verify(pkcs7);
		
		return result;
	}
	
	/**
	 * Проверка подписи.
	 * 
	 * @param pkcs7 подпись для проверки.
	 * @return результат проверки подписи, true - подпись проверена успешно,
	 *         false - при проверки подписи возникла ошибка.
	 * @throws AvDocException если данные ЭД некорректно загружены.
	 */
	private boolean verify(PKCS7 pkcs7) throws AvDocException {
		boolean result = false;
		
		if(pkcs7 == null) {
			throw new IllegalStateException("EDoc was not initialize: PKCS7 data is null.");
		}
		else if(document == null) {
			throw new IllegalStateException("EDoc was not initialize: TBS data is null.");
		}
		
		SignerInfo signer = getSignerInfo(pkcs7);
		if(signer == null) {
			return result;
		}
		
		X509Certificate cert = null;
		try {
			cert = signer.getCertificate(pkcs7);
		} catch (IOException e) {
			setLastError(new AvError("При извлечении сертификата возникла ошибка.", e));
			return result;
		}
		if(cert == null) {
			setLastError(new AvError("Подпись не содержит сертификат подписавшей стороны."));
			return result;
		}
		
		try {
			boolean isSignValid = pkcs7.verify(signer, this.document.getEncoded()) != null;
			
			if(!isSignValid) {
				this.lastError = new AvError("Неверная подпись.");
				return result;
			}
		} catch (NoSuchAlgorithmException e) {
			this.lastError = new AvError("При проверке подписи возникла ошибка.", e);
			return result;
		} catch (SignatureException e) {
			this.lastError = new AvError("При проверке подписи возникла ошибка.", e);
			return result;
		}
		
		Date certWasValid = new Date();
		try {
			CertVerifyResult cvResult = this.certVerify.verify(cert, certWasValid);
			if(!cvResult.isCertValid()) {
				StringBuilder resMsg = new StringBuilder();
				resMsg.append("Сертификат не действителен на ");
				resMsg.append(certWasValid);
				resMsg.append(". ");
				switch (cvResult.getResultCode()) {
				case 5:
					resMsg.append("Не удалось построить удостоверяющую сертификат цепочку.");
					break;
				case 2:
					resMsg.append("Срок действия сертификата ещё не наступил.");
					break;
				case 4:
					resMsg.append("Сертификат отозван.");
					break;
				case 3:
					resMsg.append("Истёк срок действия сертификата.");
					break;
				case 8:
					resMsg.append("Отсутствует информация об отзыве сертификата.");
					break;
				default:
					break;
				}
				this.lastError = new AvError(resMsg.toString());
				return result;
			}
		} catch (InvalidAlgorithmParameterException e) {
			this.lastError = new AvError("При проверке сертификата возникла ошибка.", e);
			return result;
		}
		
		result = true;
		
		return result;
	}
	
	/**
	 * Получение информации о подписавшей стороне.
	 * 
	 * @param pkcs7 ЭП.
	 * @return информация о подписчике.
	 */
	private SignerInfo getSignerInfo(PKCS7 pkcs7) {
		SignerInfo result = null;
		
		SignerInfo[] signers = pkcs7.getSignerInfos();
		if(signers == null || signers.length == 0) {
			setLastError(new AvError("Подпись не содержит информации о подписавшей стороне."));
			return result;
		}
		else if(1 < signers.length) {
			setLastError(new AvError("Информация о подписавшей стороне может быть только одна."));
			return result;
		}

		result = signers[0];
		
		return result;
	}
	
	/**
	 * Установка последней ошибки.
	 * 
	 * @param lastError ошибка.
	 */
	void setLastError(AvError lastError) {
		this.lastError = lastError;
	}
	
	/**
	 * Получить последнюю ошибку, произошедшую в сервисе проверки подписи или
	 * сертификата.
	 * 
	 * @return ошибка, произошедшая в сервисе проверки подписи или сертификата.
	 */
	public AvError getLastError() {
		return this.lastError;
	}
	
	/**
	 * Получение количества подписей в ЭД.
	 * 
	 * @return количество подписей.
	 */
	public int getSignCount() {
		int result = 0;
		
		if(this.pkcs7List != null) {
			result = this.pkcs7List.size();
		}
		
		return result;
	}
	
	/**
	 * Получение информации об определённом атрибуте подписавшей стороны.
	 * 
	 * @param index порядковый номер подписи в ЭД;
	 * @param attr идентификатор атрибута имени субъекта сертификата в виде
	 *             ITU-T ASN.1 нотации. Например:
	 *             '1.2.840.113549.1.9.2'. Также можно
	 *             использовать константу {@link AvEDoc#PROP_SIGN_DATE} для получения
	 *             информации о времени подписания.
	 * @return информация об определённом атрибуте подписавшей стороны.
	 * @throws AvDocException если данные ЭД некорректно загружены.
	 * @throws IOException если произошла ошибка ввода-вывода.
	 */
	public String getSignProperty(int index, String attr) throws AvDocException, IOException {
		String result = null;
		
		if(this.pkcs7List == null || attr == null) {
			return result;
		}
		
		PKCS7 pkcs7 = this.pkcs7List.get(index);
		
		SignerInfo[] signers = pkcs7.getSignerInfos();
		if(signers == null || signers.length == 0) {
			throw new AvDocException("Подпись не содержит информации о подписавшей стороне.");
		}
		else if(1 < signers.length) {
			throw new AvDocException("Информация о подписавшей стороне может быть только одна.");
		}

		SignerInfo signerInfo = signers[0];
		
		if(!attr.equalsIgnoreCase(PROP_SIGN_DATE)) {
			ObjectIdentifier oid = ObjectIdentifier.of(attr);
			
			X509Certificate cert = signerInfo.getCertificate(pkcs7);
			
			X500Principal subject = cert.getSubjectX500Principal();
			
			X500Name name = new X500Name(subject.getEncoded());
			
			List<AVA> avas = name.allAvas();
			for(AVA ava : avas) {
				if(ava.getObjectIdentifier().equals(oid)) {
					result = ava.getValueString();
					break;
				}
			}
			
		} else {
			PKCS9Attributes attrs = signerInfo.getAuthenticatedAttributes();
			PKCS9Attribute signTime = attrs.getAttribute(OID_SIGNING_TIME);
			if(signTime != null) {
				DerValue dv = signTime.getValue();
				Date date = dv.getUTCTime();
				if(date != null) {
					result = XmlUtil.date2String(date);
				}
			}
		}
		
		return result;
	}
}
