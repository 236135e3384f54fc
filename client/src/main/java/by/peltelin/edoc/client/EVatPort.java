package by.peltelin.edoc.client;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Интерфейс автоматизированного веб-сервиса портала. Электронные документы передаются
 * в виде массивов байт.
 * 
 */
@WebService(name = "EVatPort", targetNamespace = EVatPort.NAMESPACE)
public interface EVatPort {

	/**
	 * Пространство имён сервиса.
	 */
	String NAMESPACE = "http://edoc.peltelin.by/evat";

	/**
	 * Отправить ЭД.
	 * 
	 * @param document ЭД.
	 * @return квитанция, подписанная порталом.
	 */
	byte[] putEDoc(@WebParam(name = "document") byte[] document);

	/**
	 * Получить статус ЭД.
	 * 
	 * @param number номер документа.
	 * @return статус, подписанный порталом.
	 */
	byte[] getStatus(@WebParam(name = "number") String number);

	/**
	 * Получить список поступивших ЭД.
	 * 
	 * @param unp УНП получателя.
	 * @param fromDate дата начала выборки.
	 * @return список, подписанный порталом.
	 */
	byte[] getList(@WebParam(name = "unp") String unp, @WebParam(name = "fromDate") String fromDate);

	/**
	 * Получить ЭД.
	 * 
	 * @param number номер документа.
	 * @return ЭД с добавленной подписью портала.
	 */
	byte[] getEDoc(@WebParam(name = "number") String number);
}
