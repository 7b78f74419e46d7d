/*
 * Keeps inbox sync state in the SDK's preferences and limits how often an inbox sync may run.
 * canSync first consumes a one-shot override flag, then applies the policy picked by newMessage: a
 * minimum gap since the last recorded sync call and a per-day count, returning 0 when a sync may
 * run, 1001 when it is too soon and 1002 when the daily limit is reached. updateSyncCount records
 * the sync time and raises the count, so it belongs after a sync that canSync allowed. The class
 * also holds the last sync string, a pending status-update payload and a JSON list of kept
 * messages.
 */
package com.ibm.mce.sdk.plugin.inbox;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.location.cognitive.DailyVisit;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

class InboxPreferences extends Preferences {
   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n© Copyright IBM Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
   public static final String TAG = "InboxPreferences";
   private static final String LAST_SYNC = "inboxLastSync";
   private static final String LAST_SYNC_DATE = "inboxLastSyncDate";
   private static final String INBOX_STATUS_UPDATE_PAYLOAD = "inboxStatusUpdatePayload";
   /**
    * Regular syncs allow 288 a day, at least 300000 ms (5 minutes) apart, and 288 × 5 minutes is
    * exactly 24 hours.
    */
   private static final SyncPolicy REGULAR_SYNC_POLICY = new SyncPolicy(288, 300000L, "inboxSyncCount", "inboxSyncCountDay");
   /**
    * Both limits are zero, so canSync skips the interval and count checks for new-message syncs;
    * only the day rollover still writes state.
    */
   private static final SyncPolicy NEW_MESSAGE_SYNC_POLICY = new SyncPolicy(0, 0L, "newMessageInboxSyncCount", "newMessageInboxSyncCountDay");

   public static String getLastSync(Context context) {
      return getString(context, LAST_SYNC, null);
   }

   public static void setLastSync(Context context, String lastSync) {
      setString(context, LAST_SYNC, lastSync);
      Logger.d(TAG, "Setting last sync  to " + lastSync);
   }

   public static void setLastSyncCallDate(Context context, Date syncCallDate) {
      Logger.d(TAG, "Setting last sync date to " + Iso8601.toPrintableString(syncCallDate));
      setLong(context, LAST_SYNC_DATE, syncCallDate.getTime());
   }

   /**
    * The result is a code rather than a boolean: 0 means allowed, 1001 means too soon after the
    * last call, and 1002 means the daily limit is reached.
    */
   public static int canSync(Context context, Date requestDate, boolean newMessage) {
      // The override grants exactly one sync: it is cleared before returning 0, and the stored
      // state is left unchanged.
      boolean override = getBoolean(context, "MCE_CAN_SYNC_OVERRIDE", false);
      if(override) {
         setBoolean(context, "MCE_CAN_SYNC_OVERRIDE", false);
         return 0;
      } else {
         Logger.d(TAG, "Can sync called with " + requestDate + " (" + newMessage + ")");
         SyncPolicy syncPolicy = newMessage?NEW_MESSAGE_SYNC_POLICY:REGULAR_SYNC_POLICY;
         // The last call time is shared by both policies, because updateSyncCount writes it
         // whichever kind of sync ran.
         long lastSyncCall = getLong(context, LAST_SYNC_DATE, 0L);
         Logger.d(TAG, "Last sync was at " + new Date(lastSyncCall));
         // With no recorded sync, lastSyncCall is 0, so the gap is huge and this passes; a request
         // 120000 ms after the last call gives 120000 < 300000 and returns 1001.
         if(syncPolicy.minIntervalBetweenSyncs > 0L && requestDate.getTime() - lastSyncCall < syncPolicy.minIntervalBetweenSyncs) {
            Logger.d(TAG, "Sync happened too soon (" + newMessage + ")");
            return 1001;
         } else {
            // The day value from DailyVisit.getDailyDate is compared as milliseconds with the day
            // stored under this policy's own key.
            Date today = DailyVisit.getDailyDate(requestDate);
            Date lastSyncDay = new Date(getLong(context, syncPolicy.syncDateKey, 0L));
            // On a new day the count is reset to 0 and the sync is allowed without being counted;
            // only updateSyncCount raises the count.
            if(today.getTime() != lastSyncDay.getTime()) {
               Logger.d(TAG, "New day for sync - restarting count (" + newMessage + ")");
               setLong(context, syncPolicy.syncDateKey, today.getTime());
               setInt(context, syncPolicy.syncCountKey, 0);
               return 0;
            } else {
               int syncCount = getInt(context, syncPolicy.syncCountKey, 0);
               Logger.d(TAG, "Sync count for test is " + syncCount + " with limit " + syncPolicy.maxSyncsPerDay + " (" + newMessage + ")");
               // A stored count of 288 or more returns 1002, while a limit of 0 means no daily
               // cap.
               if(syncPolicy.maxSyncsPerDay > 0 && syncCount >= syncPolicy.maxSyncsPerDay) {
                  Logger.d(TAG, "Sync count limit reached (" + newMessage + ")");
                  return 1002;
               } else {
                  Logger.d(TAG, "Sync is available (" + newMessage + ")");
                  return 0;
               }
            }
         }
      }
   }

   public static void updateSyncCount(Context context, boolean newMessage, Date syncTime) {
      // The call time is recorded for both policies, so a new-message sync also pushes back the
      // next regular sync.
      setLastSyncCallDate(context, syncTime);
      SyncPolicy syncPolicy = newMessage?NEW_MESSAGE_SYNC_POLICY:REGULAR_SYNC_POLICY;
      // The count is stored only when a daily limit exists, which matches canSync ignoring the
      // count when the limit is 0.
      if(syncPolicy.maxSyncsPerDay > 0) {
         int syncCount = getInt(context, syncPolicy.syncCountKey, 0) + 1;
         Logger.d(TAG, "Updated sync count to " + syncCount + " (" + newMessage + ")");
         setInt(context, syncPolicy.syncCountKey, syncCount);
      }

   }

   public static String getInboxStatusUpdatePayload(Context context) {
      return getString(context, INBOX_STATUS_UPDATE_PAYLOAD, null);
   }

   public static void setInboxStatusUpdatePayload(Context context, String payload) {
      setString(context, INBOX_STATUS_UPDATE_PAYLOAD, payload);
      Logger.d(TAG, "Setting inbox status payload to " + payload);
   }

   /**
    * The messages that syncs with no callback fetched, oldest first.
    */
   public static JSONArray getKeptMessages(Context context) throws JSONException {
      // When nothing is stored, the "[]" default yields an empty array; stored text that is not a
      // JSON array throws JSONException.
      return new JSONArray(getString(context, "inboxKeptMessages", "[]"));
   }

   public static void setKeptMessages(Context context, JSONArray messages) {
      setString(context, "inboxKeptMessages", messages == null ? null : messages.toString());
   }

   /**
    * Pairs a policy's limits with the preference keys for its count and day, so the regular and
    * new-message counters never overwrite each other.
    */
   private static class SyncPolicy {
      public long minIntervalBetweenSyncs;
      public int maxSyncsPerDay;
      public String syncCountKey;
      public String syncDateKey;

      public SyncPolicy(int maxSyncsPerDay, long minIntervalBetweenSyncs, String syncCountKey, String syncDateKey) {
         this.maxSyncsPerDay = maxSyncsPerDay;
         this.minIntervalBetweenSyncs = minIntervalBetweenSyncs;
         this.syncCountKey = syncCountKey;
         this.syncDateKey = syncDateKey;
      }
   }
}
