/*
 * Holds string keys, default values and broadcast action names, split by area into nested
 * interfaces: setting names, session defaults and event names, feedback broadcast actions and
 * extra keys, notification payload keys, and notification action extras. None of it has behaviour,
 * so the rules that matter are the exact string values and the enum's declaration order.
 */
package com.ibm.mce.sdk.api;

/**
 * sdk constants used both internally by the sdk and externally by customers
 */
public interface Constants {
    /** The copyright. */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

    /**
     * Fields of an interface are implicitly public, static and final. These string literals are
     * compile-time constants that get copied into code compiled against them, so a changed value
     * reaches a caller only after that caller is recompiled.
     */
    interface Metadata {
        String APP_KEY = "mceAppKey";
        String SENDER_ID = "mceSenderId";

        String INVALIDATE_EXISTING_USER = "invalidateExistingUser";
        String AUTO_REINITIALIZE = "autoReinitialize";

        String SESSION_ENABLED = "mceSessionEnabled";
        String SESSION_DURATION = "mceSessionDuration";

        /**
         * The string value does not always follow the constant name: LOG_LEVEL is "loglevel" and
         * LOG_TO_FILE is "logfile", so search by the value when tracing where a setting is read.
         */
        String LOG_LEVEL = "loglevel";
        String LOG_TO_FILE = "logfile";

        String LOG_ITERATIONS = "logIterations";
        String LOG_BUFFER_SIZE = "logBufferSize";
        String LOG_ITERATION_DURATION = "logIterationDurationInHours";

        String SERVER = "mceServer";

        String EVENTS_INTERVAL = "eventsInterval";

        String USE_IN_MEMORY_IMAGE_CACHE = "useInMemoryImageCache";
        String USE_FILE_IMAGE_CACHE = "useFileImageCache";
        String IN_MEMORY_IMAGE_CACHE_CAPACITY_IN_MB = "inMemoryImageCacheCapacityInMB";
        String FILE_IMAGE_CACHE_CAPACITY_IN_MB = "fileImageCacheCapacityInMB";

        String GROUP_NOTIFICATIONS_BY_ATTRIBUTION = "groupNotificationsByAttribution";

        /**
         * REF_AREA_RADIUS maps to "syncRadius", which shares its prefix with SYNC_INTERVAL rather
         * than echoing the constant name.
         */
        String REF_AREA_RADIUS = "syncRadius";
        String SYNC_INTERVAL = "syncInterval";
        String MAX_WAKE_LOCKS_PER_HOUR = "maxWakeLocksPerHour";

        String LOCATIONS_SEARCH_RADIUS = "locationsSearchRadius";
        String MIN_LOCATIONS_FOR_SEARCH = "minLocationsForSearch";
        String MAX_LOCATIONS_FOR_SEARCH = "maxLocationsForSearch";

        String LOCATION_RESPONSIVENESS = "locationResponsiveness";

        String BEACON_FOREGROUND_SCAN_DURATION = "beaconForegroundScanDuration";
        String BEACON_FOREGROUND_SCAN_INTERVAL = "beaconForegroundScanInterval";
        String BEACON_BACKGROUND_SCAN_DURATION = "beaconBackgroundScanDuration";
        String BEACON_BACKGROUND_SCAN_INTERVAL = "beaconBackgroundScanInterval";
        /**
         * BEACONS_UUID is the bare key "uuid", unlike the beacon scan keys above it.
         */
        String BEACONS_UUID = "uuid";

        String PROVIDER_PREFERENCES = "providerPreferences";

        String MESSAGING_SERVICE = "messagingService";

        String AUTO_INITIALIZE = "autoInitialize";

        /**
         * The database values share a short "db" prefix even though the constant names spell out
         * DATABASE, ENCRYPTION and KEY.
         */
        String DATABASE_IMPL = "dbImpl";
        String ENCRYPTION_PROVIDER_IMPL = "dbEncryptionProvider";
        String KEY_GENERATOR_IMPL = "dbKeyGenerator";
        String DATABASE_ENCRYPTED = "dbEncrypted";
        String DATABASE_KEY_ROTATION_INTERVAL_IN_DAYS = "dbKeyRotationIntervalInDays";
    }

    /**
     * DEFAULT_SESSION_DURATION_IN_MINUTES is in minutes, so 20 becomes 20 * 60 * 1000 = 1200000
     * when a caller needs milliseconds.
     */
    interface Session {
        /**
         * The default session duration in minutes
         */
        int DEFAULT_SESSION_DURATION_IN_MINUTES = 20;

        /**
         * The default setting for session tracking
         */
        boolean DEFAULT_SESSION_TRACKING_ENABLED = true;

        /**
         * These event names are plain camel-case strings, without the dotted prefix used by the
         * Feedback extras.
         */
        String SESSION_START_EVENT_NAME = "sessionStarted";
        String SESSION_END_EVENT_NAME = "sessionEnded";
    }

    interface Feedback {
        /**
         * The intent action and every broadcast extra key below start with "com.ibm.mce.sdk.",
         * while BROADCAST_KEY is a bare name.
         */
        String BROADCAST_INTENT = "com.ibm.mce.sdk.NOTIFIER";
        String BROADCAST_KEY = "FEEDBACK_KEY";

