/*
 * Base checkout form field carrying the id, title, kind and required flag, plus any server extras
 * read into the ExtrasHolder map. fromJson chooses both the class and the kind from the "type"
 * key.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A checkout form field. getType() is SELECT exactly for a DeliveryFormSelectField.
 */
public class DeliverFormField extends ExtrasHolder {
    private static final long serialVersionUID = 1L;

    public enum FieldType { TEXT, LABEL, SELECT }

    private String id;
    private String title;
    private FieldType type;
    private boolean required;

    /**
     * Protected, so fields are created only by fromJson and DeliveryFormSelectField. readExtras
     * runs last and adds the values of the "extras" object.
     */
    protected DeliverFormField(JSONObject o, FieldType type) throws JSONException {
        id = o.getString("id");
        title = optString(o, "title");
        this.type = type;
        required = o.optBoolean("required", false);
        readExtras(o);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public FieldType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * "select" gives a DeliveryFormSelectField, "label" a LABEL field, anything else a TEXT field.
     */
    public static DeliverFormField fromJson(JSONObject o) throws JSONException {
        // optString gives an empty string for a missing type, which falls through to TEXT.
        String type = o.optString("type");
        if (type.equals("select")) return new DeliveryFormSelectField(o);
        return new DeliverFormField(o, type.equals("label") ? FieldType.LABEL : FieldType.TEXT);
    }
}
