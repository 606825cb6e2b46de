/*
 * Checked exception that carries an HTTP response code and its message and tells whether the code
 * is a client error.
 */
package evnedor.commons.exception;

public class HttpException extends Exception {

  private static final long serialVersionUID = 3616821142784626104L;

  private final int    responseCode;
  private final String responseMessage;
  
  public HttpException(int responseCode, String responseMessage) {
    // The message joins code and text, so (404, "Not Found") gives "404 => Not Found".
    super(responseCode + " => " + responseMessage);
    this.responseCode    = responseCode;
    this.responseMessage = responseMessage;
  }

  public HttpException(String msg, int responseCode, String responseMessage) {
    super(msg);
    this.responseCode    = responseCode;
    this.responseMessage = responseMessage;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseMessage() {
    return responseMessage;
  }

  /**
   * Only codes 400 to 499 count: 404 is true, while 399 and 500 are false.
   */
  public boolean isClientError() {
    return responseCode >= 400 && responseCode < 500;
  }
}
