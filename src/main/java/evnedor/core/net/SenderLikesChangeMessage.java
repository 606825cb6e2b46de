/*
 * Publishes a new like count for an item identified by comandoId and the origin pair, as four
 * values under their own MessageTag keys. Either the constructor or decodeData sets them, and
 * getters read them.
 */
package evnedor.core.net;

import java.util.Map;

public class SenderLikesChangeMessage extends Message {
    private long comandoId;
    private String origem;
    private long idOrigem;
    /**
     * Like count held as an int. It is written boxed as Integer and decoded with an Integer cast.
     */
    private int curtidas;

    public SenderLikesChangeMessage() {
    }

    public SenderLikesChangeMessage(long comandoId, String origem, long idOrigem, int curtidas) {
        this.comandoId = comandoId;
        this.origem = origem;
        this.idOrigem = idOrigem;
        this.curtidas = curtidas;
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

    public int getCurtidas() {
        return curtidas;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_LIKES_CHANGE;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_COMANDO_ID, comandoId);
        data.put(MessageTag.TAG_ORIGEM, origem);
        data.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        data.put(MessageTag.TAG_CURTIDAS, curtidas);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        // comandoId, idOrigem and curtidas must be present, because each one is unboxed. curtidas
        // must arrive as an Integer, not a Long, or the cast fails.
        comandoId = (Long)data.get(MessageTag.TAG_COMANDO_ID);
        origem = (String)data.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long)data.get(MessageTag.TAG_ID_ORIGEM);
        curtidas = (Integer)data.get(MessageTag.TAG_CURTIDAS);
    }

    @Override
    public String toString() {
        return "SenderLikesChangeMessage [ ComandoId=" + comandoId + " Curtidas=" + curtidas + " Origem=" + origem + " IdOrigem=" + idOrigem + " ]";
    }
}
