/*
 * Works out the wait before the next retry from a subclass's schedule of minutes and a step index
 * stored in Preferences. increaseBackoff moves one step later, resetBackOff returns to the first
 * step, and getBackoffInMs reads the current wait. A value stored by setOverride is returned once
 * in place of the schedule and then cleared.
 */
package com.ibm.mce.sdk.alarm;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.property.Property;

/**
 * Keeps track of backoff retry
 */
public abstract class BackOff {
    /** The copyright. */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

    private Context context;

    /**
     * Backoff times in minutes.
     */
    abstract public long[] getBackOffTimeInMin();

    abstract public String getClassName();

    /**
     * Copies the stored override and index into fields only when the backOffTimeInMin field is
     * null; the methods below read Preferences directly.
     */
    protected BackOff(Context context) {
        this.context = context;
        if (backOffTimeInMin == null) {
            override = Preferences.getLong(context, getOverridePrefKey(), -1);
            backOffIndex = Preferences.getInt(context, getPrefKey(), 0);
        }
    }

    /**
     * An override of zero or more is returned as stored, with no minute conversion, and is reset
     * to -1 so the next call uses the schedule. Otherwise the entry at the stored index is
     * converted from minutes, so an entry of 5 gives 5 * 60 * 1000 = 300000 ms.
     */
    public long getBackoffInMs() {
        long override = getOverride();
        if (override >= 0) {
            setOverride(-1);
            return override;
        }
        int backOffIndex = getBackoffIndex();
        // Convert to ms.
        return getBackOffTimeInMin()[backOffIndex] * 60 * 1000L;
    }

    /**
     * Keys are built from getClassName(), so subclasses that return different names keep separate
     * index and override values.
     */
    private String getPrefKey() {
        return getClassName() + "_Index";
    }

    private String getOverridePrefKey() {
        return getClassName() + "_Override";
    }

    public void setOverride(long override) {
        Preferences.setLong(context, getOverridePrefKey(), override);
    }

    private long getOverride() {
        return Preferences.getLong(context, getOverridePrefKey(), -1);
    }

    private int getBackoffIndex() {
        return Preferences.getInt(context, getPrefKey(), 0);
    }

    /**
     * Reset backoff to initial retry duration...
     * 
     */
    public void resetBackOff() {
        Preferences.setInt(context, getPrefKey(), 0);
    }

    /**
     * Increase backoff for retries...
     * 
     */
    public void increaseBackoff() {
        int current = getBackoffIndex();
        // The index stops at the last entry: with three entries, index 2 stays at 2, so the
        // longest wait repeats.
        int newValue = (current < (getBackOffTimeInMin().length - 1)) ? current + 1 : current;
        Preferences.setInt(context, getPrefKey(), newValue);
    }

    /** Back off index in arrays. */
    @Property
    private int backOffIndex;

    /** Backoff times in min. */
    @Property
    private long backOffTimeInMin[];

    /**
     * This overrides the retry schedule if set.
     */
    @Property
    private long override;
}
