/*
 * Holds the shared vocabulary for the Norverex protocols as compile-time constants: upper-case
 * command and header names, lower-case keys for nested data maps, integer data-map indexes, and
 * single-bit capability flags. The interface has no methods, so classes either name the fields
 * directly or implement the interface to use them unqualified. Every field is a static final
 * String or int set from a constant expression, so javac copies each value into the classes that
 * use it, and an edited value only reaches classes compiled again afterwards. Some distinct names
 * share one value, such as COUNT and V2_COUNT, so a switch over these strings cannot list both as
 * case labels.
 */
package com.norverex.core.integration.jswitch;

/**
 * Provides all the constants that are required for the Norverex protocols, both
 * http and the text over tcp J-switch protocol.
 */
public interface ProtocolConstants {
	
	/**
	 * Values in this upper-case block keep exact spelling and separators. Some join words with a
	 * hyphen, as here, and others with a space, as GROUP_UNSUB does, and String.equals treats the
	 * two forms as different text.
	 */
	public static final String APP_TYPE = "APP-TYPE";

	public static final String REASON = "REASON";

	public static final String ACCEPTED = "ACCEPTED";

	/**
	 * HIST is also the last word of MESG HIST, so a suffix test on this value would match both
	 * strings.
	 */
	public static final String HIST = "HIST";

	public static final String GHOSTED = "GHOSTED";

	public static final String T = "T";

	public static final String P = "P";

	public static final String IGNORE = "IGNORE";

	public static final String UNSET = "UNSET";

	/**
	 * GROUP is a prefix of this value and of GROUP SUBSCRIBE, GROUP ADMIN, GROUP CREATE, GROUP
	 * UPDATE and GROUP INVITE, so only a whole-string equality test tells these apart.
	 */
	public static final String GROUP_UNSUB = "GROUP UNSUB";

	public static final String ID = "ID";

	public static final String LAST = "LAST";

	public static final String REMOVE = "REMOVE";

	public static final String ZONE = "ZONE";

	/** CONTENT-LENGTH */
    public static final String CONTENT_LENGTH = "CONTENT-LENGTH";

    /** TOTAL-LENGTH */
    public static final String TOTAL_LENGTH = "TOTAL-LENGTH";

    /** CONTENT-TYPE */
    public static final String CONTENT_TYPE = "CONTENT-TYPE";

    /** SOURCE-USERNAME */
    public static final String SOURCE_USERNAME = "SOURCE-USERNAME";

    /** TIMESTAMP */
    public static final String TIMESTAMP = "TIMESTAMP";

    /** SOURCE-ID */
    public static final String SOURCE_ID = "SOURCE-ID";

    /** GROUP_ID */
    public static final String GROUP_ID = "GROUP-ID";

    /** REQUEST_ID */
    public static final String REQUEST_ID = "REQUEST-ID";

    /** PROVIF_QUERY */
    public static final String PROVIF_QUERY = "PROVIF QUERY";
    
    
    /** VERSION_DATA */
    public static final String VERSION_DATA = "VERSION-DATA";    
    /** RESPONSE_ID */
    public static final String RESPONSE_ID = "RESPONSE-ID";

    /** RESPONSE */
    public static final String RESPONSE = "RESPONSE";

    /** WHAT */
    public static final String WHAT = "WHAT";

    /** TARGET-ID */
    public static final String TARGET_ID = "TARGET-ID";

    /** TARGET-TYPE */
    public static final String TARGET_TYPE = "TARGET-TYPE";

    /** LOGON_FAILED */
    public static final String LOGON_FAILED = "LOGON FAILED";

    /** SIZE */
    public static final String SIZE = "SIZE";

    /** MESG */
    public static final String MESG = "MESG";

    /** MESG-ID */
    public static final String MESG_ID = "MESG-ID";

    /** MESG STORED */
    public static final String MESG_STORED = "MESG STORED";

    /** MESG-TARGET */
    public static final String MESG_TARGET = "MESG-TARGET";

    /** MESG HIST */
    public static final String MESG_HIST = "MESG HIST";

    /** TRANS-ID */
    public static final String TRANS_ID = "TRANS-ID";

    /** PRIVATE */
    public static final String PRIVATE = "PRIVATE";

    /** INCLUDE-SELF */
    public static final String INCLUDE_SELF = "INCLUDE-SELF";

