/*
 * Response carrying five int settings (minimum direct-upload chunks, two chunk sizes, transcode
 * minutes and tries) and six arrays about storages. encodeData writes the base ResponseMessage
 * fields and then all eleven values under their own tags. decodeData reads the ints through
 * NumberUtils.toInt with fallbacks and casts the arrays back to their exact types.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

public class RequestAvailableStoragesResponseMessage extends ResponseMessage {

  /**
   * The int settings are plain values. When built from the two-argument constructor they stay 0,
   * which encodeData writes as is.
   */
  private int directUploadMinChuncks;
  private int chunkSizeWifi;
  private int chunkSize3g;
  private int maxTranscodeMinutes;
  private int maxTranscodeTries;
  private long[] id;
  private byte[] flags;
  private String[] clientSecrets;
  private String[] rootFolder;
  private boolean[] ativo;
  /**
   * vimeoAccessTokens uses the C-style array declarator but is a String array like the others.
   */
  private String vimeoAccessTokens[];
  
  
  public RequestAvailableStoragesResponseMessage() {
    super();
  }

  /**
   * In a result-only response the ints are 0 and the arrays null, so encodeData writes those
   * values under every tag.
   */
  public RequestAvailableStoragesResponseMessage(OperationResult result, String message) {
    super(result, message);
  }

  /**
   * Argument order differs from the tag order in encodeData, which writes the two transcode values
   * last. Callers must follow this signature, not the tag list.
   */
  public RequestAvailableStoragesResponseMessage(OperationResult result, String message, int directUploadMinChuncks, int chunkSizeWifi, int chunkSize3g, 
          int maxTranscodeMinutes, int maxTranscodeTries, long[] id, byte[] flags, String[] clientSecrets, String[] rootFolder, boolean[] ativo, String[] vimeoAccessTokens) {
    super(result, message);
    this.directUploadMinChuncks = directUploadMinChuncks;
    this.chunkSizeWifi = chunkSizeWifi;
    this.chunkSize3g = chunkSize3g;
    this.maxTranscodeMinutes = maxTranscodeMinutes;
    this.maxTranscodeTries = maxTranscodeTries;
    this.id = id;
    this.flags = flags;
    this.clientSecrets = clientSecrets;
    this.rootFolder = rootFolder;
    this.ativo = ativo;
    this.vimeoAccessTokens = vimeoAccessTokens;
  }
  
  @Override
  public MessageType getType() {
    return MessageType.REQUEST_AVAILABLE_STORAGES_RESPONSE;
  }
  
  public int getDirectUploadMinChunks() {
    return this.directUploadMinChuncks;
  }

  public int getChunkSizeWifi() {
    return chunkSizeWifi;
  }

  public int getChunkSize3g() {
    return chunkSize3g;
  }

  public int getMaxTranscodeMinutes() {
    return maxTranscodeMinutes;
  }

  public int getMaxTranscodeTries() {
    return maxTranscodeTries;
  }
  
  /**
   * Array getters return the stored arrays directly, so writing into them changes what the message
   * encodes.
   */
  public long[] getId() {
    return this.id;
  }
  
  public byte[] getFlags() {
    return flags;
  }

  public String[] getClientSecrets() {
    return this.clientSecrets;
  }

  public String[] getRootFolder() {
    return rootFolder;
  }

  public boolean[] getAtivo() {
    return ativo;
  }

  public String[] getVimeoAccessTokens() {
    return this.vimeoAccessTokens;
  }
  
  @Override
  protected void encodeData(Map<MessageTag, Object> map) {
    super.encodeData(map);
    // super.encodeData runs first so result and message share the map with the storage values.
    map.put(MessageTag.TAG_DIRECT_UPLOAD_MIN_CHUCKS, this.directUploadMinChuncks);
    map.put(MessageTag.TAG_CHUNK_SIZE_WIFI, this.chunkSizeWifi);
    map.put(MessageTag.TAG_CHUNK_SIZE_3G, this.chunkSize3g);
    map.put(MessageTag.TAG_STORAGES_ID, this.id);
    map.put(MessageTag.TAG_STORAGES_FLAGS, this.flags);
    map.put(MessageTag.TAG_STORAGES_CLIENT_SECRETS, this.clientSecrets);
    map.put(MessageTag.TAG_STORAGES_ROOT_FOLDER, this.rootFolder);
    map.put(MessageTag.TAG_STORAGES_ATIVO, this.ativo);
    map.put(MessageTag.TAG_VIMEO_ACCESS_TOKENS, this.vimeoAccessTokens);
    // The two transcode ints are written after the arrays. decodeData looks each value up by tag,
    // so this order does not have to match the reading order.
    map.put(MessageTag.TAG_MAX_TRANSCODE_MINUTES, this.maxTranscodeMinutes);
    map.put(MessageTag.TAG_MAX_TRANSCODE_TRIES, this.maxTranscodeTries);
  }

  @Override
  protected void decodeData(Map<MessageTag, Object> map) {
    super.decodeData(map);
    // Defaults when a tag is missing: 2 minimum chunks, 256 KiB for both chunk sizes, 30 transcode
    // minutes and 5 transcode tries.
    this.directUploadMinChuncks = NumberUtils.toInt(map.get(MessageTag.TAG_DIRECT_UPLOAD_MIN_CHUCKS), 2);
    // The fallback works out to 256 * 1024 = 262144 for each chunk size.
    this.chunkSizeWifi = NumberUtils.toInt(map.get(MessageTag.TAG_CHUNK_SIZE_WIFI), 256 * 1024);
    this.chunkSize3g = NumberUtils.toInt(map.get(MessageTag.TAG_CHUNK_SIZE_3G), 256 * 1024);
    this.maxTranscodeMinutes = NumberUtils.toInt(map.get(MessageTag.TAG_MAX_TRANSCODE_MINUTES), 30);
    this.maxTranscodeTries = NumberUtils.toInt(map.get(MessageTag.TAG_MAX_TRANSCODE_TRIES), 5);
    // Array tags have no fallback. An absent tag leaves the array null, and a stored value of
    // another type raises ClassCastException.
    this.id = (long[])map.get(MessageTag.TAG_STORAGES_ID);
    this.flags = (byte[])map.get(MessageTag.TAG_STORAGES_FLAGS);
    this.clientSecrets = (String[])map.get(MessageTag.TAG_STORAGES_CLIENT_SECRETS);
    this.rootFolder = (String[])map.get(MessageTag.TAG_STORAGES_ROOT_FOLDER);
    this.ativo = (boolean[])map.get(MessageTag.TAG_STORAGES_ATIVO);
    this.vimeoAccessTokens = (String[])map.get(MessageTag.TAG_VIMEO_ACCESS_TOKENS);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RequestAvailableStoragesResponseMessage [");
    sb.append(" Result=");
    sb.append(getResult());
    sb.append(" Message=");
    sb.append(getMessage());
    sb.append(" DirectUploadMinChuncks=");
    sb.append(this.directUploadMinChuncks);
    sb.append(" ChunkSizeWifi=");
    sb.append(this.chunkSizeWifi);
    sb.append(" ChunkSize3g=");
    sb.append(this.chunkSize3g);
    sb.append(" MaxTranscodeMinutes=");
    sb.append(this.maxTranscodeMinutes);
    sb.append(" MaxTranscodeTries=");
    sb.append(this.maxTranscodeTries);
    sb.append(" Id=");
    sb.append(this.id);
    sb.append(" Flags=");
    sb.append(this.flags);
    sb.append(" ClientSecrets=");
    sb.append(this.clientSecrets);
    sb.append(" RootFolder=");
    sb.append(this.rootFolder);
    sb.append(" Ativo=");
    sb.append(this.ativo);
    sb.append(" VimeoAccessTokens=");
    sb.append(this.vimeoAccessTokens);
    sb.append(" ]");
    return sb.toString();
  }

}
