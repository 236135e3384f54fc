package by.peltelin.edoc.tool;

import by.peltelin.edoc.client.KeySelector;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Выбор ключа подписи и ввод пароля в консоли.
 *
 */
public class KeyInteractiveSelector implements KeySelector {

  /**
   * Стандартный ввод, если консоли нет.
   */
  private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  /**
   * Выводит ключи токена с субъектами их сертификатов и читает номер выбранного ключа.
   *
   * @param keys идентификаторы ключей и субъекты их сертификатов.
   * @return идентификатор выбранного ключа (введённая строка, если это не номер из списка).
   */
  @Override
  public String selectKey(Map<String, String> keys) {
    List<String> ids = new ArrayList<String>(keys.keySet());
    System.out.println("Ключи на токене:");
    for (int i = 0; i < ids.size(); i++) {
      System.out.println((i + 1) + ". " + ids.get(i) + " - " + keys.get(ids.get(i)));
    }
    String choice = readLine("Выберите номер ключа: ");
    if (choice != null && choice.trim().matches("\\d{1,9}")) {
      int index = Integer.parseInt(choice.trim()) - 1;
      if (index < ids.size()) {
        return ids.get(index);
      }
    }
    return choice;
  }

  /**
   * Читает пароль ключа: из консоли без отображения, иначе строкой стандартного ввода.
   *
   * @param keyId идентификатор ключа.
   * @return пароль.
   */
  @Override
  public String getPassword(String keyId) {
    Console console = System.console();
    if (console != null) {
      char[] password = console.readPassword("Пароль ключа %s: ", keyId);
      return password == null ? null : new String(password);
    }
    return readLine("Пароль ключа " + keyId + ": ");
  }

  private String readLine(String prompt) {
    System.out.print(prompt);
    System.out.flush();
    try {
      return in.readLine();
    } catch (IOException e) {
      return null;
    }
  }
}
