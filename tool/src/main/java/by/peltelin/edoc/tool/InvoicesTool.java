package by.peltelin.edoc.tool;

import by.peltelin.certstore.AvCertStoreProvider;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.edoc.client.AvDocException;
import by.peltelin.edoc.client.AvEDoc;
import by.peltelin.edoc.client.AvEList;
import by.peltelin.edoc.client.AvEStatus;
import by.peltelin.edoc.client.AvETicket;
import by.peltelin.edoc.client.AvLoginException;
import by.peltelin.edoc.client.EVatService;
import by.peltelin.net.tls.AvTLSProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.Security;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.LogManager;

import javax.crypto.KeyGenerator;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Класс реализует функциональность утилиты для обмена счетами-фактурами НДС
 * с автоматизированным веб-сервисом УНП РБ.
 * <p>
*/
public final class InvoicesTool {

  /**
   * Константа с идентификатором типа объектного 
   * идентификатора для вхождения CommonName.
   */
	protected static final String OID_CN = "2.5.4.3";
	
	/**
	 * Константа со значением общего имени сертификата сервиса УНП РБ.
	 */
	private static final String SERVER_DN_CN = "Автоматизированный сервис портала АИС УСФ";
	
	/**
	 * Объект логгирования событий.
	 */
  static final Logger logger = Logger.getLogger(InvoicesTool.class);

  /**
   * XSD схема для документов в формате ORIGINAL
   */
  private static final String XSD_FOR_ORIGINAL_TYPE = "MNSATI_original.xsd";
  
  /**
   * XSD схема для документов в формате FIXED
   */
  private static final String XSD_FOR_FIXED_TYPE = "MNSATI_fixed.xsd";
  
  /**
   * XSD схема для документов в формате ADDITIONAL
   */
  private static final String XSD_FOR_ADDITIONAL_TYPE = "MNSATI_additional.xsd";

  /**
   * Имя файла дляхранения даты последнего обновления
   */
  private static final String LAST_UPDATE_TIME = "last.update.time";
  
  /**
   * Конструктор без параметров.
   */
  private InvoicesTool() {
  }

  /**
   * Номер выполняемой команды.
   */
  private int command = -1;
  
  /**
   * Входной файл.
   */
  private String infilename;

  /**
   * Входной каталог.
   */
  private String indirname;

  /**
   * Выходной каталог.
   */
  private String outdirname;

  /**
   * WSDL автоматизированного веб-сервиса.
   */
  private String wsdllocation;

  /**
   * Каталог с XSD-схемами.
   */
	private String xsddirname;
	
	/**
	 * Постфикс имени файла для обработки.
	 */
	private String postfix;

	/**
	 * Ссылка на объект операций с автоматизированным веб-сервисом УНП РБ.
	 */
	private EVatService service;

	/**
	 * УНП абонента.
	 */
	private String userunp;
	
	/**
	 *	Идентификатор ключа подписи.
	 */
	private String pubkeyid;
	
	/**
	 *	Пароль для ключа подписи.
	 */
	private String password;
	
	/**
	 * Строка аутентификации.
	 */
	private String loginstr;

	/**
	 * Таймаут операции чтения WEB сервиса, сек.
	 */
	private String readtimeout;
	
	/**
	 * Расширение файлов утилиты.
	 */
	private String filterext;
	
	/**
	 * Объект ссылки на выходную директорию.
	 */
	private File outdir;

  /**
   * Объект ссылки на файл фиксации даты добавления последнего счета-фактуры при получении.
   */
	private File updtfile;

	/**
	 * Объект ссылки на компаратор строк.
	 */
	private static final Collator collator;
	
  static {
  	// PRIMARY strength makes option comparison ignore case and accent differences, so
  	// "-SIGNANDUPLOAD" selects the same command as "-signAndUpload".
  	collator = Collator.getInstance();
  	collator.setStrength(Collator.PRIMARY);
  }

  /**
   * <code>int</code>-константа команды загрузки e-документа на портал и 
   * получения квитанции на его обработку.
   */
  private static final int UPLOAD_FILE = 1;

  /**
   * <code>int</code>-константа команды загрузки и последующей подписи e-документов,
   * размещенных в указанном каталоге, и получения квитанции на их обработку.
   */
  private static final int SIGN_AND_UPLOAD = 2;

  /**
   * <code>int</code>-константа команды получения поступивших e-документов
   * в указанный каталог.
   */
  private static final int RECEIVE_2_DIR = 3;

  /**
   * <code>int</code>-константа команды проверки подписи, подписи и отправки
   * e-документов из указанного каталога.
   */
  private static final int VERIFY_SIGN_AND_UPLOAD = 4;

  /**
   * <code>int</code>-константа команды проверки статуса обработки e-документов.
   */
  private static final int UPDATE_STATUS_DIR = 5;

  /**
   * Имя параметра для идентификатора участника.
   */
  public static final String PARAM_UNP = "UNP";
  
  /**
   * Имя параметра идентификатора ключа подписи.
   */
  public static final String PARAM_PUB_KEY_ID = "PUB_KEY_ID";
  
  /**
   * Имя параметра пароля ключа подписи.
   */
  public static final String PARAM_PASSWORD_KEY = "PASSWORD_KEY";

  
  /**
   * Формат обработки даты.
   */
  private static final SimpleDateFormat sdf;

  static {
  	// Dates are stored and parsed without a zone offset, so both directions depend on this fixed
  	// zone. The instance is shared and SimpleDateFormat is not thread-safe, so all use must stay
  	// on one thread.
  	sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  	sdf.setTimeZone(TimeZone.getTimeZone("Europe/Minsk"));
  }

  /**
   * Выводит сообщение о синтаксисе вызова команды.
   *
   */
  private void tinyHelp() {
    printMsg("Вызов: invoicetool -help");
    System.exit(1);
  }

  /**
   * Выводит сообщение о несоответствии параметров командной
   * строки и завершает выполнение.
   *
   * @param flag имя параметра командной строки.
   */
  private void errorNeedArgument(String flag) {
    printMsg("Отсутствует значение для параметра командной строки " + flag);
    tinyHelp();
  }

  /**
   * Выводит сообщение о синтаксическом использовании команды.
   *
   */
  private void usage() {
    System.out.println("invoicetool <command> [parameters] [options]");
    System.out.println("Available commands:");
    System.out.println("\t-signAndUpload <-indir IN_FOLDER> <-outdir OUT_FOLDER> <-wsdllocation EINVOICE_PORTAL_URL> <-xsddir XSD_DIRECTORY> [-unp USER_UNP] [-pubkeyid PUBLIC_KEY_ID] [-password PASSWORD]");
    System.out.println("\t-updateStatusDir <-indir IN_FOLDER> <-postfix INVOICE_FILES_POSTFIX> <-wsdllocation EINVOICE_PORTAL_URL> [-unp USER_UNP] [-pubkeyid PUBLIC_KEY_ID] [-password PASSWORD]");
    System.out.println("\t-verifySignAndUpload <-indir IN_FOLDER> <-wsdllocation EINVOICE_PORTAL_URL> [-unp USER_UNP] [-pubkeyid PUBLIC_KEY_ID] [-password PASSWORD]");
    System.exit(1);
  }

