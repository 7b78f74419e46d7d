/*
 * Holds the in-app message table and the queries on it. The single helper is created lazily from
 * the application context. getMessageAccess hands out the typed access object through which
 * messages are stored, deleted, counted as viewed, and selected by time and template.
 */
package com.ibm.mce.sdk.plugin.inapp;

import android.content.Context;

import com.ibm.mce.sdk.util.db.Database;
import com.ibm.mce.sdk.util.db.DatabaseHelper;

import java.util.List;

/**
 * The device's store of in-app messages.
 */
@Database(name = "inapp.sqlite", tables = {InAppMessage.class})
public class InAppDatabaseHelper extends DatabaseHelper {
    // Shared instance; getInstance is synchronized so two threads cannot build two helpers.
    private static InAppDatabaseHelper instance;

    private InAppDatabaseHelper(Context context) {
        super(context, InAppDatabaseHelper.class);
    }

    public static synchronized InAppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an activity passed in.
            instance = new InAppDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public InAppMessageClassAccess getMessageAccess() {
        return (InAppMessageClassAccess) getClassAccess(InAppMessageClassAccess.class);
    }

    public static class InAppMessageClassAccess extends DatabaseHelper.ClassAccess<InAppMessage> {
        InAppMessageClassAccess(DatabaseHelper helper) {
            super(helper, InAppMessage.class);
        }

        /**
         * Adds the message, replacing one with its id.
         */
        public void put(InAppMessage message) {
            // Deleting by id first makes put replace any stored message with the same id; when
            // there is no match, it just adds.
            delete(message.getId());
            add(message);
        }

        public int delete(int id) {
            return delete("id = ?", new String[]{String.valueOf(id)});
        }

        /**
         * Counts a view of the message; false when there is none with the id.
         */
        public boolean view(int id) {
            InAppMessage message = getInstance(String.valueOf(id));
            if (message == null) {
                return false;
            }
            // The view count is raised in memory and then written back, so getInForce leaves the
            // message out once views reaches maxViews.
            message.addView();
            update(message);
            return true;
        }

        /**
         * The messages in force at the given time: not expired, trigger date reached, views
         * left; those of one template when a name is given.
         */
        public List<InAppMessage> getInForce(long now, String templateName) {
            String time = String.valueOf(now);
            // Times are milliseconds, and an expirationDate of 0 never expires. For example, with
            // now = 1000 a message with expirationDate 0, triggerDate 900 and views 1 of maxViews
            // 2 is returned; after its second view it is not. Results are ordered by id.
            String selection = "(expirationDate = 0 OR expirationDate > ?) AND triggerDate <= ? AND views < maxViews";
            return templateName == null ? query(selection, new String[]{time, time}, "id", null)
                    : query(selection + " AND templateName = ?", new String[]{time, time, templateName}, "id", null);
        }
    }
}
