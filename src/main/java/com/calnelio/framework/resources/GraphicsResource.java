/*
 * Holds one picture's default address and its named alternatives. fromJson builds it from server
 * JSON, and getUrl reads it back, preferring a named variant and falling back to the default.
 */
package com.calnelio.framework.resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A picture: a default URL (null when there is none) plus named variants such as "hd".
 */
public class GraphicsResource implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private HashMap<String, String> variants = new HashMap<String, String>();

    public String getUrl() {
        return url;
    }

    /**
     * Falls back to the default URL when the variant is missing.
     */
    public String getUrl(String variant) {
        String res = variants.get(variant);
        return res != null ? res : url;
    }

    /**
     * Accepts a bare URL string or {"url": .., "<variant>": ..}; anything else gives an empty
     * resource.
     */
    public static GraphicsResource fromJson(Object json) throws JSONException {
        GraphicsResource res = new GraphicsResource();
        if (json instanceof String) {
            res.url = (String) json;
        } else if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Iterator<?> keys = o.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // JSON null values are skipped rather than read through getString, so a null "url"
                // leaves the default unset.
                if (o.isNull(key)) continue;
                // Every key other than "url" becomes a variant under its exact JSON key, and that
                // is the name getUrl(variant) must be given.
                if (key.equals("url")) res.url = o.getString(key);
                else res.variants.put(key, o.getString(key));
            }
        }
        return res;
    }
}
