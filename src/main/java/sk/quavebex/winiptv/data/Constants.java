/*
 * Shared constants: API login defaults and server address, date format patterns, SharedPreferences
 * key names, archive paging and animation values, and archive item type codes.
 */
package sk.quavebex.winiptv.data;

public class Constants {
    // API credentials
    public static final String LOGIN = "#register";
    public static final String PASSWORD = "YOUR_API_PASSWORD";

    //API variables
    public static final String DEFAULT_API_IP = "203.0.113.11:180";
    /**
     * Used by Channel.createFragments to parse fragment dates. Z matches a numeric offset such as
     * +0100, so the parsed strings must carry one.
     */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String SMALL_EPG_DATE_FORMAT = "EEE, d.MMM";

    //shared preferences variables
    public static final String PREF_PARENTAL_CONTROL_PIN = "lockPin";
    public static final String PREF_ACTIVE_LOCK = "activeLock";
    public static final String PREF_REGISTERED = "registered";
    public static final String PREF_USER_REGISTERED = "user_registration";
    public static final String PREF_USERNAME = "username";
    public static final String PREF_MAXIM_REG = "maximReg";
    public static final String PREF_PASSWORD = "password";
    public static final String PREF_API_IP = "apiIp";
    public static final String PREF_TV_ORDER = "channelsTvOrder";
    public static final String PREF_CAM_ORDER = "channelsCamOrder";
    public static final String PREF_RADIO_ORDER = "channelsRadioOrder";
    public static final String PREF_DEF_STREAM_QUALITY = "DefaultStreamQuality";

    public static final int ARCHIVE_DOWNLOAD_LIMIT = 20;
    public static final int BIG_ARCHIVE_ANIMATION_SPEED = 250;

    //archive item types
    static final int ARCHIVE_ITEM_TYPE_SERIES = 0;
    static final int ARCHIVE_ITEM_TYPE_SEASON = 1;
    public static final int ARCHIVE_ITEM_TYPE_PLAYABLE = 2;
}
