/*
 * Links a video id with its hash, Vimeo private id, storage and clip type, sent as five tagged
 * values. The constructor fills the fields for encoding, and decodeData fills them on an empty
 * instance. When decoding, storage and type fall back to defaults if their tags are absent.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;
import evnedor.core.enums.ClipType;

import java.util.Map;

@Deprecated
public class SetVideoIdMessage extends Message {
    private long storage;
    private String id;
    private String hash;
    private String vimeoPrivateId;
    private ClipType tipo;

    public SetVideoIdMessage() {
    }

    public SetVideoIdMessage(long storage, String id, String hash, String vimeoPrivateId, ClipType tipo) {
        this.storage = storage;
        this.id = id;
        this.hash = hash;
        this.vimeoPrivateId = vimeoPrivateId;
        this.tipo = tipo;
    }

    @Override
    public MessageType getType() {
        return MessageType.SET_VIDEO_ID;
    }

    public long getStorage() {
        return storage;
    }

    public String getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }

    public String getVimeoPrivateId() {
        return vimeoPrivateId;
    }

    public ClipType getTipo() {
        return tipo;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_STORAGE, storage);
        data.put(MessageTag.TAG_ID, id);
        data.put(MessageTag.TAG_HASH, hash);
        data.put(MessageTag.TAG_VIMEO_PRIVATE_ID, vimeoPrivateId);
        // The type is written as tipo.getValue() rather than the enum, so tipo must be non-null at
        // this point. decodeData reads that value back as a Byte.
        data.put(MessageTag.TAG_CLIP_TYPE, tipo.getValue());
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        // The second argument to NumberUtils.toLong here is 1, not the 0 used for storage in
        // SenderPostClipMessage.
        storage = NumberUtils.toLong(data.get(MessageTag.TAG_STORAGE), 1);
        id = (String)data.get(MessageTag.TAG_ID);
        hash = (String)data.get(MessageTag.TAG_HASH);
        // For the type below, containsKey tests presence only, so a key mapped to null is still
        // passed to ClipType.get and does not take the default.
        vimeoPrivateId = (String)data.get(MessageTag.TAG_VIMEO_PRIVATE_ID);
        // Se o tipo não foi informado, assume vídeo do YouTube.
        tipo = data.containsKey(MessageTag.TAG_CLIP_TYPE) ? ClipType.get((Byte)data.get(MessageTag.TAG_CLIP_TYPE)) : ClipType.YOUTUBE_VIDEO;
    }

    @Override
    public String toString() {
        return "SetVideoIdMessage [ Storage=" + storage + " Id=" + id + " Hash=" + hash + " VimeoPrivateId=" + vimeoPrivateId + " Tipo=" + tipo + " ]";
    }
}
