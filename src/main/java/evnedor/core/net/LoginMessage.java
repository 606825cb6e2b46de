/*
 * Carries the device, app and account details a client sends to log in, and converts them to and
 * from the tag-keyed map that MessageEncoder turns into bytes and MessageDecoder builds from
 * bytes. The full constructor sets every field from its arguments except timezone and locale,
 * which it reads from the JVM that builds the message. decodeData refills all fields on an
 * instance made with the no-argument constructor. It applies fallbacks when the timezone or skin
 * tags are absent. getType reports LOGIN and isLoginRequired reports false.
 */
package evnedor.core.net;

import evnedor.commons.core.enums.Skin;
import evnedor.commons.utils.DateUtils;
import evnedor.commons.utils.NumberUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each field travels under its own MessageTag. A new field needs a put in encodeData and a
 * matching get in decodeData that expects the same Java type the encoder writes, plus normally a
 * constructor argument and a toString entry.
 */
public class LoginMessage extends Message {

    //The user's phone
    private String phone;

    //The APP access token
    private String accessToken;

    //Phone's manufacturer
    private String phoneManufacturer;

    //Phone's commercial model
    private String phoneModel;

    //The phone's operating system
    private String phoneOs;

    //The phone's operating system version
    private String phoneOsVersion;

    //The phone's application version
    private String phoneAppVersion;

    //The phone's screen size
    private Double screenSize;

    //The phone's screen resolution
    private String screenResolution;

    //The firebase storage value
    private long firebaseStorage;

    //The firebase notification token
    private String firebaseToken;

    //The apple notification token
    private String appleToken;

    //The App Escola value
    private long appEscola;

    //The device's unique ID
    private String deviceId;

    //The device's timezone
    private TimeZone timezone;

    //The device's locale
    private String locale;

    //The user application skin
    private Skin skin;

    //The device's country code
    private String countryCode;

    //The Data FreeSpace
    private long dataFreeSpace;

    //The Storage FreeSpace
    private long storageFreeSpace;

    //The WebView app
    private String webviewApp;

    //The WebView Version
    private String webviewVersion;

    //Device information
    private String deviceInfo;

    //Device Build
    private String phoneOsBuild;

    //Device OS Kernel Version
    private String phoneOsKernel;

    /**
     * Constructor
     */
    public LoginMessage(String phone, String accessToken, String phoneManufacturer,
                        String phoneModel, String phoneOs, String phoneOsVersion,
                        String phoneAppVersion, double screenSize, String screenResolution,
                        long firebaseStorage, String firebaseToken, String appleToken,
                        long appEscola, String deviceId, Skin skin, String countryCode,
                        long dataFreeSpace, long storageFreeSpace, String webviewApp, String webviewVersion,
                        String deviceInfo, String phoneOsBuild, String phoneOsKernel) {
        // Plain assignments with no validation: null strings are kept as they are, and encodeData
        // later puts them into the map as null values.
        this.phone = phone;
        this.accessToken = accessToken;
        this.phoneManufacturer = phoneManufacturer;
        this.phoneModel = phoneModel;
        this.phoneOs = phoneOs;
        this.phoneOsVersion = phoneOsVersion;
        this.phoneAppVersion = phoneAppVersion;
        // The primitive double argument is boxed into the Double field, so a constructed message
        // never holds a null screen size, unlike one decoded from a map without TAG_SCREEN_SIZE.
        this.screenSize = screenSize;
        this.screenResolution = screenResolution;
        this.firebaseStorage = firebaseStorage;
        this.firebaseToken = firebaseToken;
        this.appleToken = appleToken;
        this.appEscola = appEscola;
        this.deviceId = deviceId;
        // Timezone and locale are not constructor arguments; they describe whichever JVM builds
        // the message, not a value the caller passes.
        this.timezone = TimeZone.getDefault();
        // Locale.toString gives the language and country joined by an underscore, for example
        // "pt_BR".
        this.locale = Locale.getDefault().toString();
        this.skin = skin;
        this.countryCode = countryCode;
        this.dataFreeSpace = dataFreeSpace;
        this.storageFreeSpace = storageFreeSpace;
        this.webviewApp = webviewApp;
        this.webviewVersion = webviewVersion;
        this.deviceInfo = deviceInfo;
        this.phoneOsBuild = phoneOsBuild;
        this.phoneOsKernel = phoneOsKernel;
    }

