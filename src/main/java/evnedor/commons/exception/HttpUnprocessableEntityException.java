/*
 * An HttpException fixed to status 422 that carries the reply message given.
 */
package evnedor.commons.exception;

public class HttpUnprocessableEntityException extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpUnprocessableEntityException(String responseMessage) {
    super(422, responseMessage);
  }
}
