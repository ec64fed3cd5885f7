/*
 * Serializable record of one placed order, holding its time, number, cart items, static form
 * fields, chosen delivery and entered order data. Every field is final and set once in the
 * constructor, and the getters return the same arrays and objects that were passed in. A kept
 * history is read back through these getters.
 */
package com.calnelio.reference.storage;

import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.framework.shop.data.DeliverDescription;
import com.calnelio.framework.shop.data.DeliverFormField;
import com.calnelio.framework.shop.data.OrderData;
import com.calnelio.framework.shop.data.OrderResponse;

import java.io.Serializable;

/**
 * A placed order as kept in the history.
 */
public class OrderDescription implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored records readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final int orderTime;
    private final String orderNumber;
    /**
     * Java serialization writes these arrays and objects along with the record, so each of their
     * types has to be serializable for an order to be kept.
     */
    private final CartItem[] items;
    private final DeliverFormField[] staticFields;
    private final DeliverDescription deliveryDescription;
    private final OrderData orderData;

    /**
     * orderTime is in epoch seconds.
     */
    public OrderDescription(int orderTime, String orderNumber, CartItem[] items, DeliverFormField[] staticFields,
                            DeliverDescription deliveryDescription, OrderData orderData, OrderResponse orderResponse) {
        this.orderTime = orderTime;
        this.orderNumber = orderNumber;
        this.items = items;
        this.staticFields = staticFields;
        this.deliveryDescription = deliveryDescription;
        this.orderData = orderData;
    }

    public int getOrderTime() {
        return orderTime;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public CartItem[] getItems() {
        return items;
    }

    public DeliverFormField[] getStaticFields() {
        return staticFields;
    }

    public DeliverDescription getDeliveryDescription() {
        return deliveryDescription;
    }

    public OrderData getOrderData() {
        return orderData;
    }
}
