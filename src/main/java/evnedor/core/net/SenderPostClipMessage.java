/*
 * Describes a posted clip through nineteen values: origin pair, type, text, date, recipients,
 * storage and the ids tied to it. The fields are private, there are no setters, and only the
 * implicit empty constructor exists, so an instance gets its values solely through decodeData.
 * encodeData writes the same nineteen tags back out. Decoding is more than a plain copy. Enum
 * fields are rebuilt from numeric codes, and the storage-related numbers go through
 * NumberUtils.toLong rather than a cast, with one rule deriving storage from gDocId.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;

import java.util.Date;
import java.util.Map;

@Deprecated
public class SenderPostClipMessage extends Message {
    private String origem;
    private long idOrigem;
    private ClipType tipo;
    private String mensagem;
    private Date data;
    private boolean responsavel;
    private long grupo;
    private long aluno;
    private FeedType feedType;
    private String hash;
    private ClipStatus status;
    private String motivo;
    /**
     * Works together with storage: a non-null gDocId with storage 0 makes decodeData switch
     * storage to 1.
     */
    private String gDocId;
    private String turmas;
    private long storage;
    private long responsavelId;
    private long categoria;
    private long agrupamento;
    private String vimeoPrivateId;

    @Override
    public MessageType getType() {
        return MessageType.SENDER_POST_CLIP;
    }

    public String getOrigem() {
        return origem;
    }

    public long getIdOrigem() {
        return idOrigem;
    }

    public ClipType getTipo() {
        return tipo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public Date getData() {
        return data;
    }

    public boolean isResponsavel() {
        return responsavel;
    }

    public long getGrupo() {
        return grupo;
    }

    public long getAluno() {
        return aluno;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public String getHash() {
        return hash;
    }

    public ClipStatus getStatus() {
        return status;
    }

    public String getMotivo() {
        return motivo;
    }

    public String getGDocId() {
        return gDocId;
    }

    public String getTurmas() {
        return turmas;
    }

    public long getStorage() {
        return storage;
    }

    public long getResponsavelId() {
        return responsavelId;
    }

    public long getCategoria() {
        return categoria;
    }

    public long getAgrupamento() {
        return agrupamento;
    }

    public String getVimeoPrivateId() {
        return vimeoPrivateId;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_ORIGEM, origem);
        data.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        data.put(MessageTag.TAG_CLIP_TYPE, tipo);
        data.put(MessageTag.TAG_MENSAGEM, mensagem);
        // this.data is needed because the parameter named data shadows the field.
        data.put(MessageTag.TAG_DATA, this.data);
        data.put(MessageTag.TAG_RESPONSAVEL, responsavel);
        data.put(MessageTag.TAG_GRUPO, grupo);
        data.put(MessageTag.TAG_ALUNO, aluno);
        data.put(MessageTag.TAG_FEED_TYPE, feedType);
        data.put(MessageTag.TAG_HASH, hash);
        data.put(MessageTag.TAG_STATUS, status);
        data.put(MessageTag.TAG_MOTIVO, motivo);
        data.put(MessageTag.TAG_GDOC_ID, gDocId);
        data.put(MessageTag.TAG_TURMAS, turmas);
        data.put(MessageTag.TAG_STORAGE, storage);
        data.put(MessageTag.TAG_RESPONSAVEL_ID, responsavelId);
        data.put(MessageTag.TAG_CATEGORIA, categoria);
        data.put(MessageTag.TAG_AGRUPAMENTO, agrupamento);
        data.put(MessageTag.TAG_VIMEO_PRIVATE_ID, vimeoPrivateId);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        origem = (String)data.get(MessageTag.TAG_ORIGEM);
        // idOrigem, responsavel, grupo and aluno are unboxed straight from casts, so these keys
        // must be present. A missing one throws NullPointerException.
        idOrigem = (Long)data.get(MessageTag.TAG_ID_ORIGEM);
        // Enum fields arrive as numeric codes and each enum's get method turns them back into the
        // enum: tipo from a Byte, and feedType and status from Integers.
        tipo = ClipType.get((Byte)data.get(MessageTag.TAG_CLIP_TYPE));
        mensagem = (String)data.get(MessageTag.TAG_MENSAGEM);
        this.data = (Date)data.get(MessageTag.TAG_DATA);
        responsavel = (Boolean)data.get(MessageTag.TAG_RESPONSAVEL);
        grupo = (Long)data.get(MessageTag.TAG_GRUPO);
        aluno = (Long)data.get(MessageTag.TAG_ALUNO);
        feedType = FeedType.get((Integer)data.get(MessageTag.TAG_FEED_TYPE));
        hash = (String)data.get(MessageTag.TAG_HASH);
        status = ClipStatus.get((Integer)data.get(MessageTag.TAG_STATUS));
        motivo = (String)data.get(MessageTag.TAG_MOTIVO);
        gDocId = (String)data.get(MessageTag.TAG_GDOC_ID);
        turmas = (String)data.get(MessageTag.TAG_TURMAS);
        // NumberUtils.toLong is called with 0 as its second argument, and the check below relies
        // on an absent storage coming out as 0. For example, storage absent with gDocId set gives
        // storage 1. Storage 3 with gDocId set stays 3, and storage 0 with gDocId null stays 0.
        storage = NumberUtils.toLong(data.get(MessageTag.TAG_STORAGE), 0);
        // Sem storage informado e com ID do Google Drive preenchido, usa o storage 1
        if (storage == 0 && gDocId != null)
            storage = 1;
        // These three ids use the same NumberUtils.toLong call with 0 instead of a Long cast, so
        // unlike grupo or aluno they are not unboxed directly.
        responsavelId = NumberUtils.toLong(data.get(MessageTag.TAG_RESPONSAVEL_ID), 0);
        categoria = NumberUtils.toLong(data.get(MessageTag.TAG_CATEGORIA), 0);
        agrupamento = NumberUtils.toLong(data.get(MessageTag.TAG_AGRUPAMENTO), 0);
        vimeoPrivateId = (String)data.get(MessageTag.TAG_VIMEO_PRIVATE_ID);
    }

    @Override
    public String toString() {
        return "PostClipMessage [ Origem=" + origem + " IdOrigem=" + idOrigem + " Tipo=" + tipo + " Mensagem=" + mensagem + " Data=" + data + " Responsavel=" + responsavel + " Grupo=" + grupo + " Aluno=" + aluno + " FeedType=" + feedType + " Hash=" + hash + " Status=" + status + " Motivo=" + motivo + " GDocId=" + gDocId + " Turmas=" + turmas + " Storage=" + storage + " ResponsavelId=" + responsavelId + " Categoria=" + categoria + " Agrupamento=" + agrupamento + " VimeoPrivateId=" + vimeoPrivateId + " ]";
    }
}
