/*
 * Signals that the visto flag of an item changed, carrying comandoId, the origin pair and the new
 * boolean under four MessageTag keys. Values come from the constructor or from decodeData and are
 * read through getters. encodeData and decodeData must stay in step on which tags they use.
 */
package evnedor.core.net;

import java.util.Map;

public class SenderVistoChangeMessage extends Message {
    private long comandoId;
    private String origem;
    private long idOrigem;
    private boolean visto;

    public SenderVistoChangeMessage() {
    }

    public SenderVistoChangeMessage(long comandoId, String origem, long idOrigem, boolean visto) {
        this.comandoId = comandoId;
        this.origem = origem;
        this.idOrigem = idOrigem;
        this.visto = visto;
    }

    public long getComandoId() {
        return comandoId;
    }

    public String getOrigem() {
        return origem;
    }

    public long getIdOrigem() {
        return idOrigem;
    }

    public boolean isVisto() {
        return visto;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_VISTO_CHANGE;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_COMANDO_ID, comandoId);
        data.put(MessageTag.TAG_ORIGEM, origem);
        data.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        data.put(MessageTag.TAG_VISTO, visto);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        // comandoId, idOrigem and visto are unboxed, so their tags must be present with Long, Long
        // and Boolean values. A missing one throws NullPointerException.
        comandoId = (Long)data.get(MessageTag.TAG_COMANDO_ID);
        origem = (String)data.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long)data.get(MessageTag.TAG_ID_ORIGEM);
        visto = (Boolean)data.get(MessageTag.TAG_VISTO);
    }

    @Override
    public String toString() {
        return "SenderVistoChangeMessage [ ComandoId=" + comandoId + " Visto=" + visto + " Origem=" + origem + " IdOrigem=" + idOrigem + " ]";
    }
}