    /** ACTION */
    public static final String ACTION = "ACTION";

    /** LAST_ONLINE */
    public static final String LAST_ONLINE = "LAST-ONLINE";

    /** ICON */
    public static final String ICON = "ICON";

    /** HTTP_STATUS_MESSAGE */
    public static final String HTTP_STATUS_MESSAGE = "HTTP_STATUS_MESSAGE";

    /** HTTP_STATUS_CODE */
    public static final String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";

    /** HTTP_VERSION */
    public static final String HTTP_VERSION = "HTTP_VERSION";

    /** HTTP_PREFIX */
    public static final String HTTP_PREFIX = "HTTP";

    /** LOGON */
    public static final String LOGON = "LOGON";

    /** SESSION-START */
    public static final String SESSION_START = "SESSION-START";

    /** CLIENT-VERSION */
    public static final String CLIENT_VERSION = "CLIENT-VERSION";

    /** CLIENT_ID */
    public static final String CLIENT_ID = "CLIENT-ID";
    
    /** APP_IDENTIFIER */
    public static final String APP_IDENTIFIER = "APP-IDENTIFIER";

    /** PROTOCOL-VERSION */
    public static final String PROTOCOL_VERSION = "PROTOCOL-VERSION";

    /** AUTH */
    public static final String AUTH = "AUTH";

    /** X-PAX-USER-ID */
    public static final String XPAX_ID = "X-PAX-USER-ID";

    /** UTF-8 */
    public static final String UTF_8 = "UTF-8";
    
    /** AD_ACTION */
    public static final String ADVERT_ACTION = "AD_ACTION";
    
    /** ADVERT-URL */
    public static final String ADVERT_URL = "ADVERT-URL";
    
    /** IMP-ID */
    public static final String ADVERT_IMP_ID = "IMP-ID";
    
    /** GROUP SUBSCRIBE */
    public static final String GROUP_SUBSCRIBE = "GROUP SUBSCRIBE";

    /** SUB-ID */
    public static final String SUB_ID = "SUB-ID";

    /** ONLINE-STATUS */
    public static final String ONLINE_STATUS = "ONLINE-STATUS";

    /** GROUP */
    public static final String GROUP = "GROUP";

    /** NICKNAME */
    public static final String NICKNAME = "NICKNAME";

    /** CONTACT */
    public static final String CONTACT = "CONTACT";

    /** CONTACT DETAIL */
    public static final String CONTACT_DETAIL = "CONTACT DETAIL";

    /** CONTACT-ID */
    public static final String CONTACT_ID = "CONTACT-ID";

    /** CONTACT_ADD */
    public static final String CONTACT_ADD = "CONTACT ADD";
    
    /** CONTACT_UPDATE */
    public static final String CONTACT_UPDATE = "CONTACT UPDATE";

    /** CONTACT_ADD_RESP */
    public static final String CONTACT_ADD_RESP = "CONTACT ADD RESP";

    /** FROM-GROUP */
    public static final String FROM_GROUP = "FROM-GROUP";
    
    /** FROM-PRIVATE */
    public static final String FROM_PRIVATE = "FROM-PRIVATE";

    /** COUNT */
    public static final String COUNT = "COUNT";

    /** OPERATOR */
    public static final String OPERATOR = "OPERATOR";
    
    /** UNKNOWN */
    public static final String UNKNOWN = "UNKNOWN";

    /** PING_INTERVAL */
    public static final String V2_PING_INTERVAL = "I";

    /** PING_COLLATE_INTERVAL */
    public static final String V2_PING_COLLATE_INTERVAL = "Collate-Interval";

    /** V2 */
    public static final String V2 = "2.0";

    /** HTTP_SEPARATOR */
    public static final String HTTP_SEPARATOR = ":";

    /** BYE */
    public static final String V2_BYE = "BYE";

    /** UPGRADE-DESC */
    public static final String UPGRADE_DESC = "UPGRADE-DESC";

    /** MANDATORY-UPGRADE */
    public static final String MANDATORY_UPGRADE = "MANDATORY-UPGRADE";

    /** EXTRA-INFO */
    public static final String V2_EXTRA_INFO = "EXTRA-INFO";

    /** CAPABILITES */
    public static final String V2_CAPABILITES = "CAPABILITIES";

    /** COMPRESSION */
    public static final String V2_COMPRESSION = "COMPRESSION";

