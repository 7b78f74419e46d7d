/*
 * Describes one attribute change as EventBroadcastUtil rebuilds it from a broadcast: the
 * attributes for an update or the keys for a delete, with the other list null.
 */
package com.ibm.mce.sdk.api.attribute;

import java.util.List;

/**
 * An update or delete of user or channel attributes.
 */
public interface AttributesOperation {
    enum Type {
        updateAttributes, deleteAttributes
    }

    List<Attribute> getAttributes();

    List<String> getAttributeKeys();

    Type getType();

    boolean isChannel();
}
