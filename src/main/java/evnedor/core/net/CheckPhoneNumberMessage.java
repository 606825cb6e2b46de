/*
 * Carries a phone's number, device and app details to the server to start verification. The sender
 * fills all sixteen fields through the full constructor. The receiving side starts from the empty
 * constructor and lets decodeData fill the fields from a tag map. encodeData puts every field
 * under its own tag, even when the value is null or 0. decodeData reverses this: it reads strings
 * by plain cast, reads the long counts through NumberUtils.toLong with 0L as the default, and
 * treats a missing skin as CLIP_ESCOLA. isLoginRequired answers false, so the message can go out
 * before any login.
 */
package evnedor.core.net;

import evnedor.commons.core.enums.Skin;
import evnedor.commons.utils.NumberUtils;

import java.util.Map;

/**
 * Starts a phone's verification. With a phone number the server sends the code to it (an inverse
 * check); without one the reply carries the SMS the phone must send to the server's numbers.
 */
public class CheckPhoneNumberMessage extends Message {

    private String phone;
    private String phoneManufacturer;
    private String phoneModel;
    private String phoneOs;
    private String phoneOsVersion;
    private String phoneAppVersion;
    /**
     * decodeData unboxes this from a Double, so the tag must be present and hold a Double, or
     * decoding throws.
     */
    private double screenSize;
    private String screenResolution;
    private long appEscola;
    private String deviceId;
    /**
     * encodeData puts the enum constant itself, while decodeData casts the value to Integer and
     * looks up that ordinal, so the value must reach the map as its ordinal between the two.
     */
    private Skin skin;
    private String countryCode;
    private long dataFreeSpace;
    private long storageFreeSpace;
    private String appHash;
    private long phoneAppVersionCode;

    /**
     * Leaves every field at its default (null, 0 or 0.0) until decodeData fills it.
     */
    public CheckPhoneNumberMessage() {
    }

    /**
     * Stores the arguments as given, with no checks or conversion.
     */
    public CheckPhoneNumberMessage(String phone, String phoneManufacturer, String phoneModel, String phoneOs,
                                   String phoneOsVersion, String phoneAppVersion, double screenSize,
                                   String screenResolution, long appEscola, String deviceId, Skin skin,
                                   String countryCode, long dataFreeSpace, long storageFreeSpace, String appHash,
                                   long phoneAppVersionCode) {
        this.phone = phone;
        this.phoneManufacturer = phoneManufacturer;
        this.phoneModel = phoneModel;
        this.phoneOs = phoneOs;
        this.phoneOsVersion = phoneOsVersion;
        this.phoneAppVersion = phoneAppVersion;
        this.screenSize = screenSize;
        this.screenResolution = screenResolution;
        this.appEscola = appEscola;
        this.deviceId = deviceId;
        this.skin = skin;
        this.countryCode = countryCode;
        this.dataFreeSpace = dataFreeSpace;
        this.storageFreeSpace = storageFreeSpace;
        this.appHash = appHash;
        this.phoneAppVersionCode = phoneAppVersionCode;
    }

