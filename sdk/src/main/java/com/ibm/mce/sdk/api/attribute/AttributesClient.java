/*
 * Declares the attribute calls that report back through an OperationCallback carrying an
 * AttributesOperation. Set and update send whole Attribute lists, while delete sends only the
 * keys. Each call targets the user's attributes or, for update and delete only, the channel's.
 */
package com.ibm.mce.sdk.api.attribute;

import android.content.Context;

import com.ibm.mce.sdk.api.OperationCallback;

import java.util.List;

/**
 * Changes the user's and the channel's attributes on the server; the callback hears when a change is done.
 */
public interface AttributesClient {
    void setUserAttributes(Context context, List<Attribute> attributes, OperationCallback<AttributesOperation> callback);

    void updateUserAttributes(Context context, List<Attribute> attributes, OperationCallback<AttributesOperation> callback);

    void deleteUserAttributes(Context context, List<String> attributeKeys, OperationCallback<AttributesOperation> callback);

    void updateChannelAttributes(Context context, List<Attribute> attributes, OperationCallback<AttributesOperation> callback);

    void deleteChannelAttributes(Context context, List<String> attributeKeys, OperationCallback<AttributesOperation> callback);
}