    /**
     * Constructor
     */
    public LoginMessage() {
    }

    /**
     * Return message type
     */
    @Override
    public MessageType getType() {
        // This is the type whose byte MessageEncoder writes first and MessageDecoder reads back to
        // choose which message to create.
        return MessageType.LOGIN;
    }

    /**
     * Return the phone property
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Return the accessToken property
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Return phoneManufacturer property
     */
    public String getPhoneManufacturer() {
        return phoneManufacturer;
    }

    /**
     * Return phoneModel property
     */
    public String getPhoneModel() {
        return phoneModel;
    }

    /**
     * Return phoneOs property
     */
    public String getPhoneOs() {
        return phoneOs;
    }

    /**
     * Return phoneOsVersion property
     */
    public String getPhoneOsVersion() {
        return phoneOsVersion;
    }

    /**
     * Return phoneAppVersion property
     */
    public String getPhoneAppVersion() {
        return phoneAppVersion;
    }

    /**
     * Return the screenSize property
     */
    public Double getScreenSize() {
        // Returns null for a message decoded from a map without TAG_SCREEN_SIZE, so a caller
        // unboxing it to double must check for null first.
        return screenSize;
    }

    /**
     * Return the screenResolution property
     */
    public String getScreenResolution() {
        return screenResolution;
    }

    /**
     * Return the firebaseStorage property
     */
    public long getFirebaseStorage() {
        return firebaseStorage;
    }

    /**
     * Return the firebaseToken property
     */
    public String getFirebaseToken() {
        return firebaseToken;
    }

    /**
     * Return the appleToken property
     */
    public String getAppleToken() {
        return appleToken;
    }

    /**
     * Return the appEscola property
     */
    public long getAppEscola() {
        return appEscola;
    }

    /**
     * Return the deviceId property
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Return the locale property
     */
    public String getLocale() {
        // Holds either the Locale string captured at construction or whatever string arrived under
        // TAG_LOCALE, which may be null.
        return locale;
    }

    /**
     * Return the device timezone
     */
    public TimeZone getTimezone() {
        // After decodeData this is never null, because decoding falls back to the offset and then
        // to the JVM default. On an instance made with the no-argument constructor and not yet
        // decoded, it is null.
        return timezone;
    }

    /**
     * Return the skin property
     */
    public Skin getSkin() {
        return skin;
    }

    /**
     * Return the country code property
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Return the Data Freespace property
     */
    public long getDataFreeSpace() {
        return dataFreeSpace;
    }

    /**
     * Return the Storage Freespace property
     */
    public long getStorageFreeSpace() {
        return storageFreeSpace;
    }

    /**
     * Return the WebView app
     */
    public String getWebviewApp() {
        return webviewApp;
    }

    /**
     * Return the WebView Version
     */
    public String getWebviewVersion() {
        return webviewVersion;
    }

    /**
     * Return the Device Information
     */
    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Return the Os build
     */
    public String getPhoneOsBuild() {
        return phoneOsBuild;
    }

    /**
     * Return the OS Kernel version
     */
    public String getPhoneOsKernel() {
        return phoneOsKernel;
    }

