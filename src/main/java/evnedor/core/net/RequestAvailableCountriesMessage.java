/*
 * Request for the available countries that carries appEscola, a locale string and a Skin, written
 * to and read from the message tag map. isLoginRequired returns false for it.
 */
package evnedor.core.net;

import evnedor.commons.core.enums.Skin;
import evnedor.commons.utils.NumberUtils;

import java.util.Map;

@Deprecated
public class RequestAvailableCountriesMessage extends Message {
  
  private long appEscola;
  private String locale;
  private Skin skin;
  
  public RequestAvailableCountriesMessage() {
    super();
  }
  
  public RequestAvailableCountriesMessage(long appEscola, String locale, Skin skin) {
    super();
    this.appEscola = appEscola;
    this.locale = locale;
    this.skin = skin;
  }

  @Override
  public MessageType getType() {
    return MessageType.REQUEST_AVAILABLE_COUNTRIES;
  }
  
  public long getAppEscola() {
    return this.appEscola;
  }
  
  public String getLocale() {
    return this.locale;
  }
  
  public Skin getSkin() {
    return this.skin;
  }

  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    // This class extends Message directly and does not call super.encodeData, so only these three
    // tags are written.
    map.put(MessageTag.TAG_APP_ESCOLA, this.appEscola);
    map.put(MessageTag.TAG_LOCALE, this.locale);
    map.put(MessageTag.TAG_SKIN, this.skin);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    this.appEscola = NumberUtils.toLong(map.get(MessageTag.TAG_APP_ESCOLA));
    this.locale = (String)map.get(MessageTag.TAG_LOCALE);
    // The Skin is put in as the enum value but read back as an Integer passed to Skin.get, so the
    // tag must hold an Integer when decoded.
    this.skin = Skin.get((Integer)map.get(MessageTag.TAG_SKIN));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RequestAvailableCountriesMessage [");
    sb.append(" AppEscola=");
    sb.append(this.appEscola);
    sb.append(" Locale=");
    sb.append(this.locale);
    sb.append(" Skin=");
    sb.append(this.skin);
    sb.append("]");
    return sb.toString();
  }
  
  @Override
  public boolean isLoginRequired() {
    return false;
  }

}
