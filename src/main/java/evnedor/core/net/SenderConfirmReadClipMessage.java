/*
 * Reports that a clip was read, sending six values under their own MessageTag keys: the command,
 * the clip, the target user, the read date and the origin pair. The fields are fixed by the full
 * constructor, or filled by decodeData on an instance made with the empty one, and are exposed
 * only through getters. encodeData and decodeData list the same six tags, so a new field has to be
 * added to both.
 */
package evnedor.core.net;

import java.util.Date;
import java.util.Map;

public class SenderConfirmReadClipMessage extends Message {
    private long comandoId;
    private long clipId;
    private long usuarioDestino;
    /**
     * Read time of the clip. It is written under TAG_DATA_LEITURA and returned by getDataEntrega.
     */
    private Date dataLeitura;
    private String origem;
    private long idOrigem;

    public SenderConfirmReadClipMessage() {
    }

    public SenderConfirmReadClipMessage(long comandoId, long clipId, long usuarioDestino, Date dataLeitura, String origem, long idOrigem) {
        this.comandoId = comandoId;
        this.clipId = clipId;
        this.usuarioDestino = usuarioDestino;
        this.dataLeitura = dataLeitura;
        this.origem = origem;
        this.idOrigem = idOrigem;
    }

    public long getComandoId() {
        return comandoId;
    }

    public long getClipId() {
        return clipId;
    }

    public long getUsuarioDestino() {
        return usuarioDestino;
    }

    public String getOrigem() {
        return origem;
    }

    public long getIdOrigem() {
        return idOrigem;
    }

    public Date getDataEntrega() {
        return dataLeitura;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_CONFIRM_READ_CLIP;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_COMANDO_ID, comandoId);
        data.put(MessageTag.TAG_CLIP_ID, clipId);
        data.put(MessageTag.TAG_USUARIO_DESTINO, usuarioDestino);
        data.put(MessageTag.TAG_ORIGEM, origem);
        data.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        data.put(MessageTag.TAG_DATA_LEITURA, dataLeitura);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        // Long fields need a present Long value; otherwise unboxing throws NullPointerException or
        // the cast throws ClassCastException. The Date and the origem string may be absent and
        // decode as null.
        comandoId = (Long)data.get(MessageTag.TAG_COMANDO_ID);
        clipId = (Long)data.get(MessageTag.TAG_CLIP_ID);
        usuarioDestino = (Long)data.get(MessageTag.TAG_USUARIO_DESTINO);
        origem = (String)data.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long)data.get(MessageTag.TAG_ID_ORIGEM);
        dataLeitura = (Date)data.get(MessageTag.TAG_DATA_LEITURA);
    }

    @Override
    public String toString() {
        return "SenderConfirmReadClipMessage [ ComandoId=" + comandoId + " ClipId=" + clipId + " UsuarioDestino=" + usuarioDestino + " DataLeitura=" + dataLeitura + " Origem=" + origem + " IdOrigem=" + idOrigem + " ]";
    }
}