    /**
     * Encode data into the HashMap
     */
    @Override
    protected void encodeData(Map<MessageTag, Object> hash) {
        // The map comes from MessageEncoder as a LinkedHashMap, so this put order is the property
        // order on the wire. Null fields are still put, and the encoder writes each one as a null
        // property instead of skipping it.
        hash.put(MessageTag.TAG_PHONE_NUMBER, phone);
        hash.put(MessageTag.TAG_ACCESS_TOKEN, accessToken);
        hash.put(MessageTag.TAG_PHONE_MANUFACTURER, phoneManufacturer);
        hash.put(MessageTag.TAG_PHONE_MODEL, phoneModel);
        hash.put(MessageTag.TAG_PHONE_OS_NAME, phoneOs);
        hash.put(MessageTag.TAG_PHONE_OS_VERSION, phoneOsVersion);
        hash.put(MessageTag.TAG_PHONE_APP_VERSION, phoneAppVersion);
        // A non-null Double is encoded as type 4, which the (Double) cast in decodeData reads
        // back.
        hash.put(MessageTag.TAG_SCREEN_SIZE, screenSize);
        hash.put(MessageTag.TAG_SCREEN_RESOLUTION, screenResolution);
        // firebaseStorage, appEscola and both free-space fields are primitive longs, autoboxed to
        // Long and written as type 3.
        hash.put(MessageTag.TAG_FIREBASE_STORAGE, firebaseStorage);
        hash.put(MessageTag.TAG_FIREBASE_TOKEN, firebaseToken);
        hash.put(MessageTag.TAG_APPLE_TOKEN, appleToken);
        hash.put(MessageTag.TAG_APP_ESCOLA, appEscola);
        hash.put(MessageTag.TAG_DEVICE_ID, deviceId);
        // Both the offset from DateUtils and the zone ID are sent, and decodeData prefers the ID.
        // This line and the TAG_TIMEZONE put both dereference timezone, so it must have been set
        // by the full constructor or by decodeData before encoding.
        hash.put(MessageTag.TAG_TIMEZONE_OFFSET, DateUtils.getTimeZoneOffSet(this.timezone));
        hash.put(MessageTag.TAG_LOCALE, locale);
        hash.put(MessageTag.TAG_TIMEZONE, timezone.getID());
        // The Skin object itself goes into the map, and MessageEncoder picks its wire form from
        // the interfaces Skin implements. decodeData casts it back with (Integer), so only an
        // int-typed value (type 2) round-trips.
        hash.put(MessageTag.TAG_SKIN, skin);
        hash.put(MessageTag.TAG_COUNTRY_CODE, countryCode);
        hash.put(MessageTag.TAG_DATA_FREE_SPACE, dataFreeSpace);
        hash.put(MessageTag.TAG_STORAGE_FREE_SPACE, storageFreeSpace);
        hash.put(MessageTag.TAG_WEBVIEW_APP, webviewApp);
        hash.put(MessageTag.TAG_WEBVIEW_VERSION, webviewVersion);
        hash.put(MessageTag.TAG_DEVICE_INFO, deviceInfo);
        hash.put(MessageTag.TAG_PHONE_OS_BUILD, phoneOsBuild);
        hash.put(MessageTag.TAG_PHONE_OS_KERNEL, phoneOsKernel);
    }

    /**
     * Decode data from the HashMap
     */
    @Override
    protected void decodeData(Map<MessageTag, Object> hash) {
        // Each (String) cast yields null when the tag is absent. It throws ClassCastException when
        // the tag arrived with another type, for example a type 2 int under TAG_PHONE_NUMBER.
        this.phone = (String) hash.get(MessageTag.TAG_PHONE_NUMBER);
        this.accessToken = (String) hash.get(MessageTag.TAG_ACCESS_TOKEN);
        this.phoneManufacturer = (String) hash.get(MessageTag.TAG_PHONE_MANUFACTURER);
        this.phoneModel = (String) hash.get(MessageTag.TAG_PHONE_MODEL);
        this.phoneOs = (String) hash.get(MessageTag.TAG_PHONE_OS_NAME);
        this.phoneOsVersion = (String) hash.get(MessageTag.TAG_PHONE_OS_VERSION);
        this.phoneAppVersion = (String) hash.get(MessageTag.TAG_PHONE_APP_VERSION);
        // A missing TAG_SCREEN_SIZE leaves screenSize null, and getScreenSize then returns null.
        this.screenSize = (Double) hash.get(MessageTag.TAG_SCREEN_SIZE);
        this.screenResolution = (String) hash.get(MessageTag.TAG_SCREEN_RESOLUTION);
        // This conversion is given an explicit 0L second argument, while appEscola and the
        // free-space fields use the one-argument form.
        this.firebaseStorage = NumberUtils.toLong(hash.get(MessageTag.TAG_FIREBASE_STORAGE), 0L);
        this.firebaseToken = (String) hash.get(MessageTag.TAG_FIREBASE_TOKEN);
        this.appleToken = (String) hash.get(MessageTag.TAG_APPLE_TOKEN);
        this.appEscola = NumberUtils.toLong(hash.get(MessageTag.TAG_APP_ESCOLA));
        this.deviceId = (String) hash.get(MessageTag.TAG_DEVICE_ID);
        this.locale = (String) hash.get(MessageTag.TAG_LOCALE);
        // The precedence is zone ID, then numeric offset, then this JVM's default.
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown ID such
        // as "Mars/Base" yields GMT rather than falling back to the offset.
        if(hash.containsKey(MessageTag.TAG_TIMEZONE)) {
            timezone = TimeZone.getTimeZone((String) hash.get(MessageTag.TAG_TIMEZONE));
        } else if(hash.containsKey(MessageTag.TAG_TIMEZONE_OFFSET)) {
            // The offset is cast to Integer, so this branch works only when the offset arrived as
            // a type 2 int; a Long (type 3) here throws ClassCastException.
            timezone = TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet((Integer) hash.get(MessageTag.TAG_TIMEZONE_OFFSET)));
        } else {
            timezone = TimeZone.getDefault();
        }

