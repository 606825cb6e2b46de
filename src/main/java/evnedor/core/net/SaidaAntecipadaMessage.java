/*
 * Request carrying fifteen values: r, id, aluno and responsavel, a Date, an obs text, a
 * novoTerceiro flag, contact strings, a TerceiroTipoAutorizacao, a foto byte array and an int
 * permissoes. encodeData puts each value under its own tag. decodeData reads them back with direct
 * casts, so every primitive tag must be present and of the exact boxed type.
 */
package evnedor.core.net;

import evnedor.core.enums.TerceiroTipoAutorizacao;

import java.util.Date;
import java.util.Map;

@Deprecated
public class SaidaAntecipadaMessage extends Message {  
  
  private long r;
  private long id;
  private long aluno;
  private long responsavel;
  private Date data;
  private String obs;
  private boolean novoTerceiro;
  private String nome;
  private String cpf;
  private String email;
  private String celular;
  private String relacao;
  private TerceiroTipoAutorizacao tipo;
  private byte[] foto;
  private int permissoes;
  
  
  /**
   * Leaves tipo, the strings, data and foto null and the numbers 0 until decodeData runs.
   */
  public SaidaAntecipadaMessage() {
    super();
  }

  /**
   * Every argument is stored as given. data and foto stay the caller's objects, so later changes
   * to them show in the message.
   */
  public SaidaAntecipadaMessage(long r, long id, long aluno, long responsavel, Date data, String obs, boolean novoTerceiro, String nome, 
      String cpf, String email, String celular, String relacao, TerceiroTipoAutorizacao tipo,
      byte[] foto, int permissoes) {
    super();
    this.r = r;
    this.id = id;
    this.aluno = aluno;
    this.responsavel = responsavel;
    this.data = data;
    this.obs = obs;
    this.novoTerceiro = novoTerceiro;
    this.nome = nome;
    this.cpf = cpf;
    this.email = email;
    this.celular = celular;
    this.relacao = relacao;
    this.tipo = tipo;
    this.foto = foto;
    this.permissoes = permissoes;
  }
  
  @Override
  public MessageType getType() {
    return MessageType.SAIDA_ANTECIPADA;
  }
  
  public long getR() {
    return this.r;
  }

  public long getId() {
    return this.id;
  }

  public long getAluno() {
    return this.aluno;
  }

  public long getResponsavel() {
    return responsavel;
  }

  public Date getData() {
    return this.data;
  }

  public String getObs() {
    return this.obs;
  }

  public boolean isNovoTerceiro() {
    return novoTerceiro;
  }

  public String getNome() {
    return this.nome;
  }

  public String getCpf() {
    return cpf;
  }

  public String getEmail() {
    return email;
  }

  public String getCelular() {
    return celular;
  }

  public String getRelacao() {
    return this.relacao;
  }

  public TerceiroTipoAutorizacao getTipo() {
    return this.tipo;
  }

  public byte[] getFoto() {
    return foto;
  }

  public int getPermissoes() {
    return permissoes;
  }

  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    // There is no super.encodeData call, so only the fifteen tags below are written.
    map.put(MessageTag.TAG_R,  this.r);
    map.put(MessageTag.TAG_ID, this.id);
    map.put(MessageTag.TAG_ALUNO, this.aluno);
    map.put(MessageTag.TAG_RESPONSAVEL, this.responsavel);
    map.put(MessageTag.TAG_DATA, this.data);
    map.put(MessageTag.TAG_OBS, this.obs);
    map.put(MessageTag.TAG_NOVO_TERCEIRO, this.novoTerceiro);
    map.put(MessageTag.TAG_NOME, this.nome);
    map.put(MessageTag.TAG_CPF, this.cpf);
    map.put(MessageTag.TAG_EMAIL, this.email);
    map.put(MessageTag.TAG_CELULAR, this.celular);
    map.put(MessageTag.TAG_RELACAO, this.relacao);
    // tipo goes in as the enum value, while decodeData expects an Integer under TAG_TIPO.
    map.put(MessageTag.TAG_TIPO, this.tipo);
    map.put(MessageTag.TAG_FOTO, this.foto);
    map.put(MessageTag.TAG_PERMISSOES, this.permissoes);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    // Primitive casts unbox the stored object. A missing TAG_R, TAG_ID, TAG_ALUNO or
    // TAG_RESPONSAVEL throws NullPointerException, and a value that is not a Long throws
    // ClassCastException.
    this.r = (long)map.get(MessageTag.TAG_R);
    this.id = (long)map.get(MessageTag.TAG_ID);
    this.aluno = (long)map.get(MessageTag.TAG_ALUNO);
    this.responsavel = (long)map.get(MessageTag.TAG_RESPONSAVEL);
    this.data = (Date)map.get(MessageTag.TAG_DATA);
    this.obs = (String)map.get(MessageTag.TAG_OBS);
    // The same rule holds for the flag: the tag must hold a Boolean.
    this.novoTerceiro = (boolean)map.get(MessageTag.TAG_NOVO_TERCEIRO);
    this.nome = (String)map.get(MessageTag.TAG_NOME);
    this.cpf = (String)map.get(MessageTag.TAG_CPF);
    this.email = (String)map.get(MessageTag.TAG_EMAIL);
    this.celular = (String)map.get(MessageTag.TAG_CELULAR);
    this.relacao = (String)map.get(MessageTag.TAG_RELACAO);
    Integer tipoValue = (Integer)map.get(MessageTag.TAG_TIPO);
    // The null check keeps TerceiroTipoAutorizacao.get from being called when TAG_TIPO is absent.
    // tipo then keeps its current value, which is null on a fresh instance.
    if (tipoValue != null)
      this.tipo = TerceiroTipoAutorizacao.get(tipoValue);
    this.foto = (byte[])map.get(MessageTag.TAG_FOTO);
    // permissoes must be an Integer. An absent tag throws NullPointerException here, after all the
    // fields above have already been set.
    this.permissoes = (int)map.get(MessageTag.TAG_PERMISSOES);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SaidaAntecipadaMessage [");
    sb.append(" R=");
    sb.append(this.r);
    sb.append(" Id=");
    sb.append(this.id);
    sb.append(" Aluno=");
    sb.append(this.aluno);
    sb.append(" Responsavel=");
    sb.append(this.responsavel);
    sb.append(" Data=");
    sb.append(this.data);
    sb.append(" Obs=");
    sb.append(this.obs);
    sb.append(" NovoTerceiro=");
    sb.append(this.novoTerceiro);
    sb.append(" Nome=");
    sb.append(this.nome);
    sb.append(" CPF=");
    sb.append(this.cpf);
    sb.append(" Email=");
    sb.append(this.email);
    sb.append(" Celular=");
    sb.append(this.celular);
    sb.append(" Relação=");
    sb.append(this.relacao);
    sb.append(" Tipo=");
    sb.append(this.tipo);
    // foto is the one field left out of the text.
    sb.append(" Permissoes=");
    sb.append(this.permissoes);
    sb.append(" ]");
    return sb.toString();
  }
  
}
