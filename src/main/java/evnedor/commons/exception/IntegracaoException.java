/*
 * A checked exception that carries only a message text.
 */
package evnedor.commons.exception;

public class IntegracaoException extends Exception {

  private static final long serialVersionUID = 1L;

  public IntegracaoException(String message) {
    super(message);
  }
}