    /** COUNT */
    public static final String V2_COUNT = "COUNT";
    
    /** STAY-CONNECTED*/
    public static final String V2_STAY_CONNECTED="STAY-CONNECTED";

    /** HTC **/
    public static final String HTC="htc";
    
    /** LG **/
    public static final String LG="lg";
    
    /** MOTOROLA **/
    public static final String MOTOROLA="motorola";

    /** LGTOUCH **/
    public static final String LGTOUCH="lgtouch";
    
    /** SAMSUNG **/
    public static final String SAMSUNG="samsung";

	/** SAGEM_HUAWEI **/
	public static final String SAGEMHUAWEI="sagem-huawei";
	
	/** NOKIA_QWERTY **/
	public static final String NOKIAQWERTY="nokiaqwerty";

	
    /** SONYERICSSONTOUCH **/
    public static final String SONYERICSSONTOUCH="sonyericssontouch";
    
    /** SONYERICSSON **/
    public static final String SONYERICSSON="sonyericsson";
    
    /** NOKIA60 **/
    public static final String NOKIA60="nokia60";
    
    /** NOKIA40 **/
    public static final String NOKIA40="nokia40";

    /** BLACKBERRY **/
    public static final String BLACKBERRY="blackberry";
    
    /** GENERIC **/
    public static final String GENERIC="generic";

    /** The time in seconds to keep a session valid. */
    public static final int DEFAULT_SESSION_TIMEOUT_SEC = 60 * 60;
    
    /**
     * The field name and the value differ. The text to match is URL QUERY, which also starts with
     * the text held by V2_URL.
     */
    public static final String URLIF_QUERY = "URL QUERY";
    
    /**
     * SUB PROFILE, the value of SUB_PROFILE, is a prefix of this value, of SUB PROFILE UPDATE and
     * of V2_SUB_PROFILE_QUERY. SUB PROFILE QUERY is in turn a prefix of this value, so
     * startsWith(V2_SUB_PROFILE_QUERY) is true both for the query text and for this result text.
     */
    public static final String SUB_PROFILE_QUERY_RESULT = "SUB PROFILE QUERY RESULT";
    
    public static final String SUB_PROFILE = "SUB PROFILE";

    /** V2 */
    public static final String V2_PLS_SUBMIT = "PLS SUBMIT";

    /** RK */
    public static final String V2_RK = "RK";

    /** AVATAR */
    public static final String AVATAR = "AVATAR";

    /**  Redirect Count */
    public static final String REDIRECT_COUNT = "REDIRECT-COUNT";

    /** V2 */
    public static final String V2_PLS_LOC = "PLS LOC";

    /** V2 */
    public static final String V2_REG = "REG";

    /** V2 */
    public static final String V2_STAT_HEADER = "STAT";

    /** V2 */
    public static final String V2_STAT_COMMAND = "STAT";

    /** V2 */
    public static final String V2_NOTIFY = "NOTIFY";

    /** V2 */
    public static final String V2_PS = "PS";

    /**
     * The underscore spelling matches HTTP_STATUS_CODE, HTTP_STATUS_MESSAGE and HTTP_VERSION
     * rather than the hyphenated protocol keys.
     */
    public static final String HTTP_BODY = "HTTP_BODY";
    
    /**
     * Carriage return followed by line feed is two characters, and two bytes in UTF-8. A line of
     * 20 characters plus this terminator therefore takes 20 + 2 = 22.
     */
    public static final String HTTP_CRNL = "\r\n";

	public static final String SUB_PROFILE_UPDATE = "SUB PROFILE UPDATE";
	

