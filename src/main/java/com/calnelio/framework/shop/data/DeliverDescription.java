/*
 * Parsed from one entry of the GetDeliveryVariants reply. Callers read its costs and walk its form
 * fields by index through getFieldsCount and getFieldAt. Only fromJson builds it, so fields is
 * never null, though it may be empty.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One delivery variant with its costs and its own form fields.
 */
public class DeliverDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private int deliveryCost;
    private String deliveryCostString;
    private boolean deliveryCostVisibility;
    private int totalCost;
    private DeliverFormField[] fields;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Valid indexes for getFieldAt run from 0 to this count minus one.
     */
    public int getFieldsCount() {
        return fields.length;
    }

    public DeliverFormField getFieldAt(int index) {
        return fields[index];
    }

    public int getDeliveryCost() {
        return deliveryCost;
    }

    /**
     * Text shown instead of the formatted cost; null when there is none.
     */
    public String getDeliveryCostString() {
        return deliveryCostString;
    }

    public boolean getDeliveryCostVisibility() {
        return deliveryCostVisibility;
    }

    public int getTotalCost() {
        return totalCost;
    }

    /**
     * The title, as the delivery spinner shows it.
     */
    @Override
    public String toString() {
        return title;
    }

    public static DeliverDescription fromJson(JSONObject o) throws JSONException {
        DeliverDescription res = new DeliverDescription();
        // id and totalCost are required: getString and getInt throw when either is missing, which
        // fails the whole delivery-variants parse.
        res.id = o.getString("id");
        res.title = ExtrasHolder.optString(o, "title");
        // A missing cost counts as 0 and a missing visibility flag as visible, so only an explicit
        // false hides the cost.
        res.deliveryCost = o.optInt("deliveryCost", 0);
        res.deliveryCostString = ExtrasHolder.optString(o, "deliveryCostString");
        res.deliveryCostVisibility = o.optBoolean("deliveryCostVisibility", true);
        res.totalCost = o.getInt("totalCost");
        ArrayList<JSONObject> list = ExtrasHolder.objects(o, "fields");
        res.fields = new DeliverFormField[list.size()];
        for (int i = 0; i < res.fields.length; i++) {
            res.fields[i] = DeliverFormField.fromJson(list.get(i));
        }
        return res;
    }
}
