/*
 * Notifies a change of answer for one command and envio pair. Seven values are set either by the
 * full constructor or by decodeData on an instance made empty, and afterwards they are only read
 * through getters. encodeData and decodeData map each field to its own MessageTag, so both must
 * name the same tag for a value to survive the round trip. Only these seven tags go into the map,
 * since neither method calls up to Message.
 */
package evnedor.core.net;

import java.util.Map;

public class SenderAnswerChangeMessage extends Message {
    private long comandoId;
    private long envioId;
    private long usuarioDestino;
    private String resposta;
    private String origem;
    private long idOrigem;
    private long grupo;

    /**
     * Leaves the longs at 0 and the strings null until decodeData assigns them.
     */
    public SenderAnswerChangeMessage() {
    }

    public SenderAnswerChangeMessage(long comandoId, long envioId, long usuarioDestino, String resposta, String origem, long idOrigem, long grupo) {
        this.comandoId = comandoId;
        this.envioId = envioId;
        this.usuarioDestino = usuarioDestino;
        this.resposta = resposta;
        this.origem = origem;
        this.idOrigem = idOrigem;
        this.grupo = grupo;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_ANSWER_CHANGE;
    }

    public long getComandoId() {
        return comandoId;
    }

    public long getEnvioId() {
        return envioId;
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

    public String getResposta() {
        return resposta;
    }

    public long getGrupo() {
        return grupo;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_COMANDO_ID, comandoId);
        data.put(MessageTag.TAG_ENVIO_ID, envioId);
        data.put(MessageTag.TAG_USUARIO_DESTINO, usuarioDestino);
        data.put(MessageTag.TAG_ORIGEM, origem);
        data.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        data.put(MessageTag.TAG_RESPOSTA, resposta);
        data.put(MessageTag.TAG_GRUPO, grupo);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        // Each long field is read with a Long cast, so every long tag must be present and boxed as
        // Long. A missing key throws NullPointerException on unboxing, and an Integer value throws
        // ClassCastException. The two strings may be absent and stay null.
        comandoId = (Long)data.get(MessageTag.TAG_COMANDO_ID);
        envioId = (Long)data.get(MessageTag.TAG_ENVIO_ID);
        usuarioDestino = (Long)data.get(MessageTag.TAG_USUARIO_DESTINO);
        origem = (String)data.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long)data.get(MessageTag.TAG_ID_ORIGEM);
        resposta = (String)data.get(MessageTag.TAG_RESPOSTA);
        grupo = (Long)data.get(MessageTag.TAG_GRUPO);
    }

    @Override
    public String toString() {
        return "SenderRespostaChangeMessage [ ComandoId=" + comandoId + " EnvioId=" + envioId + " UsuarioDestino=" + usuarioDestino + " Resposta=" + resposta + " Origem=" + origem + " IdOrigem=" + idOrigem + " Grupo=" + grupo + " ]";
    }
}