        // Skin.get receives the int that came over the wire. A message without TAG_SKIN gets
        // Skin.CLIP_ESCOLA rather than null.
        if(hash.containsKey(MessageTag.TAG_SKIN)){
            this.skin = Skin.get((Integer) hash.get(MessageTag.TAG_SKIN));
        } else{
            this.skin = Skin.CLIP_ESCOLA;
        }

        this.countryCode = (String) hash.get(MessageTag.TAG_COUNTRY_CODE);
        // The free-space values go through NumberUtils.toLong instead of a (Long) cast, so that
        // conversion decides how a value of another numeric type or a missing tag is handled.
        this.dataFreeSpace = NumberUtils.toLong(hash.get(MessageTag.TAG_DATA_FREE_SPACE));
        this.storageFreeSpace = NumberUtils.toLong(hash.get(MessageTag.TAG_STORAGE_FREE_SPACE));
        this.webviewApp = (String) hash.get(MessageTag.TAG_WEBVIEW_APP);
        this.webviewVersion = (String) hash.get(MessageTag.TAG_WEBVIEW_VERSION);
        this.deviceInfo = (String) hash.get(MessageTag.TAG_DEVICE_INFO);
        this.phoneOsBuild = (String) hash.get(MessageTag.TAG_PHONE_OS_BUILD);
        this.phoneOsKernel = (String) hash.get(MessageTag.TAG_PHONE_OS_KERNEL);
    }

    /**
     * Returns a string representation of the object
     *
     * @return String
     */
    @Override
    public String toString() {
        // Strings are quoted while numbers, the timezone and the skin are not, so a null string
        // field prints as phone='null' and a null screen size as screenSize=null.
        return "LoginMessage{" +
                "phone='" + phone + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", phoneManufacturer='" + phoneManufacturer + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", phoneOs='" + phoneOs + '\'' +
                ", phoneOsVersion='" + phoneOsVersion + '\'' +
                ", phoneAppVersion='" + phoneAppVersion + '\'' +
                ", screenSize=" + screenSize +
                ", screenResolution='" + screenResolution + '\'' +
                ", firebaseStorage=" + firebaseStorage +
                ", firebaseToken='" + firebaseToken + '\'' +
                ", appleToken='" + appleToken + '\'' +
                ", appEscola=" + appEscola +
                ", deviceId='" + deviceId + '\'' +
                ", timezone=" + timezone +
                ", locale='" + locale + '\'' +
                ", skin=" + skin +
                ", countryCode='" + countryCode + '\'' +
                ", dataFreeSpace=" + dataFreeSpace +
                ", storageFreeSpace=" + storageFreeSpace +
                ", webviewApp='" + webviewApp + '\'' +
                ", webviewVersion='" + webviewVersion + '\'' +
                ", deviceInfo='" + deviceInfo + '\'' +
                ", phoneOsBuild='" + phoneOsBuild + '\'' +
                ", phoneOsKernel='" + phoneOsKernel + '\'' +
                '}';
    }

    /**
     * Returns if logged user is needed to send this message.
     */
    @Override
    public boolean isLoginRequired() {
        // Always false, so sending a LOGIN message does not depend on a user already being logged
        // in.
        return false;
    }
}