	/**
	 * BRIDGE REGISTER is a prefix of BRIDGE REGISTER CANCEL and BRIDGE REGISTER FIELDS, and BRIDGE
	 * CONTACT is a prefix of the two CONTACT ADD values below it. These names need exact matching
	 * rather than prefix tests.
	 */
	public static final String BRIDGE_REGISTER = "BRIDGE REGISTER";
	public static final String BRIDGE_REGISTER_CANCEL = "BRIDGE REGISTER CANCEL";
	public static final String BRIDGE_REGISTER_FIELDS = "BRIDGE REGISTER FIELDS";
	public static final String BRIDGE_CONTACT = "BRIDGE CONTACT";
	public static final String BRIDGE_CONTACT_ADD = "BRIDGE CONTACT ADD";
	public static final String BRIDGE_CONTACT_ADD_RESP = "BRIDGE CONTACT ADD RESP";
	public static final String BRIDGE_CHAT_CONTACT = "BRIDGE CHAT CONTACT";
	public static final String BRIDGE_MESG = "BRIDGE MESG";
	public static final String BRIDGE_ON = "BRIDGE ON";
	public static final String BRIDGE_OFF = "BRIDGE OFF";
	public static final String BRIDGE_UPDATE = "BRIDGE UPDATE";
	/**
	 * BALANCE is a prefix of both BALANCE QUERY strings and of BALANCE CHANGED, the same prefix
	 * pattern as the bridge names above.
	 */
	public static final String BALANCE_QUERY = "BALANCE QUERY";
	public static final String BALANCE_QUERY_RESULT = "BALANCE QUERY RESULT";
	public static final String BALANCE = "BALANCE";
	public static final String BRIDGE_TYPE = "BRIDGE-TYPE";
	public static final String BRIDGE_ID = "BRIDGE-ID";
	/**
	 * Unlike its neighbours this value has no BRIDGE prefix, so it is the bare text USERNAME.
	 */
	public static final String BRIDGE_USERNAME = "USERNAME";
	public static final String V2_SUB_PROFILE_QUERY = "SUB PROFILE QUERY";
	public static final String V2_URL = "URL";
	public static final String STATUS = "STATUS";
	public static final String NAME = "NAME";
	public static final String TYPE = "TYPE";
	public static final String BALANCE_CHANGED = "BALANCE CHANGED";
	
    
    /** DATAMAP_NONE */
    public static final int DATAMAP_NONE = 0;
    
    /** DATAMAP_LONGDESC */
    public static final int DATAMAP_LONGDESC = 1;
    
    /** DATAMAP_LOCKED */
    public static final int DATAMAP_LOCKED = 2;

    /** DATAMAP_DISCOVERABILITY */
    public static final int DATAMAP_DISCOVERABILITY = 3;
    
    /** DATAMAP_CONSENT */
    public static final int DATAMAP_CONSENT = 4;
    
    /**
     * The integer DATAMAP indexes run without gaps from DATAMAP_NONE at 0 to
     * DATAMAP_ANONYMOUS_LISTENERS at 26, 27 values in all. A table indexed by them needs length 26
     * + 1 = 27, and the next free index is 27.
     */
    public static final int DATAMAP_LANGID = 5;
    
    public static final int DATAMAP_PAYTIER = 6;
    
    public static final int DATAMAP_PAYPERIOD = 7;
    
    public static final int DATAMAP_AVATAR = 8;
    
    public static final int DATAMAP_LATITUDE = 9;
    
    public static final int DATAMAP_LONGITUDE = 10;
    
    public static final int DATAMAP_PREMIUM = 11;
    
    public static final int DATAMAP_PERMANENT = 12;
    
    public static final int DATAMAP_ADULT = 13;
    
    public static final int DATAMAP_WEIGHT = 14;
    
    /**
     * The five TAG indexes take 15 to 19 and the five CATEGORY indexes take 20 to 24, so TAGn is
     * 14 + n and CATEGORYn is 19 + n. For example, TAG3 is 14 + 3 = 17.
     */
    public static final int DATAMAP_TAG1 = 15;
    
    public static final int DATAMAP_TAG2 = 16;
    
    public static final int DATAMAP_TAG3 = 17;
    
    public static final int DATAMAP_TAG4 = 18;
    
    public static final int DATAMAP_TAG5 = 19;
    
    public static final int DATAMAP_CATEGORY1 = 20;
    
    public static final int DATAMAP_CATEGORY2 = 21;
    
    public static final int DATAMAP_CATEGORY3 = 22;
    
    public static final int DATAMAP_CATEGORY4 = 23;
    
    public static final int DATAMAP_CATEGORY5 = 24;
    
    public static final int DATAMAP_ENTRY_LEVEL = 25;
    
    public static final int DATAMAP_ANONYMOUS_LISTENERS = 26;

    /**
     * These lower-case strings form a set separate from the integer DATAMAP indexes above. The
     * text type here is also held by DATAMAP_BRIDGE_FIELD_TYPE, so either name yields the same
     * key.
     */
    public static final String DATAMAP_U = "u";
    public static final String DATAMAP_A = "a";
    public static final String DATAMAP_TYPE = "type";
    
