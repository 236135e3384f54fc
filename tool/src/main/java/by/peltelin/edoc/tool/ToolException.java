package by.peltelin.edoc.tool;

/**
 * Исключение при выполнении команды утилиты.
 *
 */
public class ToolException extends Exception {

  private static final long serialVersionUID = 4715123652810429731L;

  public ToolException(String message) {
    super(message);
  }

  public ToolException(String message, Throwable cause) {
    super(message, cause);
  }
}
