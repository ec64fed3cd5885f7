/*
 * Parses a group's "characteristics" array into Characteristic objects, in the order they arrive.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of product features.
 */
public class CharacteristicsGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private Characteristic[] characteristics;

    public Characteristic[] getCharacteristics() {
        return characteristics;
    }

    public static CharacteristicsGroup fromJson(JSONObject o) throws JSONException {
        CharacteristicsGroup res = new CharacteristicsGroup();
        // objects returns an empty list when the key is absent or is not an array, so
        // characteristics is then an empty array, never null; an element that is not an object
        // throws.
        ArrayList<JSONObject> list = ExtrasHolder.objects(o, "characteristics");
        res.characteristics = new Characteristic[list.size()];
        for (int i = 0; i < list.size(); i++) {
            res.characteristics[i] = Characteristic.fromJson(list.get(i));
        }
        return res;
    }
}
