/*
 * Collects the checkout form values of one order in a map keyed by field id and turns them into a
 * JSON object for sending. The delivery id is set once, at construction.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The checkout form values of one order, by field id.
 */
public class OrderData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String deliveryId;
    private HashMap<String, String> values = new HashMap<String, String>();

    public OrderData(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setValue(String fieldId, String value) {
        // Setting the same field again replaces its earlier value.
        values.put(fieldId, value);
    }

    public String getValue(String fieldId) {
        return values.get(fieldId);
    }

    /**
     * Every value as {fieldId: value}, as MakeOrder sends them.
     */
    public JSONObject toJson() {
        return new JSONObject(values);
    }
}
