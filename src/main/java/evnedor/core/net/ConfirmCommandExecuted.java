/*
 * Carries a command's id and its execution time as two tagged properties. The empty constructor
 * followed by decodeData rebuilds the message from a received map.
 */
package evnedor.core.net;

import java.util.Date;
import java.util.Map;

/**
 * Tells the server that the phone has carried out one of its commands.
 */
public class ConfirmCommandExecuted extends Message {

    private long comandoId;
    private Date dataExecucao;

    public ConfirmCommandExecuted() {
    }

    public ConfirmCommandExecuted(long comandoId, Date dataExecucao) {
        this.comandoId = comandoId;
        this.dataExecucao = dataExecucao;
    }

    @Override
    public MessageType getType() {
        return MessageType.CONFIRM_COMMAND_EXECUTED;
    }

    public long getComandoId() {
        return comandoId;
    }

    public Date getDataExecucao() {
        return dataExecucao;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_COMANDO_ID, comandoId);
        data.put(MessageTag.TAG_DATA_EXECUCAO, dataExecucao);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        // The id is unboxed from a Long, so a missing tag throws NullPointerException and an
        // Integer value throws ClassCastException.
        comandoId = (Long) data.get(MessageTag.TAG_COMANDO_ID);
        // The date is kept as the same object, without a copy, and may be null.
        dataExecucao = (Date) data.get(MessageTag.TAG_DATA_EXECUCAO);
    }

    @Override
    public String toString() {
        return "ConfirmCommandExecuted [ ComandoId=" + comandoId + " DataExecucao=" + dataExecucao + " ]";
    }
}
