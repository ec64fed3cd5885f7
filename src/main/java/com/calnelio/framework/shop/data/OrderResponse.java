/*
 * Immutable result of placing an order, built by fromJson from the server reply: an id, a cost and
 * optional text.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class OrderResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String orderText;
    private int orderCost;

    public OrderResponse(String orderId, String orderText, int orderCost) {
        this.orderId = orderId;
        this.orderText = orderText;
        this.orderCost = orderCost;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * May be null.
     */
    public String getOrderText() {
        return orderText;
    }

    public int getOrderCost() {
        return orderCost;
    }

    public static OrderResponse fromJson(JSONObject o) throws JSONException {
        // orderId and orderCost are required, so a reply missing either throws JSONException
        // instead of yielding a partial response.
        return new OrderResponse(o.getString("orderId"), ExtrasHolder.optString(o, "orderText"), o.getInt("orderCost"));
    }
}
