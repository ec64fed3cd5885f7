/*
 * Holds the delivery variants and the form fields shared by all of them, parsed from the
 * GetDeliveryVariants reply.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class DeliveryInformation {
    private DeliverDescription[] deliverDescriptions;
    private DeliverFormField[] staticFields;

    /**
     * Never empty.
     */
    public DeliverDescription[] getDeliverDescriptions() {
        return deliverDescriptions;
    }

    /**
     * Fields shown for every delivery variant; may be empty.
     */
    public DeliverFormField[] getStaticFields() {
        return staticFields;
    }

    /**
     * {"deliveries": [..], "staticFields": [..]}.
     */
    public static DeliveryInformation fromJson(JSONObject o) throws JSONException {
        DeliveryInformation res = new DeliveryInformation();
        // Each entry must be an object with "id" and "totalCost", or DeliverDescription.fromJson
        // throws and the whole parse fails.
        ArrayList<JSONObject> list = ExtrasHolder.objects(o, "deliveries");
        res.deliverDescriptions = new DeliverDescription[list.size()];
        for (int i = 0; i < list.size(); i++) {
            res.deliverDescriptions[i] = DeliverDescription.fromJson(list.get(i));
        }
        // The list is reused for the static fields, and each goes through
        // DeliverFormField.fromJson, so a "select" entry becomes a DeliveryFormSelectField.
        list = ExtrasHolder.objects(o, "staticFields");
        res.staticFields = new DeliverFormField[list.size()];
        for (int i = 0; i < list.size(); i++) {
            res.staticFields[i] = DeliverFormField.fromJson(list.get(i));
        }
        return res;
    }
}
