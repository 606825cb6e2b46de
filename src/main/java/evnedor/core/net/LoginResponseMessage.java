package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

/**
 * Reply to LoginMessage. Result and reason are written and read by ResponseMessage, so both codec
 * methods call the superclass first.
 */
public class LoginResponseMessage extends ResponseMessage {

    /**
     * The authenticated user
     */
    private long usuario;

    /**
     * Usuario Tipo
     */
    private int usuarioTipo;

    /**
     * Se deve limpar o Cache
     */
    private boolean clearCache;

    /**
     * The minimum APP version
     */
    private long minVersion;

    /**
     * Layer type
     */
    private String layerType;

    /**
     * Se deve enviar o device info
     */
    private boolean deviceInfo;

    /**
     * Constructor
     */
    public LoginResponseMessage() {
    }

    /**
     * Constructor
     */
    public LoginResponseMessage(OperationResult result, String reason) {
        // Leaves the login fields at 0, false and null. encodeData still writes them, so the
        // decoder's casts still find values.
        super(result, reason);
    }

    /**
     * Constructor
     */
    public LoginResponseMessage(OperationResult result, String reason, long usuario, int usuarioTipo, boolean clearCache,
                                long minVersion, String layerType, boolean deviceInfo) {
        super(result, reason);
        this.usuario = usuario;
        this.usuarioTipo = usuarioTipo;
        this.clearCache = clearCache;
        this.minVersion = minVersion;
        this.layerType = layerType;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns the usuario property
     */
    public long getUsuario() {
        return usuario;
    }

    /**
     * Returns the usuarioTipo property
     */
    public int getUsuarioTipo() {
        return usuarioTipo;
    }

    /**
     * Should clean cache
     */
    public boolean isClearCache() {
        return clearCache;
    }

    /**
     * Returns the minVersion property
     */
    public long getMinVersion() {
        return minVersion;
    }

    /**
     * Return the layerType property
     */
    public String getLayerType() {
        return layerType;
    }

    /**
     * Should send device info
     */
    public boolean isDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Encode data into the HashMap
     */
    @Override
    protected void encodeData(Map<MessageTag, Object> hash) {
        super.encodeData(hash);
        hash.put(MessageTag.TAG_USUARIO, usuario);
        hash.put(MessageTag.TAG_TIPO, usuarioTipo);
        hash.put(MessageTag.TAG_CLEAR_CACHE, clearCache);
        hash.put(MessageTag.TAG_MIN_VERSION, minVersion);
        hash.put(MessageTag.TAG_LAYER_TYPE, layerType);
        hash.put(MessageTag.TAG_ENABLE_DEVICE_INFO, deviceInfo);
    }

    /**
     * Decode data from the HashMap
     */
    @Override
    protected void decodeData(Map<MessageTag, Object> hash) {
        super.decodeData(hash);
        // These unboxing casts need TAG_USUARIO as a long (type 3) and TAG_TIPO as an int (type
        // 2). Both must be present and non-null, or decoding throws.
        this.usuario = (Long) hash.get(MessageTag.TAG_USUARIO);
        this.usuarioTipo = (Integer) hash.get(MessageTag.TAG_TIPO);
        // An absent tag means false. A present key must hold a non-null Boolean, or the unboxing
        // throws.
        this.clearCache = hash.containsKey(MessageTag.TAG_CLEAR_CACHE)?(Boolean) hash.get(MessageTag.TAG_CLEAR_CACHE):false;
        this.minVersion = NumberUtils.toLong(hash.get(MessageTag.TAG_MIN_VERSION), 0L);
        this.layerType = (String) hash.get(MessageTag.TAG_LAYER_TYPE);
        this.deviceInfo = hash.containsKey(MessageTag.TAG_ENABLE_DEVICE_INFO)?(Boolean) hash.get(MessageTag.TAG_ENABLE_DEVICE_INFO):false;
    }

    /**
     * Return the message type
     */
    @Override
    public MessageType getType() {
        return MessageType.LOGIN_RESPONSE;
    }

    /**
     * Returns a string representation of the object
     *
     * @return String
     */
    @Override
    public String toString() {
        return "LoginResponseMessage{" +
                "usuario=" + usuario +
                ", usuarioTipo=" + usuarioTipo +
                ", clearCache=" + clearCache +
                ", minVersion=" + minVersion +
                ", layerType='" + layerType + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
