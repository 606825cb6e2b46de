/*
 * Response listing available countries as nine arrays, one per property: ISO code, DDI, flag
 * bytes, minimum and maximum formatted length, maximum length, two masks and names. The full
 * constructor, encodeData and decodeData move each array unchanged between its field and its own
 * tag. In both encodeData and decodeData, the base ResponseMessage fields are handled by super
 * first. Nothing in the class ties the arrays together or checks their lengths.
 */
package evnedor.core.net;

import java.util.Arrays;
import java.util.Map;

public class RequestAvailableCountriesResponseMessage extends ResponseMessage {

  /**
   * The fields are kept exactly as passed in or decoded; none is copied or validated.
   */
  private String[] isoCode;
  private String[] ddi;
  private byte[][] flag;
  /**
   * Length limits are held as bytes, so each value is limited to the range -128 to 127.
   */
  private byte[] minFormattedLength;
  private byte[] maxFormattedLength;
  private byte[] maxLength;
  private String[] mask1;
  private String[] mask2;
  private String[] names;
  
  public RequestAvailableCountriesResponseMessage() {
    super();
  }
  
  /**
   * In a result-only response every array stays null, and encodeData writes null under each
   * country tag.
   */
  public RequestAvailableCountriesResponseMessage(OperationResult result, String message) {
    super(result, message);
  }

  public RequestAvailableCountriesResponseMessage(OperationResult result, String message, String[] isoCode, String[] ddi,
    byte[][] flag, byte[] minFormattedLength, byte[] maxFormattedLength, byte[] maxLength, String[] mask1,
    String[] mask2, String[] names) {
    super(result, message);
    this.isoCode = isoCode;
    this.ddi = ddi;
    this.flag = flag;
    this.minFormattedLength = minFormattedLength;
    this.maxFormattedLength = maxFormattedLength;
    this.maxLength = maxLength;
    this.mask1 = mask1;
    this.mask2 = mask2;
    this.names = names;
  }
  
  @Override
  public MessageType getType() {
    return MessageType.REQUEST_AVAILABLE_COUNTRIES_RESPONSE;
  }
  
  /**
   * Getters return the stored arrays themselves, so callers share them with this message.
   */
  public String[] getIsoCode() {
    return this.isoCode;
  }

  public String[] getDdi() {
    return this.ddi;
  }

  public byte[][] getFlag() {
    return this.flag;
  }

  public byte[] getMinFormattedLength() {
    return this.minFormattedLength;
  }

  public byte[] getMaxFormattedLength() {
    return this.maxFormattedLength;
  }
  
  public byte[] getMaxLength() {
    return this.maxLength;
  }

  public String[] getMask1() {
    return this.mask1;
  }

  public String[] getMask2() {
    return this.mask2;
  }
  
  public String[] getNames() {
    return this.names;
  }

  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    // super.encodeData runs first so the result and message tags sit in the same map as the
    // country arrays.
    super.encodeData(map);
    map.put(MessageTag.TAG_COUNTRY_ISO_CODE, this.isoCode);
    map.put(MessageTag.TAG_COUNTRY_DDI, this.ddi);
    map.put(MessageTag.TAG_COUNTRY_FLAG, this.flag);
    map.put(MessageTag.TAG_COUNTRY_MIN_FORMATTED_LENGTH, this.minFormattedLength);
    map.put(MessageTag.TAG_COUNTRY_MAX_FORMATTED_LENGTH, this.maxFormattedLength);
    map.put(MessageTag.TAG_COUNTRY_MAX_LENGTH, this.maxLength);
    map.put(MessageTag.TAG_COUNTRY_MASK_1, this.mask1);
    map.put(MessageTag.TAG_COUNTRY_MASK_2, this.mask2);
    map.put(MessageTag.TAG_COUNTRY_NAMES, this.names);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    super.decodeData(map);
    // Each cast must match the type written by encodeData. An absent tag leaves the field null,
    // while a different stored type raises ClassCastException.
    this.isoCode = (String[])map.get(MessageTag.TAG_COUNTRY_ISO_CODE);
    this.ddi = (String[])map.get(MessageTag.TAG_COUNTRY_DDI);
    this.flag = (byte[][])map.get(MessageTag.TAG_COUNTRY_FLAG);
    this.minFormattedLength = (byte[])map.get(MessageTag.TAG_COUNTRY_MIN_FORMATTED_LENGTH);
    this.maxFormattedLength = (byte[])map.get(MessageTag.TAG_COUNTRY_MAX_FORMATTED_LENGTH);
    this.maxLength = (byte[])map.get(MessageTag.TAG_COUNTRY_MAX_LENGTH);
    this.mask1 = (String[])map.get(MessageTag.TAG_COUNTRY_MASK_1);
    this.mask2 = (String[])map.get(MessageTag.TAG_COUNTRY_MASK_2);
    this.names = (String[])map.get(MessageTag.TAG_COUNTRY_NAMES);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RequestAvailableCountriesResponseMessage [");
    sb.append(" Result=");
    sb.append(getResult());
    sb.append(" Message=");
    sb.append(getMessage());
    // These array fields are printed through Arrays.toString, which renders a null array as the
    // text null. Names are listed before the length fields here, not in field order.
    sb.append(" IsoCode=");
    sb.append(Arrays.toString(this.isoCode));
    sb.append(" DDI=");
    sb.append(Arrays.toString(this.ddi));
    sb.append(" Names=");
    sb.append(Arrays.toString(this.names));
    sb.append(" MinFormattedLength=");
    sb.append(Arrays.toString(this.minFormattedLength));
    sb.append(" MaxFormattedLength=");
    sb.append(Arrays.toString(this.maxFormattedLength));
    sb.append(" MaxLength=");
    sb.append(Arrays.toString(this.maxLength));
    sb.append(" Mask1=");
    sb.append(Arrays.toString(this.mask1));
    sb.append(" Mask2=");
    sb.append(Arrays.toString(this.mask2));
    sb.append(" Flag=");
    sb.append(this.flag);
    sb.append(" ]");
    return sb.toString();
  }

}