  /**
   * Разбирает параметры командной строки.
   *
   * @param args массив параметров командной строки.
   */
  void parseArgs(String[] args) {
    if (args.length == 0) {
      usage();
    }
    int i = 0;
    // Parsing stops at the first argument without a leading "-". That argument is then reported as
    // an unsupported command. A value after an option is consumed by ++i even if it starts with
    // "-".
    for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
      String flags = args[i];
      if (collator.compare(flags, "-signAndUpload") == 0) {
        // If several command flags are given, the last one wins.
        command = SIGN_AND_UPLOAD;
      } else if (collator.compare(flags, "-receive2Dir") == 0) {
        command = RECEIVE_2_DIR;
      } else if (collator.compare(flags, "-verifySignAndUpload") == 0) {
        command = VERIFY_SIGN_AND_UPLOAD;
      } else if (collator.compare(flags, "-updateStatusDir") == 0) {
        command = UPDATE_STATUS_DIR;
      } else if (collator.compare(flags, "-upload") == 0) {
        command = UPLOAD_FILE;
      } else if (collator.compare(flags, "-indir") == 0) {
        // errorNeedArgument exits the JVM, so args[i] is never read past the end.
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        indirname = args[i];
      } else if (collator.compare(flags, "-in") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        infilename = args[i];
      } else if (collator.compare(flags, "-outdir") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        outdirname = args[i];
      } else if (collator.compare(flags, "-wsdllocation") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        wsdllocation = args[i];
      } else if (collator.compare(flags, "-xsddir") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        xsddirname = args[i];
      } else if (collator.compare(flags, "-postfix") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        postfix = args[i];
      } else if (collator.compare(flags, "-unp") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        userunp = args[i];
      } else if (collator.compare(flags, "-pubkeyid") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        pubkeyid = args[i];
      } else if (collator.compare(flags, "-password") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        password = args[i];
      } else if (collator.compare(flags, "-readtimeout") == 0) {
        if (++i == args.length) {
          errorNeedArgument(flags);
        }
        readtimeout = args[i];
      } else if (collator.compare(flags, "-help") == 0) {
        usage();
      } else {
        printMsg("Неверная опция " + flags);        
        tinyHelp();
      }
    }
    if (i < args.length) {
      printMsg("Команда " + args[i] + " не поддерживается");
      tinyHelp();
    }
    // The usage, tinyHelp and errorNeedArgument paths all end with System.exit(1), so parseArgs
    // only returns with a command set.
    if (command == -1) {
    	printMsg("В параметрах командной строки отсутствует команда");
      tinyHelp();
    }
  }

  /**
   * Выполняет указанную команду.
   *
   * @throws ToolException в случае возникновения ошибки выполнения команды.
   */
  void doCommands() throws ToolException {
  	StringBuilder sb = new StringBuilder();
    if (userunp != null) {
    	sb.append(PARAM_UNP);
    	sb.append("=");
    	sb.append(userunp);
    	sb.append(";");
    }
    if (pubkeyid != null) {
    	sb.append(PARAM_PUB_KEY_ID);
    	sb.append("=");
    	sb.append(pubkeyid);
    	sb.append(";");
    }
    if (password != null) {
    	sb.append(PARAM_PASSWORD_KEY);
    	sb.append("=");
    	sb.append(password);
    }
    loginstr = sb.toString();
    // The trailing separator is removed when the last parameter given is not the password. With
    // UNP=100 and PUB_KEY_ID=K only, the result is "UNP=100;PUB_KEY_ID=K". With none of the three
    // given, loginstr is the empty string.
    if (loginstr != null && loginstr.endsWith(";")) {
    	loginstr = loginstr.substring(0, loginstr.length() - 1);
    }
    if (command == UPLOAD_FILE) {
      if (infilename == null) {
        throw new ToolException("Должен быть указан путь к файлу с подписанным счетом-фактурой НДС '-in'.");
      }
      if (wsdllocation == null) {
        throw new ToolException("Не указан WSDL адрес автоматизированного сервиса '-wsdllocation'.");
      }
      if (outdirname == null) {
        throw new ToolException("Не указан выходной каталог '-outdir'.");
      }
      uploadFile();
    }
    if (command == SIGN_AND_UPLOAD) {
      if (xsddirname == null) {
        throw new ToolException("Не указан путь к каталогу с XSD схемами '-xsddir'.");        
      }
      if (indirname == null) {
        throw new ToolException("Должен быть указан путь к каталогу со счетами-фактурами НДС '-indir'.");
      }
      if (wsdllocation == null) {
        throw new ToolException("Не указан WSDL адрес автоматизированного сервиса '-wsdllocation'.");
      }
      if (outdirname == null) {
        throw new ToolException("Не указан выходной каталог '-outdir'.");
      }
      signAndUploadDir();
    } else if (command == RECEIVE_2_DIR) {
      if (outdirname == null) {
        throw new ToolException("Не указан выходной каталог '-outdir'.");
      }
      if (wsdllocation == null) {
        throw new ToolException("Не указан WSDL адрес автоматизированного сервиса '-wsdllocation'.");
      }
      receive();
    } else if (command == VERIFY_SIGN_AND_UPLOAD) {
      if (indirname == null) {
        throw new ToolException("Не указан входной каталог '-indir'.");
      }
      if (wsdllocation == null) {
        throw new ToolException("Не указан WSDL адрес автоматизированного сервиса '-wsdllocation'.");
      }
      verifySignAndUploadDir();
    } else if (command == UPDATE_STATUS_DIR) {
      if (indirname == null) {
        throw new ToolException("Не указан входной каталог '-indir'.");
      }
      if (postfix == null) {
        throw new ToolException("Не указан постфикс для входного файла -postfix.");
      }
      if (wsdllocation == null) {
        throw new ToolException("Не указан WSDL адрес автоматизированного сервиса '-wsdllocation'.");
      }
      updateStatusDir();
    }
  }

  /**
   * Получение поступивших e-документов и сохранение их
   * в выходной каталог.
   *
   * @throws ToolException в случае возникновения ошибки получения.
   */
  private void receive() throws ToolException {
  	openService();
    try {
      Date fromDate = getFromDate();  //получить дату следующей выборки.
      AvEList list = null;
      boolean isValid = false;
      try {
        list = service.getList(fromDate);
        printMsg("Список получен");
      } catch (SOAPFaultException e) {
        throw new ToolException("Ошибка автоматизированного сервиса. " + e.getMessage(), e);
      } catch (ParseException e) {
        throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. " + e.getMessage(), e);
      } catch (Exception e) {
        throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. " + e.getMessage(), e);
      }
      // Cписок получен
      //  проверяем ЭЦП ответа
      try {
      	// The list's signature is verified before any item is read, and an unverified list aborts
      	// the whole receive.
      	isValid = list.verify();
      	logger.debug("Процедура проверки ЭЦП списка выполнена");
      } catch (AvDocException e) {
        throw new ToolException("Ошибка проверки ЭЦП ответа автоматизированного сервиса. " + e.getMessage(), e);
      }
      if (!isValid) {
        throw new ToolException("Неверный список поступивших документов. " + list.getLastError().getMessage());
      } else {
        //           -  берём из списка  <по одному> e-документы
      	int count = 0;
        try {
					count = list.getCount();
				} catch (AvDocException e) {
					throw new ToolException("Ошибка разбора списка. " + e.getMessage(), e);
				} catch (IOException e) {
					throw new ToolException("Ошибка разбора списка. " + e.getMessage(), e);
				}
        int failed = 0;
				if (count == 0) {
					printMsg("Нет поступивших документов на сервере");
        } else {
					printMsg("На сервере доступно " + count + " документов для скачивания");
        	for (int i = 0; i < count; i++) {
        		// Only a ToolException is counted as a failed download. Anything else propagates,
        		// ends the whole receive and leaves the stored date unchanged.
        		try {
							String invoiceNum = list.getItemAttribute(i, "document/number");
							receiveFile(i, invoiceNum);
						} catch (ToolException e) {
							failed++;
							printErr("\t" + e, e);
						}        		
        	}
        }
        // The stored start date advances to list.getToDate() only when every document downloaded.
        // After a failure the same range is requested again, and files already saved as .sgn.xml
        // are skipped by receiveFile.
        if (0 < failed) {
        	printMsg("При скачивании ЭСЧФ возникли ошибки, количество нескаченных документов: " + failed);
        	printMsg("Перезапустите программу для скачивания оставшихся документов.");
        }
        else {
        	// установим дату следующей выборки
        	updateFromDate(list.getToDate());
        }
      }
    } finally {
    	// отсоединение от сервиса
    	closeService();    	
    }
	}
	
	/**
	 * Обновление даты последнего получения списка счетов-фактур.
	 * 
	 * @param date дата последнего счета-фактуры в списке.
	 * @throws ToolException ошибка установки даты.
	 * 
	 */
	private void updateFromDate(Date date) throws ToolException {
		File updtfile = getUpdtFile();
		Properties props = new Properties();
		props.setProperty("fromDate", date2String(date));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(updtfile);
			props.store(fos, "");
		} catch (IOException e2) {
			throw new ToolException("Ошибка записи даты последнего обновления документов. "
					+ e2.getMessage(), e2);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e3) {
				}
			}
		}
	}

	/**
	 * Получить файл из системы и сохранить в файл.
	 * 
	 * @param i порядковый номер документа в списке
	 * @param invnum серийный номер и дата выставления счета-фактуры
	 * @throws ToolException ошибка обработки документа.
	 */
	private void receiveFile(int i, String invnum) throws ToolException {
		// проверить, не скачан ли документ ранее
		File outdir = getOutDir();
		File outFileSgn = new File(outdir, "invoice-" + invnum + ".sgn.xml");
		// Only the .sgn.xml name marks a document as already downloaded. A copy saved under
		// .sgn.error.xml does not stop a later download.
		if (outFileSgn.exists() && outFileSgn.isFile()) {
			printMsg(i + 1 + ". Файл документа  №" + invnum + " уже существует");
			return;
		}
		printMsg(i + 1 + ". Скачивание документа №" + invnum);
		File outFile = new File(outdir, "invoice-" + invnum + ".xml");
		// скачиваем счет-фактуру
		AvEDoc edoc = null;
		try {
			edoc = service.getEDoc(invnum);
			printMsg("	Документ получен");
		} catch (SOAPFaultException e) {
			throw new ToolException("Ошибка автоматизированного сервиса. " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. " + e.getMessage(), e);
		} catch (AvDocException e) {
			throw new ToolException("Ошибка получения ответа автоматизированного сервиса. "	+ e.getMessage(), e);
		} catch (ParseException e) {
			throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. "	+ e.getMessage(), e);
		}
		
		// Проверяем подписи документа
		boolean isValid = edocVerifyAll(edoc);
		
		// A document whose signatures fail verification is still saved, but under the
		// .sgn.error.xml name. The plain .xml copy is written under the same name either way.
		if (!isValid) {
				//Есть ошибка! 
				outFileSgn = new File(outdir, "invoice-" + invnum + ".sgn.error.xml");
		}
		//записываем полученый файл
		try {
			writeFile(outFileSgn, edoc.getEncoded());
			printMsg("	Файл " + outFileSgn.getAbsolutePath() + " сохранен");
		} catch (AvDocException e) {
			throw new ToolException("Ошибка кодирования документа. " + e.getMessage(), e);
		}
		
		try {
			writeFile(outFile, edoc.getDocument().getEncoded());
			logger.debug("Квитанция сохранена в файл.");
		} catch (AvDocException e) {
			throw new ToolException("Ошибка кодирования документа. " + e.getMessage(), e);
		}
	}
	
	/**
	 * Получение файла с инфоримацией о последнем обновлении документов
	 * 
	 * @return файл с информацией о последнем обновлении документов.
	 * @throws ToolException ошибка создания файла.
	 */
	private File getUpdtFile() throws ToolException {
		try {
			if (updtfile == null) {
				updtfile = new File(getOutDir(), LAST_UPDATE_TIME);
				// A missing file is created empty so that getFromDate can always open it. An empty
				// file has no fromDate, which selects the one-year default. A failed creation is
				// only logged, and the later FileInputStream then fails with a ToolException.
				if (!updtfile.exists() || !updtfile.isFile()) {
					if (updtfile.createNewFile()) {
						logger.debug("Создан файл для сохранения даты последнего обновления " + updtfile.getAbsolutePath());
					}
					else {
						logger.error("Не удалось создать файл для сохранения даты последнего обновления " + updtfile.getAbsolutePath());
				  }
				}
			}
		} catch (IOException e) {
			throw new ToolException("Ошибка создания файла. " + e.getMessage(), e);
	  }
	  return updtfile;
  }
  
  /**
   * Восстановление даты последнего обновления счетов-фактур.
   * 
   */
  private Date getFromDate() throws ToolException {
  	Date result = null;
  	// получаем выходной каталог
  	File outdir = getOutDir();
  	logger.debug("Выходной каталог " + outdir.getAbsolutePath());
  	File updtfile = getUpdtFile();
  	Properties props = new Properties();
  	FileInputStream fis = null;
  	try {
  		fis = new FileInputStream(updtfile);
  		props.load(fis);
  		logger.debug("Параметры загружены");
  	} catch (IOException e) {
  		throw new ToolException("Ошибка чтения даты последнего обновления документов. " + e.getMessage(), e);
  	} finally {
  		if (fis != null) {
  			try {
  				fis.close();
  			} catch (IOException e1) {
  			}
  		}
  	}
  	// On the first run, or with an empty file, documents from the last 365 days before now are
  	// requested.
  	if (props.containsKey("fromDate")) {
  		logger.debug("Дата последнего обновления документов " + props.getProperty("fromDate"));
  		result = string2Date(props.getProperty("fromDate"));
  	} else {
  		logger.debug("Дата последнего обновления документов отсутствует");
  		Calendar cal = Calendar.getInstance();
  		cal.add(Calendar.DATE, -365);
  		result = cal.getTime();
  	}
  	logger.debug("Запрашивать поступившие начиная с даты " + date2String(result));
  	return result;
  }
  
  /**
   * Преобразование даты в строку.
   * 
   * @param date дата.
   * @return строка.
   */
  public static String date2String(Date date) {
    return sdf.format(date);
  }

  /**
   * Преобразование строки в дату.
   * 
   * @param date строка.
   * @return дата.
   * @throws ToolException ошибка преобразования.
   */
  public static Date string2Date(String date) throws ToolException {
    Date result = null;
  try {
  	// DateFormat.parse(String) does not require the whole string to be consumed. Text after the
  	// seconds, such as fractions or an offset, is ignored, and the time is read in the Minsk zone.
  	result = sdf.parse(date);
  } catch (ParseException e) {
  	throw new ToolException("Ошибка разбора даты. " + e.getMessage(), e);
  }
  return result;
  }
  
	/**
	 * Проверка статуса обработки e-документов, XML-файлы которых
	 * расположены в указанном пользователем входном каталоге.
	 *
	 * @throws ToolException в случае возникновения ошибки проверки.
	 */
  private void updateStatusDir() throws ToolException {
    openService();
    try {
      File indir = new File(indirname);
      File[] infiles = listFiles(indir, postfix);
      if (infiles == null || infiles.length == 0) {
        printMsg("Не найдено ни одного документа, ожидающего проверки статуса");
        return;
      } else {
        printMsg("Найдено " + infiles.length + " документов, ожидающих проверки статуса");
      }
      // укажем для сохранения ответов от сервера директорию с e-документами
      setOutDir(indir);
      for (int i = 0; i < infiles.length; i++) {
      	// A failure in one file is reported and the loop continues with the next file. Only a
      	// ToolException is caught here.
      	try {
					updateStatusFile(i, infiles[i]);
				} catch (ToolException e) {
					printErr("\t" + e.getMessage(), e);
				}
      }
    } finally {
    	closeService();
    }
  	
  }

  /**
   * Проверка статуса обработки указанного e-документа.
   *
   * @param infile XML-файл с e-документом.
   *
   * @throws ToolException в случае возникновения ошибки проверки статуса e-документа.
   */
  private void updateStatusFile(int i, File infile) throws ToolException {
  	logger.debug("Обработка файла " + infile.getAbsolutePath());
		// создайте объект для e-документа
		AvEDoc edoc = service.createEDoc();
		// загрузите счет-фактуру, по которому хотите получить статус обработки
		try {
			edoc.load(readFile(infile));
			logger.debug("Документ прочитан");
		} catch (IOException e) {
			throw new ToolException("Ошибка загрузки документа. " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new ToolException("Ошибка загрузки документа. " + e.getMessage(), e);
		} catch (AvDocException e) {
			throw new ToolException("Ошибка загрузки документа. " + e.getMessage(), e);
		}
		String invnum = edoc.getDocument().getXmlNodeValue("issuance/general/number");
		logger.debug("Номер документа " + invnum);
		
		if (existsFinalStatus(invnum)) {
			printMsg(i + 1 + ". Для документа №" + invnum + " уже был получен конечный статус.");
  	}
  	else {
			printMsg(i + 1 + ". Получение статуса документа №" + invnum);
			// получаем статус счета-фактуры
			AvEStatus status = null;
			boolean isValid = false;
			try {
				status = service.getStatus(invnum);
				printMsg("	Статус получен");
			} catch (SOAPFaultException e) {
				throw new ToolException("Ошибка автоматизированного сервиса. " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. " + e.getMessage(), e);
			} catch (AvDocException e) {
				throw new ToolException("Ошибка получения ответа автоматизированного сервиса. "	+ e.getMessage(), e);
			} catch (ParseException e) {
				throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. "	+ e.getMessage(), e);
			}
	
			// проверяем ЭЦП сервера
			try {
				isValid = status.verify();
				logger.debug("Процедура проверки ЭЦП выполнена");
			} catch (AvDocException e) {
				throw new ToolException("Ошибка проверки ЭЦП ответа автоматизированного сервиса. "+ e.getMessage(), e);
			}
			File outStatus = null;
			File outStatusText = null;
			if (isValid) {
				printMsg("	Статус обработки ЭСЧФ:       " + status.getStatus());
				printMsg("	Дополнительная информация:   " + status.getMessage());
				printMsg("	Дата установки статуса ЭСЧФ: " + status.getSince());
				// This reads the outdir field directly instead of calling getOutDir, so it relies
				// on setOutDir having run in updateStatusDir first. The name follows
				// invoice-<number>-status-<yyyy_MM_dd>-<STATUS>.xml, the exact pattern FileLister
				// matches.
				outStatus = new File(outdir, "invoice-" + invnum + "-status-" + xmlDate2FileDate(status.getSince()) + "-" + status.getStatus() + ".xml");
				outStatusText = new File(outdir, "invoice-" + invnum + "-status-" + xmlDate2FileDate(status.getSince()) + "-" + status.getStatus() + ".text.xml");
			} else {
				printMsg("	Неверный список поступивших документов. " + status.getLastError().getMessage());
				outStatus = new File(outdir, "invoice-" + invnum	+ "-status-" + xmlDate2FileDate(status.getSince()) + "-" + status.getStatus() + ".error.xml");
				outStatusText = new File(outdir, "invoice-" + invnum	+ "-status-" + xmlDate2FileDate(status.getSince()) + "-" + status.getStatus() + ".error.text.xml");
			}
	
			// сохраняем ответ от сервера - получение статуса
			try {
				writeFile(outStatus, status.getEncoded());
				printMsg("	Файл с информацией о статусе " + outStatus.getAbsolutePath() + " сохранен");
			} catch (Exception e) {
				throw new ToolException("Ошибка кодирования документа. " + e.getMessage(), e);
			}
	
			// сохранение статуса
			try {
				writeFile(outStatusText, status.getDocument().getEncoded());
				logger.debug("Статус сохранен в файл.");
			} catch (Exception e) {
				throw new ToolException("Ошибка кодирования документа. " + e.getMessage(), e);
			}
		}
	}

  /**
   * Класс помощник просмотра файлов на наличие окончательных статусов.
   */
  class FileLister {
  	
		private String invnum;

		/**
		 * Конструктор.
		 *  
		 * @param invnum серийный номер и дата изготовления документа
		 */
		public FileLister(String invnum) {
			this.invnum = invnum;
		}
  	
		/**
		 * Возвращает массив соответствующих шаблону имен файлов, которые находятся в каталоге
		 * outdir
		 * 
		 * @return массив имен файлов или <b>null</b> - в указанной директории файлов не существует.
		 */
		public File[] listFinalStatuses() throws ToolException {
			File outdir = getOutDir();
			File[] result = outdir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// A status counts as final only when the file name ends in -CANCELLED.xml,
					// -DENIED.xml, -ERROR.xml or -NOT_FOUND.xml. Files saved after a failed
					// signature check end in .error.xml and never match, so those invoices are
					// queried again on the next run. Any other status is queried again as well.
					String prefix = "invoice-" + invnum + "-status-";
					String suffix_cancelled = "-CANCELLED.xml";
					String suffix_denied = "-DENIED.xml";
					String suffix_error = "-ERROR.xml";
					String suffix_not_found = "-NOT_FOUND.xml";
					return name.startsWith(prefix) && (name.endsWith(suffix_cancelled) || name.endsWith(suffix_denied) || name.endsWith(suffix_error) || name.endsWith(suffix_not_found));
				}
			});
			return result;
		}
  }

	
	/**
	 * Проверяет - есть ли файлы с конечным статусом обработки по данному счету-фактуре.
	 * 
	 * @param invnum серийный номер и дата изготовления документа.
	 * @return <b>true</b> - файл существует; <b>false</b> - нет
	 * @throws ToolException ошибка проверки существования файла.
	 */
	private boolean existsFinalStatus(String invnum) throws ToolException {
		FileLister lister = new FileLister(invnum);
		File[] finalstatus = lister.listFinalStatuses();
  	// A null result from listing, which happens when the directory cannot be read, is treated as
  	// no final status.
  	if (finalstatus != null && finalstatus.length != 0) {
  		return true;
  	}
  	return false;
  }

	/**
	 * Преобразует дату в формате XML в требуемой формат для имени файла
	 * 
	 * @param xmlDate дата в формате XML Schma Date Time.
	 * @return дата в формате "yyyy_MM_dd".
	 * @throws ToolException ошибка преобразования даты.
	 */
  private static String xmlDate2FileDate(String xmlDate) throws ToolException {
  	String result = "";
  	Date date = string2Date(xmlDate);
  	// This local format shadows the static sdf and keeps only the day, as in "yyyy_MM_dd", so it
  	// is safe to use in file names.
  	SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
  	sdf.setTimeZone(TimeZone.getTimeZone("Europe/Minsk"));
  	result = sdf.format(date);
  	return result;
  }
  /**
   * Проверка подписи, подпись и отправка XML-файлов с e-документами,
   * расположенных в указанном пользователем входном каталоге,
   * которые ранее не были успешно обработаны.
   *
   * @throws ToolException в случае возникновения ошибки проверки подписи или отправки.
   */
  private void verifySignAndUploadDir() throws ToolException {
    openService();
    try {
      File indir = new File(indirname);
      File[] infiles = listFiles(indir, ".sgn.xml");
      if (infiles == null || infiles.length == 0) {
        printMsg("Не найдено ни одного документа для отправки");
        return;
      } else {
        printMsg("Найдено " + infiles.length + " документов для отправки");
      }
      // укажем для сохранения ответов от сервера директорию с e-документами
      setOutDir(indir);
      for (int i = 0; i < infiles.length; i++) {
      	try {
					verifySignAndUploadFile(i, infiles[i]);
				} catch (ToolException e) {
					printErr("\t" + e.getMessage(), e);
				}
      }
    } finally {
    	closeService();
    }
	}

  /**
   * Устанавливает соединение с сервером УНП
   *
   * @throws ToolException в случае возникновения ошибки установки соединения.
   */
  private void openService() throws ToolException {
    //создай объект взаимодействия с автоматизированным сервисом УНП РБ
    try {
    	service = new EVatService(wsdllocation, new KeyInteractiveSelector());
    } catch (Exception e) {
      throw new ToolException("Ошибка создания автоматизированного сервиса. " + e.getMessage(), e);
    }
    // установить таймаут операции чтения сервиса, если он был указан
    if (readtimeout != null) {
    	// The option is in seconds and the service property in milliseconds: -readtimeout 30 gives
    	// "30000". A non-numeric value throws NumberFormatException, which run reports as a
    	// general error.
    	int timeoutms = 1000 * Integer.parseInt(readtimeout);
    	service.setServiceProperty("connection.readTimeout",""+timeoutms);
    }
    // аутентификация на сервере
    try {
      // Login happens before connect, and a failure at either step aborts the command before any
      // file is touched.
      service.login(loginstr);
      printMsg("Авторизация успешна");
    } catch (AvLoginException e) {
      throw new ToolException("Ошибка авторизации. " + e.getMessage(), e);
    } catch (AvDocException e) {
    	throw new ToolException("Ошибка авторизации. " + e.getMessage(), e);
		}
    StringBuilder sb = new StringBuilder();
    sb.append("Подключение к ");
    sb.append(wsdllocation);
    if (System.getProperties().containsKey("https.proxyHost")) {
      sb.append(" через прокси ");
      sb.append(System.getProperty("https.proxyHost"));
      if (System.getProperties().containsKey("https.proxyPort")) {
        sb.append(":");
        sb.append(System.getProperty("https.proxyPort"));
      }
    }
    printMsg(sb.toString());
    try {
      service.connect();
      printMsg("Подключение успешно\r\n");
    } catch (Exception e) {
      throw new ToolException("Ошибка подключения. " + e.getMessage(), e);
    }
  }

  /**
   * Отсоединение от сервера УНП РБ
   *
   * @throws ToolException в случае возникновения ошибки отключения.
   */
  private void closeService() throws ToolException {
    // закрой соединение и освободи ресурсы
    try {
      // The service is disconnected before logout. If disconnect throws, logout is not called.
      if (service != null) {
      	service.disconnect();
      }
    } catch (Exception e) {
      throw new ToolException("Ошибка отключения. " + e.getMessage(), e);
    }
    if (service != null) {
    	service.logout();
    }
  }

  /**
   * Устанавливает расширение файлов для фильтрации.
   *
   * @param filterext расширение файлов утилиты.
   */
	private void setFilterext(String filterext) {
		this.filterext = filterext;
	}
  
  /**
   * Проверяет имя файла на соответствие расширению.
   *
   * @param name имя файла.
   * @return <b>true</b> - если расширение файла соответствует указанному.
   */
  private boolean isExtValid(String name) {
    // The test is a plain case-sensitive suffix match, so ".XML" does not match ".xml".
    return name.endsWith(filterext);
  }

	/**
	 * Возвращает массив соответствующих шаблону имен файлов, которые находятся в каталоге
	 * dir.
	 *
	 * @param dir объект, инкапсулирующий путь к папке.
	 * @param ext расширение файлов утилиты.
	 * @return массив имен файлов.
	 * @throws ToolException ошибка получения списка файлов.
	 */
  private File[] listFiles(File dir, String ext) throws ToolException {
  	setFilterext(ext);
    if (!dir.exists() || !dir.isDirectory()) {
      throw new ToolException("Не найден каталог '" + dir.getAbsolutePath() + "'.");
    }
    // The filter reads the filterext field that setFilterext just assigned, so the two calls must
    // stay together with nothing changing filterext in between. File.listFiles returns null when
    // the directory cannot be read, and callers treat that as empty.
    File[] result = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return isExtValid(name);
      }
    });
    return result;
  }

  /**
   * Отправка e-документа, расположенного по пути, указанному в
   * параметре '-in'.
   *
   * @throws ToolException в случае возникновения ошибки отправки счета-фактуры.
   */
  private void uploadFile() throws ToolException {
  	// соединяемся с авт. сервисом
  	openService();
  	try {
			// Открываем файл для отправки, проверяя его существование и
			// корректность пути
			File infile = new File(infilename);
			// A missing input file is only reported and raises no exception, so the process still
			// exits normally.
			if (!infile.exists() || infile.isDirectory()) {
				printMsg("Не найден указанный документ для отправки");
			} else {
			  try {
			     uploadFile(infile);
			  } catch (ToolException e) {
			    printErr("\t" + e.getMessage(), e);
			  }
			}
    } finally {
    	closeService();
    }
  }

	/**
	 * Обработка очередного файла.
	 * 
	 * @throws ToolException ошибка.
	 * 
	 * @param infile - файл для отправки
	 */
	private void uploadFile(File infile) throws ToolException {
		printMsg("Обработка файла \"" + infile.getAbsolutePath() + "\"");
		// Создание объекта электронного документа
		AvEDoc edoc = service.createEDoc();
		logger.debug("Документ создан");
		try {
			edoc.load(readFile(infile));
			logger.debug("Документ загружен");
		} catch (Exception e) {
			throw new ToolException("Ошибка загрузки документа. " + e.getMessage(), e);
		}
		edocSend(edoc);
	}

	/**
   * Подпись и отправка на сервер e-документов, представленных XML-файлами,
   * расположенными в указанном пользователем входном каталоге.
   * 
   * @throws ToolException в случае возникновении ошибки подписи/отправки e-документа.
	 */
	private void signAndUploadDir() throws ToolException {
		// соединяемся с авт. сервисом
		openService();
		try {
			File dir = new File(indirname);
			// Находим все файлы с расширением xml в каталоге
			File[] infiles = listFiles(dir, ".xml");
			if (infiles == null || infiles.length == 0) {
				printMsg("Не найдено ни одного документа для отправки");
				return;
			} else {
				printMsg("Найдено " + infiles.length + " документов для отправки");
			}
			for (int i = 0; i < infiles.length; i++) {
				try {
					// Each file is handled independently, and a failure is printed before the loop
					// moves on to the next file.
					signAndUploadFile(i, infiles[i]);
				} catch (ToolException e) {
					printErr("\t" + e.getMessage(), e);
				}
			}
		} finally {
			// The service is closed in finally, so it also runs on the early return when no files
			// are found.
			closeService();
		}
	}

  /**
   * Возвращает признак того, что подпись принадлежит серверу УНП РБ.
   *
   * @param edoc проверяемый документ.
   * @param i индекс проверяемой подписи документа.
   * @return <b>true</b> - если субъект, подписавший документ, является автоматизированным сервисом УНП.
   *
   * @throws IOException если возникла ошибка чтения сведений о сертификате,
   *                     на основе которого сформирована подпись документа.
   * @throws AvDocException если возникла ошибка получения информации о подписи.
   */
  protected static boolean isServerSign(AvEDoc edoc, int i) throws IOException, AvDocException {
    String commonName = edoc.getSignProperty(i, OID_CN);
    // The match is an exact, case-sensitive comparison of the certificate's CommonName with the
    // service name.
    return SERVER_DN_CN.equals(commonName);
  }

	/**
	 * Выполняет проверку всех ЭЦП XML-файла с e-документом.
	 *
	 * @param edoc проверяемый документ.
	 * @return <b>true</b> - если проверенные подписи корректны.
	 *
	 * @throws ToolException если возникла ошибка проверки ЭЦП или
	 *                       при отсутствии ЭЦП.
	 */
  private boolean edocVerifyAll(AvEDoc edoc) throws ToolException {
    boolean isValid = false;
    int signCount = edoc.getSignCount();
    if (signCount == 0) {
      throw new ToolException("Документ не содержит ЭЦП"); // Нет ни одной подписи
    }
    // The index of the first signature whose certificate CN equals SERVER_DN_CN, or -1 if none
    // does.
    int serverIndex = findServerSign(edoc);
    // A server signature found makes only that signature count; otherwise every signature is
    // checked in index order and the loop stops at the first invalid one, so the result reflects
    // the last signature checked.
    if (serverIndex < 0) {
      logger.debug("Подпись сервера не найдена. Будет выполнена проверка всех подписей.");
    	for (int j = 0; j < signCount; j++) {
	    	try {
					String cn = edoc.getSignProperty(j, OID_CN);
					printMsg("	Проверка подписи " + cn);
				} catch (Exception e) {
	        throw new ToolException("Ошибка разбора атрибута \"Common Name\" сертификата подписанного документа. " + e.getMessage(), e);
				}
        try {
        	isValid = edoc.verifySign(j);
        	logger.debug("Процедура проверки ЭЦП выполнена");
        } catch (AvDocException e) {
          throw new ToolException("Ошибка проверки ЭЦП документа. " + e.getMessage(), e);
        }
        if (isValid == false) {
        	break; // Подпись не верна, выходим из цикла по подписям
        }
      }
      if (isValid) {
        String signdate = null;
				try {
					// In the all-signatures branch, the signing date shown is always taken from
					// signature 0.
					signdate = edoc.getSignProperty(0, AvEDoc.PROP_SIGN_DATE);
				} catch (Exception e) {
          throw new ToolException("Ошибка разбора даты подписания документа. " + e.getMessage(), e);
				}
				printMsg("	ЭЦП проверена. Дата подписания: " + signdate);
      } else {
      	printMsg("	ЭЦП неверна. " + (edoc.getLastError() != null ? edoc.getLastError().getMessage() : "-"));
      }
    } else {
    	// Найдена подпись сервера
    	logger.debug("Найдена подпись сервера");
    	// Проверка только подписи сервера
      try {
      	printMsg("	Проверка подписи сервера");
        isValid = edoc.verifySign(serverIndex);
        logger.debug("Процедура проверки ЭЦП выполнена");
      } catch (AvDocException e) {
        throw new ToolException("Ошибка проверки ЭЦП документа. " + e.getMessage(), e);
      }
      if (isValid) {
        String signdate = null;
				try {
					signdate = edoc.getSignProperty(serverIndex, AvEDoc.PROP_SIGN_DATE);
				} catch (Exception e) {
          throw new ToolException("Ошибка разбора даты подписания документа. " + e.getMessage(), e);
				}
				printMsg("	ЭЦП проверена. Дата подписания: " + signdate);
      } else {
      	printMsg("	ЭЦП неверна. " + (edoc.getLastError() != null ? edoc.getLastError().getMessage() : "-"));
      }
    }
    return isValid;
  }
  
	/**
	 * Поиск подписи сервера.
	 * 
	 * @param edoc объект документа в формате ЭСЧФ
	 * @return индекс первой подписи сервера в массиве подписей или <b>-1</b> если подпись сервера не найдена.
	 * @throws ToolException ошибка получения индекса подписи сервера.
	 */
	private int findServerSign(AvEDoc edoc) throws ToolException {
  	// The scan stops at the first matching signature, so later server signatures are ignored.
  	int result = -1;
  	int signCount = edoc.getSignCount();
  	for (int i = 0; i < signCount; i++) {
  		try {
				if (isServerSign(edoc, i)) {
					result = i;
					break;
				}
			} catch (IOException e) {
	        throw new ToolException("При получении атрибутов подписи возникла ошибка.", e);
			} catch (AvDocException e) {
	        throw new ToolException("При получении атрибутов подписи возникла ошибка.", e);
			}
  	}
  	return result;
  }
  
	/**
	 * Отсылает ЭСЧФ на сервер.
	 * 
	 * @param edoc
	 *            объект документа в формате ЭСЧФ
	 * @throws ToolException
	 *             ошибка отсылки документа.
	 */
  private void edocSend(AvEDoc edoc) throws ToolException {
    // Посылка документа
    String invnum = edoc.getDocument().getXmlNodeValue("issuance/general/number");
    AvETicket ticket = null;
    boolean accepted = false;
    try {
      ticket = service.sendEDoc(edoc);
      printMsg("	Документ отправлен");
    } catch (SOAPFaultException e) {
      throw new ToolException("Ошибка автоматизированного сервиса. " + e.getMessage(), e);
    } catch (ParseException e) {
      throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. " + e.getMessage(), e);
    } catch (Exception e) {
      throw new ToolException("Ошибка разбора ответа автоматизированного сервиса. " + e.getMessage(), e);
    }
    try {
      accepted = ticket.accepted();
      logger.debug("Процедура проверки ответа автоматизированного сервера выполнена");
    } catch (AvDocException e) {
      throw new ToolException("Ошибка проверки ответа автоматизированного сервиса. " + e.getMessage(), e);
    }
    
		// путь для сохранения ответа сервера
		File outdir = getOutDir();
		File outTicket = null;
		File outTicketText = null;
		if (accepted) {
			printMsg("	Документ принят");
      // Accepted and rejected tickets get different names. Only an accepted .ticket.xml marks a
      // document as finished for verifySignAndUploadFile.
      outTicket = new File(outdir, "invoice-" + invnum + ".ticket.xml");
      outTicketText = new File(outdir, "invoice-" + invnum + ".ticket.text.xml");
      printMsg("	Ответ автоматизированного сервиса: " + ticket.getMessage());
    } else {
      outTicket = new File(outdir, "invoice-" + invnum + ".ticket.error.xml");
      outTicketText = new File(outdir, "invoice-" + invnum + ".ticket.error.text.xml");
      printMsg("	Ответ автоматизированного сервиса: " + (ticket.getLastError() != null ? ticket.getLastError().getMessage() : "-"));
    }
    try {
      writeFile(outTicket, ticket.getEncoded());
      logger.debug("Квитанция сохранена в файл " + outTicket.getAbsolutePath());
    } catch (Exception e) {
      throw new ToolException("Ошибка кодирования квитанции. " + e.getMessage(), e);
    }
    try {
      writeFile(outTicketText, ticket.getDocument().getEncoded());
      logger.debug("Текст квитанции сохранен в файл " + outTicketText.getAbsolutePath());
    } catch (Exception e) {
      throw new ToolException("Ошибка кодирования текста квитанции. " + e.getMessage(), e);
    }
  }
  
  /**
   * Переименовать файл для последующей обработки такого файла еще раз.
   * @param file переименовываемый файл.
   *
   */
  private void backupFile(File file) {
  	File filebak = new File(file.getParentFile(), file.getName() + ".bak");
  	file.renameTo(filebak);
  }

  /**
   * Проверка и подпись и отправка e-документа, представленных в
   * указанном пользователем XML-файле, если e-документ не был
   * ранее отослан в УНП с получением квитанции об успешной
   * обработке.
   *
   * @param i порядковый номер файла в каталоге.
   * @param infile XML-файл с e-документом.
   *
   * @throws ToolException в случае возникновении ошибки подписи/отправки e-документа.
   */
  private void verifySignAndUploadFile(int i, File infile) throws ToolException {
  	printMsg((i + 1) + ". Обработка файла \"" + infile.getAbsolutePath() + "\"");
    AvEDoc edoc = service.createEDoc();
    try {
      edoc.load(readFile(infile));
      logger.debug("Документ прочитан");
    } catch (Exception e) {
    	throw new ToolException("Ошибка загрузки документа. " + e.getMessage(), e);
  	}
    // The invoice number read here builds every output file name for this document, so a number
    // that repeats across inputs overwrites earlier results.
    String invnum = edoc.getDocument().getXmlNodeValue("issuance/general/number");
    logger.debug("Номер документа " + invnum);

    File outdir = getOutDir();
    File sgn2file = new File(outdir, "invoice-" + invnum + ".sgn2.xml");
    // .sgn2.xml is written before sending, so finding it without a .ticket.xml means the send or
    // the ticket save did not finish. Only the pair of both files means the document is done.
    if (sgn2file.exists()) {
      // документ уже обработан, М.б. произошла ошибка сохранения квитанции
      File ticket = new File(outdir, "invoice-" + invnum + ".ticket.xml");
      if (ticket.exists()) {
      	printMsg("	Документ №" + invnum + " уже обработан.");
      	return;
      } else {
      	// получение квитанции или возникла другая ошибка
      	printMsg("	Повторная обработка документа №" + invnum);
      	// The earlier result is renamed to .bak so the retry's files do not mix with the old ones.
      	// The boolean returned by renameTo is not checked, and a missing file is simply not
      	// renamed.
      	backupFile(sgn2file);
      	File ticketErr = new File(outdir, "invoice-" + invnum + ".ticket.error.xml");
      	backupFile(ticketErr);
      	File ticketErrText = new File(outdir, "invoice-" + invnum	+ ".ticket.error.text.xml");
      	backupFile(ticketErrText);
      }
    } else {
    	printMsg("	Обработка документа №" + invnum);
    }
      
    // Проверка ЭЦП
  	boolean isValid = edocVerifyAll(edoc);
		if (isValid == false) {
			return;
		}
		// ЭЦП проверена, подпись не бессмысленна
		
		// Подпись ЭЦП
		try {
			edoc.sign();
			printMsg("	Документ подписан");
		} catch (Exception e) {
			throw new ToolException("Ошибка подписи документа. " + e.getMessage(), e);
		}
    // сохраним подписанный документ
    try {
      writeFile(sgn2file, edoc.getEncoded());
    } catch (Exception e) {
      throw new ToolException("Ошибка кодирования документа. " + e.getMessage(), e);
    }
    // теперь отправляем на сервер, если возможно
    edocSend(edoc);
  }

  /**
   * Вывод сообщения об ошибке.
   * 
   * @param msg сообщение
   */
  private static void printErr(String msg, Exception e) {
    // The message goes to standard output like printMsg. The stack trace is kept only in the log.
    logger.error(msg, e);
    System.out.println(msg);
  }

  /**
   * Вывод сообщения.
   * 
   * @param msg сообщение
   */
  private static void printMsg(String msg) {
    logger.debug(msg);
    System.out.println(msg);
  }
  
	/**
	 * Подпись и отправка на сервер e-документа, представленного XML-файлом,
	 * расположенным по пути, указанному в элементе в списке (каталоге).
	 * 
	 * @param infile XML-файл с е-документом.
	 * @throws ToolException в случае возникновении ошибки подписи/отправки е-документа.
	 */
	private void signAndUploadFile(int i, File infile) throws ToolException {
		printMsg((i + 1) + ". Обработка файла \"" + infile.getAbsolutePath() + "\"");
		// Создание объекта электронного документа
		AvEDoc edoc = service.createEDoc();
		logger.debug("Документ создан");
		try {
			// The unsigned XML is loaded into the inner document. Signed files elsewhere are
			// loaded with edoc.load, which takes the whole signed container.
			edoc.getDocument().load(readFile(infile));
			logger.debug("Документ загружен");
		} catch (Exception e) {
			throw new ToolException("Ошибка загрузки документа. " + e.getMessage(), e);
		}
		// Проверка документа по XSD
		String invnum = edoc.getDocument().getXmlNodeValue("issuance/general/number");
		String doctype = edoc.getDocument().getXmlNodeValue("issuance/general/documentType");
		printMsg("	Документ №" + invnum + ", тип документа " + doctype);
		// Чтение XSD из файла
		byte[] xsdSchema = loadXsdSchema(xsddirname, doctype);
		logger.debug("XSD-схема загружена");
		boolean isXSDValid = false;
		try {
			isXSDValid = edoc.getDocument().validateXML(xsdSchema);
		} catch (Exception e) {
			throw new ToolException("Ошибка проверки документа на соответствие XSD-схеме. " + e.getMessage(), e);
		}
		// XSD validation happens before signing, so a document that fails it is never signed,
		// saved or sent.
		if (!isXSDValid) {
			// Если документ не проходит по XSD - не проверяем его дальше, ожидаем исправления и перепосылки
			throw new ToolException("Документ не соответствует требуемой XSD-схеме");
		}
		// Подпись ЭЦП
		try {
			edoc.sign();
			printMsg("	Документ подписан");
		} catch (Exception e) {
			throw new ToolException("Ошибка подписи документа. " + e.getMessage(), e);
		}
		// сохраним подписанный XML
		File outdir = getOutDir();
		File outsgn = new File(outdir, "invoice-" + invnum + ".sgn.xml");
		try {
			writeFile(outsgn, edoc.getEncoded());
			logger.debug("Документ сохранен в файл " + outsgn.getAbsolutePath());
		} catch (Exception e) {
			throw new ToolException("Ошибка формирования e-документа. " + e.getMessage(), e);
		}
		// теперь отправляем на сервер, если возможно
		edocSend(edoc);
	}

	/**
	 * Чтение XSD-схемы из указанного при помощи опции -xsddir каталога.
	 * 
	 * @param xsdFolderName
	 *            каталог с XSD-схемами.
	 * @param doctype
	 *            тип счета-фактуры НДС.
	 * @return
	 *            содержимое XSD-файла с описанием xsd-схемы.
	 *  
	 * @throws ToolException
	 *            ошибка чтения XSD-файла.
	 */
  private byte[] loadXsdSchema(String xsdFolderName, String doctype) throws ToolException {
    File xsdFile = null;
    doctype = (doctype == null ? "" : doctype);
    // ADD_NO_REFERENCE is validated against the ORIGINAL schema. The comparison ignores case. A
    // null type is turned into "" and rejected as unknown.
    if (doctype.equalsIgnoreCase("ORIGINAL") || doctype.equalsIgnoreCase("ADD_NO_REFERENCE")) {
      xsdFile = new File(xsdFolderName, XSD_FOR_ORIGINAL_TYPE);
    } else if (doctype.equalsIgnoreCase("FIXED")) {
      xsdFile = new File(xsdFolderName, XSD_FOR_FIXED_TYPE);
    } else if (doctype.equalsIgnoreCase("ADDITIONAL")) {
      xsdFile = new File(xsdFolderName, XSD_FOR_ADDITIONAL_TYPE);
    } else {
      throw new ToolException("Неизвестный тип счета-фактуры НДС '" + doctype + "'.");
    }
    if (!xsdFile.exists() && !xsdFile.isFile()) {
      throw new ToolException("Невозможно загрузить XSD файл '" + xsdFile.getAbsolutePath() + "'");
    }
    byte[] result = readFile(xsdFile);
    return result;
  }

  /**
   * Возвращает объект, инкапсулирующий ссылку на выходной каталог.
   * 
   * @return выходной каталог.
   * @throws ToolException ошибка получения выходного каталога.
   */
  private File getOutDir() throws ToolException {
  	// The directory is resolved once and cached. mkdir creates only the last path element, so the
  	// parent must already exist.
  	if (outdir == null) {
    	outdir = new File(outdirname);
	    if (!outdir.exists() || !outdir.isDirectory()) {
	      if (!outdir.mkdir()) {
	      	throw new ToolException("Не удалось создать каталог '" + outdir.getAbsolutePath() + ".");
	      }
	    }
    }
  	return outdir;
  }
  
  /**
   * Устанавливает выходной каталог.
   * 
   * @param outdir выходной каталог.
   */
  public void setOutDir(File outdir) {
  	this.outdir = outdir;
  }

  /**
   * Сохранение массива байтов в файл.
   *
   * @param file файл.
   * @param data массив байтов с данными для записи в файл.
   *
   * @throws ToolException если возникла ошибка записи в файл.
   */
  private void writeFile(File file, byte[] data) throws ToolException {
  	// An existing file is overwritten. The stream is closed whether or not the write succeeds.
  	try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file))) {
  		os.write(data);
  	} catch (IOException e) {
    	throw new ToolException("Ошибка сохранения в файл. " + e.getMessage(), e);
  	}
  }
  
  /**
   * Точка запуска.
   * 
   * @param args массив параметров командной строки.
   */
  private void run(String[] args) {
  	try {
			parseArgs(args);
	    // Any ToolException or other exception ends the process with exit status 1 after being
	    // printed.
	    doCommands();
  	}
  	catch (ToolException e) {
  		printErr(e.getMessage(), e);
  		System.exit(1);
  	}
  	catch (Exception e) {
  		printErr("При выполнении утилиты произошла ошибка. " + e.getMessage(), e);
  		System.exit(1);
  	}
  }
  
  /**
   * Точка запуска.
   *
   * @param args массив параметров командной строки.
   */  	
  public static void main(String[] args) {
    // The version comes from the jar manifest and is null when the class is run outside a jar.
    if (InvoicesTool.class.getPackage().getImplementationVersion() != null) {
      printMsg("Программа AvEDocTool. Версия " + InvoicesTool.class.getPackage().getImplementationVersion());
    } else {
      printMsg("Программа AvEDocTool.");
    }
  	// Для работы за прокси
  	Authenticator.setDefault(
  		new Authenticator() {
  			@Override
      	public PasswordAuthentication getPasswordAuthentication() {
  	  		return new PasswordAuthentication(System.getProperty("https.proxyUser"), System.getProperty("https.proxyPass").toCharArray());
			}
  		}
  	);
  	
  	// выключить вывод сообщений от PeltelinProvider
    PeltelinProvider prov = null;
		try {
      // Loading an empty configuration resets java.util.logging and leaves no handlers, which
      // silences provider output on the console. log4j output is not affected.
      LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(new byte[] {}));
      prov = ProviderFactory.addAvUniversalProvider();
      Security.addProvider(new AvTLSProvider());
      Security.addProvider(new AvCertStoreProvider());
      // This lookup throws NoSuchAlgorithmException if the TLS provider did not register, so a
      // broken setup fails before any command runs.
      KeyGenerator.getInstance("AvTLSMasterSecret");
      // The tool instance is created only after the providers are registered, because service
      // creation and signing need them.
      InvoicesTool it = new InvoicesTool();
      it.run(args);
		} catch (Exception e) {
  		printErr("При инициализации объектов утилиты произошла ошибка. " + e.getMessage(), e);
    } finally {
    	if (prov != null) {
    		prov.close();
    	}
    }
  }
  
  /**
   * Преобразует XML-документ в 
   * массив байтов.
   *
   * @param doc ссылка на объект, хранящий XML-документ.
   * @return массив байтов.
   *
   * @throws TransformerException
   */
  public static byte[] xml2ByteArray(Document doc) throws TransformerException {
  	byte[] result = null;
  	  
	  ByteArrayOutputStream baos = null;
	  try {
		   baos = new ByteArrayOutputStream();
		   Source source = new DOMSource(doc);
		   StreamResult stream = new StreamResult(baos);
		
		   TransformerFactory factory = TransformerFactory.newInstance();
		   Transformer transformer = factory.newTransformer();
		   // The XML declaration is omitted from the produced bytes. Closing a
		   // ByteArrayOutputStream has no effect, and the bytes are taken before it.
		   transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		   transformer.transform(source, stream);
	
		   result = baos.toByteArray();
	  } finally {
	    if (baos != null) {
	      try {
	        baos.close();
	      } catch(IOException e) {
	      	// игнорируем
	      }
	    }
		}
	  return result;
  }
  
  /**
   * Читает содержимое файла.
   * 
   * @param file файл.
   * @return массив байт - содержимое файла.
   * 
   * @throws ToolException ошибка чтения содержимого файла.
   */
	private static byte[] readFile(File file) throws ToolException {
		// загрузим файл чтения
		byte fileData[] = new byte[(int) file.length()];
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(fileData);
		} catch (IOException e) {
			throw new ToolException("Ошибка чтения из файла. " + e.getMessage(), e);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					// nothing
				}
			}
		}
		return fileData;
	}
}