        // broadcast actions
        enum BroadcastAction {
            /**
             * Each constant's ordinal() and its position in values() follow declaration order, so
             * inserting a name anywhere but the end shifts the ordinals after it. valueOf(String)
             * matches the exact constant name, so renaming one stops the old spelling from
             * resolving.
             */
            MESSAGE_RECEIVED, SDK_REGISTERED, DELIVERY_CHANNEL_REGISTERED, DELIVERY_CHANNEL_UNREGISTERED, SDK_ERROR, SESSION_START, SESSION_END, NOTIFICATION_ACTION, ATTRIBUTES_OPERATION, SEND_EVENTS, ILLEGAL_MESSAGE_RECEIVED, SDK_REGISTRATION_CHANGED, SDK_REGISTRATION_UPDATED, GEOFENCE_ENTRY, GEOFENCE_EXIT, GEOFENCE_DWELL, IBEACON_ENTRY, IBEACON_EXIT, IBEACON_DWELL,
            LOCATION_UPDATE, ACTION_NOT_REGISTERED,
            ACTION_NOT_YET_REGISTERED,
            INBOX_COUNT_UPDATE;
        };

        // broadcast keys
        String BUNDLE_EXTRAS = "com.ibm.mce.sdk.BUNDLE_EXTRAS";
        String ERROR_ID_EXTRA = "com.ibm.mce.sdk.ERROR_ID_EXTRA";
        String EVENT_TIME_EXTRA = "com.ibm.mce.sdk.EVENT_TIME";
        String SESSION_LENGTH_EXTRA = "com.ibm.mce.sdk.SESSION_LENGTH";
        String PUSH_TYPE_EXTRA = "com.ibm.mce.sdk.PUSH_TYPE";
        String ACTION_TYPE_EXTRA = "com.ibm.mce.sdk.ACTION_TYPE";
        String ACTION_VALUE_EXTRA = "com.ibm.mce.sdk.ACTION_VALUE";
        String ATTRIBUTES_EXTRA = "com.ibm.mce.sdk.ATTRIBUTES";
        String ATTRIBUTE_KEYS_EXTRA = "com.ibm.mce.sdk.ATTRIBUTE_KEYS";
        String OPERATION_TYPE_EXTRA = "com.ibm.mce.sdk.OPERATION_TYPE";
        String EVENTS_EXTRA = "com.ibm.mce.sdk.EVENTS";
        String INTENT_ACTION_EXTRA = "com.ibm.mce.sdk.INTENT_ACTION";
        String INTENT_PACKAGE_EXTRA = "com.ibm.mce.sdk.INTENT_PACKAGE";
        String GEOFENCE_EXTRA = "com.ibm.mce.sdk.GEOFENCE";
        String IBEACON_EXTRA = "com.ibm.mce.sdk.IBEACON";
        String LOCATION_EXTRA = "com.ibm.mce.sdk.LOCATION";
    }

    interface Notifications {
        /**
         * Most payload keys are short unprefixed names; ACTION_KEY and ACTIONS_KEY are hyphenated,
         * as "notification-action" and "expandable-actions".
         */
        String PAYLOAD_KEY = "payload";
        String ALERT_KEY = "alert";
        String SUBJECT_KEY = "subject";
        String MESSAGE_KEY = "message";
        String ICON_KEY = "icon";
        String ACTION_KEY = "notification-action";
        String EXPANDABLE_KEY = "expandable";
        String TYPE_KEY = "type";
        String NAME_KEY = "name";
        String ACTIONS_KEY = "expandable-actions";
        /**
         * MCE_PAYLOAD_KEY is just "mce", the same word that begins the dotted keys such as
         * "mce.notif.id" further down.
         */
        String MCE_PAYLOAD_KEY = "mce";
        String ATTRIBUTION_KEY = "attribution";
        String MAILING_ID_KEY = "mailingId";
        String GROUP_KEY = "group";
        String SIMPLE_NOTIFICATION_EVENT_TYPE = "simpleNotification";
        String CUSTOM_BIG_TEXT_KEY = "text";
        String CUSTOM_IMAGE_URL_KEY = "image";
        /**
         * The three SOURCE keys use the full "com.ibm.mce.sdk." prefix, unlike the other
         * notification keys.
         */
        String SOURCE_NOTIFICATION_KEY = "com.ibm.mce.sdk.NOTIF_SOURCE";
        String SOURCE_MCE_PAYLOAD_KEY = "com.ibm.mce.sdk.NOTIF_SOURCE_PAYLOAD";
        String SOURCE_NOTIF_ID_KEY = "com.ibm.mce.sdk.NOTIF_SOURCE_ID";
        String SENSITIVE_FLAG_KEY = "sensitive";

        String HIGH_PRIORITY_FLAG_KEY = "highPriority";
        String BADGE_NUMBER_KEY = "badge";

        String MCE_NOTIFICATION_ID_KEY = "mce.notif.id";

        String MCE_NOTIFICATION_CANCEL_ON_CLICK_KEY = "mce.notif.cancel";

        String MCE_INPUT_VALUE_KEY = "mce.input.value";

        String SOUND_ENABLED_KEY = "soundEnabled";
        String SOUND_KEY = "sound";

        /**
         * The enabled flags for vibration and lights are the bare words "vibrate" and "lights",
         * while the sound flag is "soundEnabled".
         */
        String VIBRATE_ENABLED_KEY = "vibrate";
        String VIBRATE_PATTERN_KEY = "vibratePattern";

        String LIGHTS_ENABLED_KEY = "lights";
        String LIGHTS_PREFERENCES_KEY = "lightsPreferences";
    }

    interface Extra {
        /**
         * Both extra keys carry the same "com.ibm.mce.sdk." prefix as the Feedback extras.
         */
        String NOTIF_ACTION_FLAGS = "com.ibm.mce.sdk.NOTIF_ACTION_FLAGS";
        String NOTIF_ACTION_CLASS = "com.ibm.mce.sdk.NOTIF_ACTION_CLASS";
    }
}