    public static final String DATAMAP_DATA = "data";
    public static final String DATAMAP_HEADERS = "headers";
    public static final String DATAMAP_PARAMETERS = "parameters";
    public static final String DATAMAP_OWNER = "owner";
    public static final String DATAMAP_USERNAME = "username";
    public static final String DATAMAP_NICKNAME = "nickname";
    public static final String DATAMAP_AREA = "area";
    public static final String DATAMAP_COUNTRY = "country";
    /**
     * lon and lat here hold the same text as DATAMAP_EXT_LOC_LON and DATAMAP_EXT_LOC_LAT, and
     * country above equals DATAMAP_EXT_LOC_COUNTRY.
     */
    public static final String DATAMAP_LON = "lon";
    public static final String DATAMAP_LAT = "lat";
    public static final String DATAMAP_STATUS = "status";
    public static final String DATAMAP_SPOKEN_LANG = "lang";
    public static final String DATAMAP_BODY = "body";
    public static final String DATAMAP_MESG = "mesg";
    public static final String DATAMAP_URL = "url";
    public static final String DATAMAP_ACTION = "action";
    public static final String DATAMAP_ATTRIBUTES="attributes";

    public static final String DATAMAP_ENABLED="enabled";

    /**
     * 1000 lies outside both the ±90 latitude range and the ±180 longitude range in degrees, so a
     * stored 1000 cannot be confused with a real position.
     */
    public static final int DEFAULT_LONLAT_VALUE = 1000;
    
    /**
     * -1 is below zero, so it cannot collide with any non-negative accuracy figure.
     */
    public static final int DEFAULT_ACCURACY_VALUE = -1;
    
    public static final String DATAMAP_PRIVILEGES="privileges";

	public static final String DATAMAP_REPUTATION = "rep";

	public static final String DATAMAP_BRIDGE_ID = "bridgeid";

	/**
	 * The field name says BRIDGE_NAME, but the text is service, just as DATAMAP_SUPPORTED_BRIDGES
	 * uses supported_services. Map lookups see only these texts, not the field names.
	 */
	public static final String DATAMAP_BRIDGE_NAME = "service";

	public static final String DATAMAP_BRIDGE = "bridge";

	public static final String DATAMAP_BRIDGE_TYPE = "bridge-type";


	/**
	 * Holds desc, the same text as DATAMAP_DESC, so both names address one key.
	 */
	public static final String DATAMAP_BRIDGE_DESCRIPTION = "desc";

	public static final String DATAMAP_CONTACT_ADD = "contact_add";

	public static final String DATAMAP_SUPPORTED_BRIDGES = "supported_services";

	/**
	 * A one-character String, not the int 1, so it compares against values held as text.
	 */
	public static final String DATAMAP_ONE = "1";

	public static final String DATAMAP_SRC = "src";

	public static final String DATAMAP_CONTACT_ID = "contact-id";

	public static final String DATAMAP_STATE = "state";

	public static final String DATAMAP_TIME = "time";

	public static final String DATAMAP_DESC = "desc";

	/**
	 * 14 is binary 1110: the 2, 4 and 8 bits are set and the 1 bit is clear.
	 */
	public static final int DEFAULT_ACL_VALUE = 14;

	public static final String DATAMAP_ATTRIBUTE_TYPE = "attribute_type";

	public static final String DATAMAP_CAPABILITIES = "capabilities";

	public static final String DATAMAP_DEVICE_TYPE = "device-type";

	public static final String DATAMAP_ONLINE_STATUS = "online-status";

	public static final String DATAMAP_CONTACTS = "contacts";


	/**
	 * This is DATAMAP_CONTACTS with a leading dot, in the same dotted form as user_data.ext.
	 * Appending it to user_data gives user_data.contacts.
	 */
	public static final String DATAMAP_DOT_CONTACTS = ".contacts";

	public static final String DATAMAP_CONTACTS_BLOCKED = "blocked";


	public static final String DATAMAP_GROUP_ID = "group-id";


	public static final String DATAMAP_GROUP_SUB = "group_sub";


	public static final String DATAMAP_GROUP_MISSED_MESSAGES = "gmissed";


	public static final String DATAMAP_SUB_ID = "sub-id";


