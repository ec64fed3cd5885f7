/*
 * Keeps the checkout's last delivery type and a map from field id to value. The ContextPersistence
 * base loads them in the constructor, and every setter writes them back through trySave.
 */
package com.calnelio.reference.storage;

import android.content.Context;

import com.calnelio.framework.persistence.ContextPersistence;

import java.util.HashMap;

/**
 * Checkout values remembered across sessions: the last chosen delivery and every field value.
 * Each change is saved at once, so every instance sees it.
 */
public class OrderDataStorage extends ContextPersistence {
    private String defaultDeliveryType;
    private HashMap<String, String> fields = new HashMap<String, String>();

    public OrderDataStorage(Context context) {
        super(context);
        // Runs after super and after the field initializers, so fields is already a map when
        // loading happens.
        tryLoad();
    }

    public String getDefaultDeliveryType() {
        return defaultDeliveryType;
    }

    public void setDefaultDeliveryType(String defaultDeliveryType) {
        this.defaultDeliveryType = defaultDeliveryType;
        trySave();
    }

    public void putField(String fieldId, String value) {
        // Putting an id again replaces its earlier value.
        fields.put(fieldId, value);
        trySave();
    }

    public String getSavedFieldValue(String fieldId) {
        // Returns null for an id never put; an id put with an empty string returns that empty
        // string, as the checkout test relies on.
        return fields.get(fieldId);
    }
}
