/*
 * Carries a response with a result, a message text and four arrays (ids, nomes, carteirinhas,
 * fotos) to and from the tag map that the base ResponseMessage works with. encodeData writes the
 * base fields and then each array under its own tag. decodeData reads them back with casts to the
 * same array types, so both sides must agree on those types.
 */
package evnedor.core.net;

import java.util.Arrays;
import java.util.Map;

public class RequestAlunosResponseMessage extends ResponseMessage {

  private long[] ids;
  private String[] nomes;
  private String[] carteirinhas;
  private long[] fotos;
  
  public RequestAlunosResponseMessage() {
    super();
  }
  
  /**
   * Leaves all four arrays null, so encodeData then stores null under each array tag.
   */
  public RequestAlunosResponseMessage(OperationResult result, String message) {
    super(result, message);
  }

  public RequestAlunosResponseMessage(OperationResult result, String message, 
    long[] ids, String[] nomes, String[] carteirinhas, long[] fotos) {
    super(result, message);
    this.ids = ids;
    this.nomes = nomes;
    this.carteirinhas = carteirinhas;
    this.fotos = fotos;
  }  

  @Override
  public MessageType getType() {
    return MessageType.REQUEST_ALUNOS_RESPONSE;
  }

  /**
   * Getters hand back the stored array itself, so a change made by the caller shows up in later
   * encodeData and toString output.
   */
  public long[] getIds() {
    return this.ids;
  }

  public String[] getNomes() {
    return nomes;
  }

  public String[] getCarteirinhas() {
    return carteirinhas;
  }

  public long[] getFotos() {
    return fotos;
  }

  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    super.encodeData(map);
    map.put(MessageTag.TAG_ALUNOS_IDS, this.ids);
    map.put(MessageTag.TAG_ALUNOS_NOMES, this.nomes);
    map.put(MessageTag.TAG_ALUNOS_CARTEIRINHAS, this.carteirinhas);
    map.put(MessageTag.TAG_ALUNOS_FOTOS, this.fotos);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    super.decodeData(map);
    // An absent tag yields null here, while a value of another array type raises
    // ClassCastException. No check is made that the four arrays have the same length.
    this.ids = (long[])map.get(MessageTag.TAG_ALUNOS_IDS);
    this.nomes = (String[])map.get(MessageTag.TAG_ALUNOS_NOMES);
    this.carteirinhas = (String[])map.get(MessageTag.TAG_ALUNOS_CARTEIRINHAS);
    this.fotos = (long[])map.get(MessageTag.TAG_ALUNOS_FOTOS);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RequestAlunosResponseMessage [");
    sb.append(" Result=");
    sb.append(getResult());
    sb.append(" Message=");
    sb.append(getMessage());
    sb.append(" IDs=");
    sb.append(Arrays.toString(this.ids));
    sb.append(" Nomes=");
    sb.append(Arrays.toString(this.nomes));
    sb.append(" Carteirinhas=");
    sb.append(Arrays.toString(this.carteirinhas));
    sb.append(" Fotos=");
    sb.append(Arrays.toString(this.fotos));    
    sb.append(" ]");
    return sb.toString();
  }

}
