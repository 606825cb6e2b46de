/*
 * Request carrying an escola value and the phone app's version code through the message tag map.
 * encodeData and decodeData touch only these two tags.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

@Deprecated
public class RequestAvailableStoragesMessage extends Message {  
  
  private long escola;
  private long phoneAppVersionCode;
    
  /**
   * Leaves both fields at 0 until decodeData fills them.
   */
  public RequestAvailableStoragesMessage() {
    super();
  }

  public RequestAvailableStoragesMessage(long escola, long phoneAppVersionCode) {
    super();
    this.escola = escola;
    this.phoneAppVersionCode = phoneAppVersionCode;
  }

  @Override
  public MessageType getType() {
    return MessageType.REQUEST_AVAILABLE_STORAGES;
  }

  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    map.put(MessageTag.TAG_ESCOLA,  this.escola);
    map.put(MessageTag.TAG_PHONE_APP_VERSION_CODE,  this.phoneAppVersionCode);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    // Both values pass through NumberUtils.toLong with 0L as the fallback argument, rather than
    // through a plain cast.
    this.escola = NumberUtils.toLong(map.get(MessageTag.TAG_ESCOLA), 0L);
    this.phoneAppVersionCode = NumberUtils.toLong(map.get(MessageTag.TAG_PHONE_APP_VERSION_CODE), 0L);
  }
  
  public long getEscola() {
    return escola;
  }

  public long getPhoneAppVersionCode() {
    return phoneAppVersionCode;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RequestAvailableStoragesMessage [");
    sb.append(" Escola=");
    sb.append(this.escola);
    sb.append(" PhoneAppVersionCode=");
    sb.append(this.phoneAppVersionCode);
    sb.append(" ]");
    return sb.toString();
  }

}