	/**
	 * A three-part dotted key: user_data, then extbridge, then pending. Its first part is shared
	 * with DATAMAP_EXT_PROFILE and DATAMAP_USER_DATA_LOC.
	 */
	public static final String DATAMAP_EXTBRIDGE_PENDING =
		"user_data.extbridge.pending";


	public static final String DATAMAP_EXTBRIDGE_F_REQ = "f_req";

	public static final String DESC = "DESC";

	public static final String DESC_CHAT_GROUP = "Chat group";

	public static final String CHAT_ID = "CHAT-ID";

	public static final String ENCRYPTION_TYPE = "ENCRYPTION-TYPE";

	/**
	 * Each CAPS value is one distinct bit, so flags combine with bitwise OR and are tested with
	 * AND. For example, CAPS_COMPRESSION | CAPS_USER_DATA is 0x5; (0x5 & CAPS_USER_DATA) != 0,
	 * while (0x5 & CAPS_PREMIUM) == 0.
	 */
	public static final int CAPS_COMPRESSION = 0x00000001;

	/**
	 * 0x00080000 is bit 19, the highest CAPS bit here. Bits 0 to 19 are all taken across the
	 * declarations, which are not in bit order, so a new flag would start at 0x00100000.
	 */
	public static final int CAPS_SUPPORTS_CHUNKED_PACKETS
		= 0x00080000;

	public static final int CAPS_SEND_BRIDGE_HIST_V0 = 0x00000002;

	/** User-Data */
	public static final int CAPS_USER_DATA = 0x00000004;

	public static final int CAPS_SPAM_FILTER = 0x00000008;

	/** Premium */
	public static final int CAPS_PREMIUM = 0x00000010;

	/** No_Pic_Voice */
	public static final int CAPS_NO_PIC_VOICE = 0x00000020;

	/** No_Grp_Msg */
	public static final int CAPS_NO_GRP_MSG = 0x00000040;

	/** Bridge History v1. */
	public static final int CAPS_BRIDGE_HISTORY_V1 = 0x00000080;

	public static final int CAPS_DEV = 0x00000100;

	public static final int CAPS_SUPPORTS_REDIRECT
		= 0x00040000;

	public static final String DATAMAP_LOCALNAME = "localname";

	public static final int CAPS_CRACKED = 0x00000200;

	/** Show-Adverts */
	public static final int CAPS_ADS = 0x00000400;

	public static final String DATAMAP_DOMAIN = "domain";
	
	public static final int CAPS_MEDIA_AS_LINK = 0x00000800;

	public static final int CAPS_CONTACT_MESGS_ONLY = 0x00001000;

	public static final int CAPS_CHUNK_PROFILE = 0x00002000;

	public static final int CAPS_TINY_PUSH_ENABLED = 0x00004000;

	public static final int CAPS_CAN_READ_THROTTLE = 0x00008000;

	public static final int CAPS_DISCRAD_CONTACTS = 0x00020000;

	/**
	 * Bit 16 is lower in value than bit 17 but is declared after CAPS_DISCRAD_CONTACTS, so check
	 * values, not declaration order, when looking for a free bit.
	 */
	public static final int CAPS_PROTOCOL_ENCRYPTION = 0x00010000;

	public static final String GROUP_ADMIN = "GROUP ADMIN";

	public static final String GROUP_CREATE = "GROUP CREATE";

	/**
	 * These are consecutive integer codes 0 and 1, not bit flags. The 1 here equals
	 * CAPS_COMPRESSION numerically, but the two have no link.
	 */
	public static final int GROUP_UPDATE_TYPE_ADD = 0;

	public static final int GROUP_UPDATE_TYPE_REMOVE = 1;

	public static final String GROUP_UPDATE = "GROUP UPDATE";

	public static final String GROUP_INVITE = "GROUP INVITE";

	public static final String DATAMAP_EXT_PROFILE = "user_data.ext";

	public static final String DATAMAP_EXT_SEX = "sex";

	public static final String DATAMAP_EXT_RELSTATUS = "relstatus";

	public static final String DATAMAP_EXT_LOC_ACCURACY = "accuracy";

	public static final String DATAMAP_EXT_AFTER = "after";

	public static final String DATAMAP_EXT_DOB_FLAGS = "dob_flags";

