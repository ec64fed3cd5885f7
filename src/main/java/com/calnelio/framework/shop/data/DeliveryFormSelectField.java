/*
 * A select field that also parses its "items" array into SelectItem choices; a missing array gives
 * an empty choice list.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class DeliveryFormSelectField extends DeliverFormField {
    private static final long serialVersionUID = 1L;

    private SelectItem[] selectItems;

    /**
     * Package-private, so it is built only through DeliverFormField.fromJson.
     */
    DeliveryFormSelectField(JSONObject o) throws JSONException {
        super(o, FieldType.SELECT);
        ArrayList<JSONObject> list = objects(o, "items");
        selectItems = new SelectItem[list.size()];
        for (int i = 0; i < selectItems.length; i++) {
            selectItems[i] = SelectItem.fromJson(list.get(i));
        }
    }

    public SelectItem[] getSelectItems() {
        return selectItems;
    }
}
