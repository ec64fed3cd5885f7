/*
 * Parses a range filter with required min and max bounds, a step that defaults to 1 and an
 * optional suffix. All of them are read once in the constructor and only exposed through getters.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's Double value under this filter's id must lie within the chosen bounds.
 */
public class FilteringRange extends Filtering {
    private static final long serialVersionUID = 1L;

    private double minValue;
    private double maxValue;
    private double stepValue;
    private String suffix;

    FilteringRange(JSONObject o) throws JSONException {
        super(o);
        minValue = o.getDouble("min");
        maxValue = o.getDouble("max");
        // optDouble also falls back to 1 when "step" is present but is not a number.
        stepValue = o.optDouble("step", 1);
        suffix = ExtrasHolder.optString(o, "suffix");
    }

    @Override
    public Type getType() {
        return Type.RANGE;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getStepValue() {
        return stepValue;
    }

    public String getSuffix() {
        return suffix;
    }
}
