/*
 * Describes one banner sent by the server: an id, an image, and the action name and data that a
 * tap runs. Only fromJson builds it, from one banner JSON object.
 */
package com.calnelio.framework.shop.data;

import com.calnelio.framework.resources.GraphicsResource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BannerItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bannerId;
    private GraphicsResource image;
    private String contentType;
    private String contentId;

    public String getBannerId() {
        return bannerId;
    }

    public GraphicsResource getImage() {
        return image;
    }

    /**
     * The action name run on a tap.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * The action data run on a tap.
     */
    public String getContentId() {
        return contentId;
    }

    public static BannerItem fromJson(JSONObject o) throws JSONException {
        BannerItem res = new BannerItem();
        // Every string field goes through ExtrasHolder.optString, so a missing or JSON-null key
        // gives null rather than an exception.
        res.bannerId = ExtrasHolder.optString(o, "id");
        // opt returns null for a missing "image", which GraphicsResource.fromJson turns into an
        // empty resource, so image is never null.
        res.image = GraphicsResource.fromJson(o.opt("image"));
        res.contentType = ExtrasHolder.optString(o, "contentType");
        res.contentId = ExtrasHolder.optString(o, "contentId");
        return res;
    }
}
