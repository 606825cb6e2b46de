/*
 * An HttpException fixed to status 500 that carries the reply message given.
 */
package evnedor.commons.exception;

public class HttpInternalServerError extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpInternalServerError(String responseMessage) {
    super(500, responseMessage);
  }
}