	/**
	 * The three DOB keys are declared day, year, month, and they share the dob_ prefix with
	 * DATAMAP_EXT_DOB_FLAGS.
	 */
	public static final String DATAMAP_EXT_DOB_DAY = "dob_d"; 

	public static final String DATAMAP_EXT_DOB_YEAR = "dob_y"; 

	public static final String DATAMAP_EXT_DOB_MONTH = "dob_m"; 

	public static final String DATAMAP_EXT_NAME1 = "name1";

	public static final String DATAMAP_EXT_NAME2 = "name2";

	public static final String DATAMAP_EXT_NAME3 = "name3";

	public static final String DATAMAP_EXT_UTC_OFFSET = "utc_offset";

	/**
	 * country here, and lon, lat and name below, repeat the texts of DATAMAP_COUNTRY, DATAMAP_LON,
	 * DATAMAP_LAT and DATAMAP_NAME, so one string serves both sets of names.
	 */
	public static final String DATAMAP_EXT_LOC_COUNTRY = "country";

	public static final String DATAMAP_EXT_LOC_HOME = "home"; 

	public static final String DATAMAP_EXT_LOC_NAME = "name";

	public static final String DATAMAP_EXT_LOC_LON = "lon";

	public static final String DATAMAP_EXT_LOC_LAT = "lat";

	public static final String DATAMAP_EXT_URLS = "urls";

	public static final String DATAMAP_EXT_TAGS = "tags";

	public static final String DATAMAP_EXT_ABOUT = "about";

	/**
	 * Icon-Id mixes case and uses a hyphen, unlike the lower-case keys around it. String.equals is
	 * case-sensitive, so icon-id would not match.
	 */
	public static final String DATAMAP_ICON_ID = "Icon-Id";

	public static final String DATAMAP_ICON_CHECKSUM = "checksum";

	public static final String DATAMAP_USER_DATA_LOC = "user_data.loc";

	public static final String DATAMAP_SEARCH_OPT_OUT = "optout";

	/**
	 * These four field texts start with a capital letter, while the field attribute keys from
	 * label to regex are lower-case.
	 */
	public static final String DATAMAP_BRIDGE_FIELD_PROTOCOL = "Protocol";

	public static final String DATAMAP_BRIDGE_FIELD_USERNAME = "Username";

	public static final String DATAMAP_BRIDGE_FIELD_PASSWORD = "Password";

	public static final String DATAMAP_BRIDGE_FIELD_ENCRYPTION = "Encryption";

	public static final String DATAMAP_LOC = "loc";

	public static final String DATAMAP_ACCURACY = "accuracy";

	public static final String DATAMAP_BRIDGE_FIELD_LABEL = "label";

	public static final String DATAMAP_BRIDGE_FIELD_VALUE = "value";

	public static final String DATAMAP_BRIDGE_FIELD_POSITION = "pos";

	public static final String DATAMAP_BRIDGE_FIELD_TYPE = "type";

	public static final String DATAMAP_BRIDGE_FIELD_REQUIRED = "required";

	public static final String DATAMAP_BRIDGE_FIELD_DEFAULT = "default";

	public static final String DATAMAP_BRIDGE_FIELD_REGEX = "regex";

	/**
	 * This is DATAMAP_USER_ACL followed by .ext, the same pattern that turns user_data into
	 * DATAMAP_EXT_PROFILE.
	 */
	public static final String DATAMAP_EXT_ACL = "user_acl.ext";

	public static final String DATAMAP_NAME = "name";

	public static final String DATAMAP_BRIDGE_CAPABILITIES = "capability";

	public static final String DATAMAP_BRIDGE_AVATAR_HEIGHT = "avatar-height";

	public static final String DATAMAP_BRIDGE_AVATAR_WIDTH = "avatar-width";

	public static final String DATAMAP_BRIDGE_AVATAR_TYPE = "avatar-type";

	public static final String DATAMAP_USER_ACL = "user_acl";

	/**
	 * checksum_list differs from DATAMAP_ICON_CHECKSUM only by the _list suffix, so the shorter
	 * key is a prefix of this one.
	 */
	public static final String DATAMAP_ICON_CHECKSUM_LIST
		= "checksum_list";

	/**
	 * Upper-case and hyphenated, like REQUEST-ID and TRANS-ID near the top.
	 */
	public static final String CORRELATION_ID = "CORRELATION-ID";
}
