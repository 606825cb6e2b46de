/*
 * Response carrying an access token, its lifetime in seconds and a storage value, on top of the
 * base result and message. encodeData and decodeData call super first and then handle these three
 * tags.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

@Deprecated
public class RequestGoogleAccessTokenResponseMessage extends ResponseMessage {
  
  private long storage;
  private String accessToken;
  private long expiresInSeconds;
    
  public RequestGoogleAccessTokenResponseMessage() {
    super();
  }

  /**
   * There is no result-only constructor, so a failure response still has to be given a storage,
   * token and expiry.
   */
  public RequestGoogleAccessTokenResponseMessage(OperationResult result, String message, long storage, String accessToken,
    long expiresInSeconds) {
    super(result, message);
    this.storage = storage;
    this.accessToken = accessToken;
    this.expiresInSeconds = expiresInSeconds;
  }

  @Override
  public MessageType getType() {
    return MessageType.REQUEST_GOOGLE_ACCESS_TOKEN_RESPONSE;
  }

  public long getStorage() {
    return this.storage;
  }
  
  public String getAccessToken() {
    return this.accessToken;
  }
  
  public long getExpiresInSeconds() {
    return expiresInSeconds;
  }
  
  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    super.encodeData(map);
    map.put(MessageTag.TAG_GOOGLE_ACCESS_TOKEN, this.accessToken);
    map.put(MessageTag.TAG_GOOGLE_ACCESS_TOKEN_EXPIRES, this.expiresInSeconds);
    map.put(MessageTag.TAG_STORAGE,  this.storage);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    super.decodeData(map);
    this.accessToken = (String)map.get(MessageTag.TAG_GOOGLE_ACCESS_TOKEN);
    // Casting to the primitive long unboxes a Long. An absent tag throws NullPointerException and
    // an Integer value throws ClassCastException. The storage read below instead goes through
    // NumberUtils with 1 as fallback.
    this.expiresInSeconds = (long)map.get(MessageTag.TAG_GOOGLE_ACCESS_TOKEN_EXPIRES);
    this.storage = NumberUtils.toLong(map.get(MessageTag.TAG_STORAGE), 1L);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("UpdateGoogleAccessToken [");
    sb.append(" Result=");
    sb.append(getResult());
    sb.append(" Message=");
    sb.append(getMessage());
    sb.append(" Storage=");
    sb.append(this.storage);
    sb.append(" AccessToken=");
    // the token itself is kept out of logs
    sb.append(this.accessToken == null ? null : "***");
    sb.append(" ExpiresInSeconds=");
    sb.append(this.expiresInSeconds);
    sb.append(" ]");
    return sb.toString();
  }

}
