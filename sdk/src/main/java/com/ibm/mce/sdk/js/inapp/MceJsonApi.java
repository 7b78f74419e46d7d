/*
 * Dispatches in-app message actions from the JSON API onto the given executor, where they read and
 * change messages through the in-app database helper's message access. The call returns at once,
 * true for a known action, and the callback fires later on the executor's thread.
 */
package com.ibm.mce.sdk.js.inapp;

import android.content.Context;

import com.ibm.mce.sdk.js.JsonCallback;
import com.ibm.mce.sdk.plugin.inapp.InAppDatabaseHelper;
import com.ibm.mce.sdk.plugin.inapp.InAppMessage;

import org.json.JSONArray;

import java.util.concurrent.ExecutorService;

/**
 * The JSON API of in-app messages: addInAppMessages (an array of messages), getInAppMessages (the
 * messages in force, of the template the first argument names, if any), viewInAppMessage and
 * deleteInAppMessage (a message id). The work runs on the executor.
 */
public class MceJsonApi {
    /**
     * @return false for an action it does not know
     */
    public static boolean execute(final String action, final JSONArray args, Context context, final JsonCallback callback,
                                  ExecutorService executor) {
        // Unknown actions are turned away before any work is queued, so the caller can try another
        // handler.
        if (!action.equals("addInAppMessages") && !action.equals("getInAppMessages")
                && !action.equals("viewInAppMessage") && !action.equals("deleteInAppMessage")) {
            return false;
        }
        // The message access is obtained on the calling thread and shared with the queued task.
        final InAppDatabaseHelper.InAppMessageClassAccess messages = InAppDatabaseHelper.getInstance(context).getMessageAccess();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (action.equals("addInAppMessages")) {
                        JSONArray added = args.getJSONArray(0);
                        for (int i = 0; i < added.length(); i++) {
                            messages.put(InAppMessage.fromJSON(added.getJSONObject(i)));
                        }
                        callback.success(false);
                    } else if (action.equals("getInAppMessages")) {
                        JSONArray inForce = new JSONArray();
                        for (InAppMessage message : messages.getInForce(System.currentTimeMillis(),
                                args.isNull(0) ? null : args.getString(0))) {
                            inForce.put(message.toJSON());
                        }
                        callback.success(inForce, false);
                    } else if (action.equals("viewInAppMessage")) {
                        if (messages.view(args.getInt(0))) {
                            callback.success(false);
                        } else {
                            callback.failure("No message " + args.get(0), false);
                        }
                    } else {
                        // Deleting reports success without checking that the id existed, unlike
                        // viewInAppMessage.
                        messages.delete(args.getInt(0));
                        callback.success(false);
                    }
                } catch (Exception e) {
                    // Any exception, such as a missing or mistyped argument, becomes a failure
                    // prefixed by the action name, for example "viewInAppMessage: " followed by
                    // the exception's message.
                    callback.failure(action + ": " + e.getMessage(), false);
                }
            }
        });
        return true;
    }
}
