/*
 * Carries one third person's record between app and server as a flat tag map. encodeData writes
 * every field under its own tag, and decodeData reads each one back into a blank instance such as
 * MessageType.createMessage builds. foto travels as raw bytes.
 */
package evnedor.core.net;

import evnedor.core.enums.TerceiroTipoAutorizacao;

import java.util.Map;

/**
 * Saves a third party authorized for an aluno: a new one (id 0) or an existing one. The random r
 * comes back in TerceiroResponseMessage.
 */
public class TerceiroMessage extends Message {

  private long r;
  private long id;
  private long aluno;
  private long responsavel;
  private String nome;
  private String cpf;
  private String email;
  private String celular;
  private String relacao;
  private TerceiroTipoAutorizacao tipo;
  private byte[] foto;
  private int permissoes;

  public TerceiroMessage() {
    super();
  }

  public TerceiroMessage(long r, long id, long aluno, long responsavel, String nome, String cpf, String email,
      String celular, String relacao, TerceiroTipoAutorizacao tipo, byte[] foto, int permissoes) {
    super();
    this.r = r;
    this.id = id;
    this.aluno = aluno;
    this.responsavel = responsavel;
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
    return MessageType.TERCEIRO;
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
    return this.responsavel;
  }

  public String getNome() {
    return this.nome;
  }

  public String getCpf() {
    return this.cpf;
  }

  public String getEmail() {
    return this.email;
  }

  public String getCelular() {
    return this.celular;
  }

  public String getRelacao() {
    return this.relacao;
  }

  public TerceiroTipoAutorizacao getTipo() {
    return this.tipo;
  }

  public byte[] getFoto() {
    return this.foto;
  }

  public int getPermissoes() {
    return this.permissoes;
  }

  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    // Every field is written, including null strings, a null foto and a null tipo, so the map this
    // builds holds all twelve tags.
    map.put(MessageTag.TAG_R, this.r);
    map.put(MessageTag.TAG_ID, this.id);
    map.put(MessageTag.TAG_ALUNO, this.aluno);
    map.put(MessageTag.TAG_RESPONSAVEL, this.responsavel);
    map.put(MessageTag.TAG_NOME, this.nome);
    map.put(MessageTag.TAG_CPF, this.cpf);
    map.put(MessageTag.TAG_EMAIL, this.email);
    map.put(MessageTag.TAG_CELULAR, this.celular);
    map.put(MessageTag.TAG_RELACAO, this.relacao);
    map.put(MessageTag.TAG_TIPO, this.tipo);
    map.put(MessageTag.TAG_FOTO, this.foto);
    map.put(MessageTag.TAG_PERMISSOES, this.permissoes);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    // The longs and permissoes are unboxed, so these tags must be present: a missing one throws
    // NullPointerException, and a value that is not a Long throws ClassCastException.
    this.r = (long)map.get(MessageTag.TAG_R);
    this.id = (long)map.get(MessageTag.TAG_ID);
    this.aluno = (long)map.get(MessageTag.TAG_ALUNO);
    this.responsavel = (long)map.get(MessageTag.TAG_RESPONSAVEL);
    // The strings and foto may be absent and then become null.
    this.nome = (String)map.get(MessageTag.TAG_NOME);
    this.cpf = (String)map.get(MessageTag.TAG_CPF);
    this.email = (String)map.get(MessageTag.TAG_EMAIL);
    this.celular = (String)map.get(MessageTag.TAG_CELULAR);
    this.relacao = (String)map.get(MessageTag.TAG_RELACAO);
    Integer tipoValue = (Integer)map.get(MessageTag.TAG_TIPO);
    // tipo is looked up only when the tag is present; otherwise it keeps its current value, which
    // is null on an instance from the no-arg constructor.
    if (tipoValue != null)
      this.tipo = TerceiroTipoAutorizacao.get(tipoValue);
    this.foto = (byte[])map.get(MessageTag.TAG_FOTO);
    this.permissoes = (int)map.get(MessageTag.TAG_PERMISSOES);
  }

  @Override
  public String toString() {
    // foto is the one field not printed.
    return "TerceiroMessage [ R=" + r + " Id=" + id + " Aluno=" + aluno + " Responsavel=" + responsavel + " Nome=" + nome
        + " Cpf=" + cpf + " Email=" + email + " Celular=" + celular + " Relacao=" + relacao + " Tipo=" + tipo
        + " Permissoes=" + permissoes + " ]";
  }
}
