/*
 * Wraps one integer price fixed at construction, with no arithmetic or formatting of its own.
 */
package com.calnelio.framework.shop.data;

import java.io.Serializable;

/**
 * A price in whole currency units.
 */
public class Cost implements Serializable {
    private static final long serialVersionUID = 1L;

    private int rawCost;

    public Cost(int rawCost) {
        this.rawCost = rawCost;
    }

    public int getRawCost() {
        return rawCost;
    }
}
