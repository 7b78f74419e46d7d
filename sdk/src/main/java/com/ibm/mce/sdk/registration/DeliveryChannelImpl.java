/*
 * Abstract contract that each push delivery channel implements. It covers reading its settings and
 * app key from the SDK configuration, setting itself up, registering and re-registering with the
 * push service, and reporting its stored registration id and channel type.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.api.MceSdkConfiguration;

/**
 * A push delivery channel, such as ADM.
 */
public abstract class DeliveryChannelImpl {
    public abstract boolean isEnabledInMCEProperties(MceSdkConfiguration mceConfig);

    public abstract String getAppKey(MceSdkConfiguration config);

    public abstract void initializeChannel(Context context, MceSdkConfiguration config);

    public abstract boolean handleUpdatedConfig(MceSdkConfiguration mceConfig, Context context);

    public abstract String getRegistrationIdInternal(Context context);

    public abstract boolean isReRegistrationNeeded(Context context);

    public abstract boolean register(Context context);

    public abstract boolean reRegister(Context context);

    public abstract String getChannelType();
}