    @Override
    public MessageType getType() {
        // Fixes the type written ahead of the properties, which is what lets the decoding side
        // recreate this class.
        return MessageType.CHECK_PHONE_NUMBER;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneManufacturer() {
        return phoneManufacturer;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getPhoneOs() {
        return phoneOs;
    }

    public String getPhoneOsVersion() {
        return phoneOsVersion;
    }

    public String getPhoneAppVersion() {
        return phoneAppVersion;
    }

    public double getScreenSize() {
        return screenSize;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public long getAppEscola() {
        return appEscola;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Skin getSkin() {
        return skin;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getDataFreeSpace() {
        return dataFreeSpace;
    }

    public long getStorageFreeSpace() {
        return storageFreeSpace;
    }

    public String getAppHash() {
        return appHash;
    }

    public long getPhoneAppVersionCode() {
        return phoneAppVersionCode;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> hash) {
        // All sixteen tags are put, null and zero values included.
        hash.put(MessageTag.TAG_PHONE_NUMBER, phone);
        hash.put(MessageTag.TAG_PHONE_MANUFACTURER, phoneManufacturer);
        hash.put(MessageTag.TAG_PHONE_MODEL, phoneModel);
        hash.put(MessageTag.TAG_PHONE_OS_NAME, phoneOs);
        hash.put(MessageTag.TAG_PHONE_OS_VERSION, phoneOsVersion);
        hash.put(MessageTag.TAG_PHONE_APP_VERSION, phoneAppVersion);
        hash.put(MessageTag.TAG_SCREEN_SIZE, screenSize);
        hash.put(MessageTag.TAG_SCREEN_RESOLUTION, screenResolution);
        hash.put(MessageTag.TAG_APP_ESCOLA, appEscola);
        hash.put(MessageTag.TAG_DEVICE_ID, deviceId);
        hash.put(MessageTag.TAG_SKIN, skin);
        hash.put(MessageTag.TAG_COUNTRY_CODE, countryCode);
        hash.put(MessageTag.TAG_DATA_FREE_SPACE, dataFreeSpace);
        hash.put(MessageTag.TAG_STORAGE_FREE_SPACE, storageFreeSpace);
        hash.put(MessageTag.TAG_APP_HASH, appHash);
        hash.put(MessageTag.TAG_PHONE_APP_VERSION_CODE, phoneAppVersionCode);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> hash) {
        // These are plain casts: a missing string tag gives null, and a value of another type
        // throws ClassCastException.
        this.phone = (String) hash.get(MessageTag.TAG_PHONE_NUMBER);
        this.phoneManufacturer = (String) hash.get(MessageTag.TAG_PHONE_MANUFACTURER);
        this.phoneModel = (String) hash.get(MessageTag.TAG_PHONE_MODEL);
        this.phoneOs = (String) hash.get(MessageTag.TAG_PHONE_OS_NAME);
        this.phoneOsVersion = (String) hash.get(MessageTag.TAG_PHONE_OS_VERSION);
        this.phoneAppVersion = (String) hash.get(MessageTag.TAG_PHONE_APP_VERSION);
        this.screenSize = (Double) hash.get(MessageTag.TAG_SCREEN_SIZE);
        this.screenResolution = (String) hash.get(MessageTag.TAG_SCREEN_RESOLUTION);
        // Unlike the casts around it, the long counts go through NumberUtils.toLong with 0L as the
        // default argument.
        this.appEscola = NumberUtils.toLong(hash.get(MessageTag.TAG_APP_ESCOLA), 0L);
        this.deviceId = (String) hash.get(MessageTag.TAG_DEVICE_ID);
        // An absent skin tag means CLIP_ESCOLA. A present value is taken as an ordinal, and
        // Skin.get returns null for an ordinal with no constant, for example 5 when only ordinals
        // 0 to 2 exist.
        this.skin = hash.containsKey(MessageTag.TAG_SKIN) ? Skin.get((Integer) hash.get(MessageTag.TAG_SKIN)) : Skin.CLIP_ESCOLA;
        this.countryCode = (String) hash.get(MessageTag.TAG_COUNTRY_CODE);
        this.dataFreeSpace = NumberUtils.toLong(hash.get(MessageTag.TAG_DATA_FREE_SPACE), 0L);
        this.storageFreeSpace = NumberUtils.toLong(hash.get(MessageTag.TAG_STORAGE_FREE_SPACE), 0L);
        this.appHash = (String) hash.get(MessageTag.TAG_APP_HASH);
        this.phoneAppVersionCode = NumberUtils.toLong(hash.get(MessageTag.TAG_PHONE_APP_VERSION_CODE), 0L);
    }

    @Override
    public String toString() {
        // Lists all sixteen fields in declaration order, quoting the strings but not the numbers
        // or the skin.
        return "CheckPhoneNumberMessage{phone='" + phone + "', phoneManufacturer='" + phoneManufacturer
                + "', phoneModel='" + phoneModel + "', phoneOs='" + phoneOs + "', phoneOsVersion='" + phoneOsVersion
                + "', phoneAppVersion='" + phoneAppVersion + "', screenSize=" + screenSize
                + ", screenResolution='" + screenResolution + "', appEscola=" + appEscola + ", deviceId='" + deviceId
                + "', skin=" + skin + ", countryCode='" + countryCode + "', dataFreeSpace=" + dataFreeSpace
                + ", storageFreeSpace=" + storageFreeSpace + ", appHash='" + appHash
                + "', phoneAppVersionCode=" + phoneAppVersionCode + '}';
    }

    /**
     * Sent before any login: it is how a phone gets its access token.
     */
    @Override
    public boolean isLoginRequired() {
        return false;
    }
}
