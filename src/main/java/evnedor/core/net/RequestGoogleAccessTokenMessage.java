/*
 * Request carrying one long storage value through the message tag map. encodeData writes the
 * single TAG_STORAGE entry and decodeData reads it back.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

@Deprecated
public class RequestGoogleAccessTokenMessage extends Message {
  
  private long storage;
  
  public RequestGoogleAccessTokenMessage() {
    super();
  }
  
  public RequestGoogleAccessTokenMessage(long storage) {
    super();
    this.storage = storage;
  }

  @Override
  public MessageType getType() {
    return MessageType.REQUEST_GOOGLE_ACCESS_TOKEN;
  }

  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    map.put(MessageTag.TAG_STORAGE, this.storage);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    // The fallback passed to NumberUtils.toLong here is 1, not 0 as in the storages request.
    this.storage = NumberUtils.toLong(map.get(MessageTag.TAG_STORAGE), 1L);
  }
  
  public long getStorage() {
    return this.storage;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RequestGoogleAccessTokenMessage [");
    sb.append(" Storage=");
    sb.append(this.storage);
    sb.append(" ]");
    return sb.toString();
  }

}
