/*
 * Keeps the user's current choice for each shop filter, keyed by filter id, and checks shop items
 * against those choices. The constructor creates one state object per supported filter kind. Each
 * state reports whether it currently narrows results, and its testItem looks up keys in the item's
 * filtering map. clone copies every per-filter state, so a copy can be edited and then discarded
 * or kept without touching the original.
 */
package com.calnelio.reference;

import com.calnelio.framework.shop.data.Filtering;
import com.calnelio.framework.shop.data.FilteringFlag;
import com.calnelio.framework.shop.data.FilteringRange;
import com.calnelio.framework.shop.data.FilteringSingle;
import com.calnelio.framework.shop.data.FilteringSpinner;
import com.calnelio.framework.shop.data.ShopItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public class FilteringState implements Serializable {

    /**
     * Common contract for per-filter states: an inactive state must let every item through, and
     * clone must return an independent copy.
     */
    public abstract class AbsFilteringState implements Serializable{

        public abstract boolean isFilterActive();
        public abstract boolean testItem(ShopItem shopItem);

        public abstract AbsFilteringState clone();
    }

    /**
     * On/off filter: it narrows results only when a key is set and checked, and then it keeps only
     * items whose filtering map contains that key.
     */
    public class SingleFilteringState extends AbsFilteringState implements Serializable{
        private String key;

        private boolean isChecked;


        @Override
        public boolean isFilterActive() {
            return key != null && isChecked;
        }

        @Override
        public boolean testItem(ShopItem shopItem) {
            return isFilterActive() ? shopItem.filtering.containsKey(key) : true;
        }

        @Override
        public SingleFilteringState clone() {
            SingleFilteringState res = new SingleFilteringState();

            res.key = key;
            res.isChecked = isChecked;

            return res;
        }

        /**
         * Sets the key and the checked flag together; a null key keeps the filter inactive
         * whatever isChecked is.
         */
        public void setKey(String key, boolean isChecked) {
            this.key = key;
            this.isChecked = isChecked;
        }

        public boolean isChecked() {
            return isChecked;
        }
    }

    /**
     * Numeric range filter; title and both bounds must all be non-null before it counts as active.
     */
    public class RangeFilteringState extends AbsFilteringState implements Serializable {

        private String title;
        private String key;

        private Double currentMaxValue = null;
        private Double currentMinValue = null;

        public void setCurrentMaxValue(double currentMaxValue) {
            this.currentMaxValue = currentMaxValue;
        }

        public void setCurrentMinValue(double currentMinValue) {
            this.currentMinValue = currentMinValue;
        }

        public Double getCurrentMaxValue() {
            return currentMaxValue;
        }

        public Double getCurrentMinValue() {
            return currentMinValue;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public boolean isFilterActive() {
            return title != null && currentMaxValue != null && currentMinValue != null;
        }

        /**
         * Reports whether the chosen bounds differ from the given full range, e.g. current 10..50
         * against a full range of 0..50 gives true. Both current bounds must have been set first,
         * because they are unboxed for the comparison.
         */
        public boolean isCustomValue(double minValue, double maxValue) {
            return !currentMinValue.equals(minValue) || !currentMaxValue.equals(maxValue);
        }

        @Override
        public RangeFilteringState clone() {
            RangeFilteringState res = new RangeFilteringState();

            res.currentMaxValue = currentMaxValue;
            res.currentMinValue = currentMinValue;
            res.title = title;
            res.key = key;

            return res;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * Items without the key pass. Otherwise the item's value is cast to Double and must lie
         * within the inclusive bounds, e.g. with 10..50 the value 50 passes and 50.5 fails.
         */
        @Override
        public boolean testItem(ShopItem shopItem) {
            if(shopItem.filtering.containsKey(key))
            {
                Double value = (Double) shopItem.filtering.get(key);
                return value <= currentMaxValue && value >= currentMinValue;
            }
            else
                return true;
        }
    }

    /**
     * Multi-choice filter that holds a set of selected flag ids. An empty set means it is
     * inactive.
     */
    public class FlagFilteringState extends AbsFilteringState implements Serializable {

        private HashSet<String> installedFlags = new HashSet<String>();

        /**
         * Returns a new array each time, in HashSet order, so callers cannot change the set
         * through it.
         */
        public String[] getInstalledFlags() {
            return installedFlags.toArray(new String[0]);
        }

        public boolean isFlagInstalled(String id)
        {
            return installedFlags.contains(id);
        }

        public void setFlag(String id)
        {
             setFlag(id, true);
        }

        public void clearFlag(String id)
        {
            setFlag(id, false);
        }

        public void setFlag(String id, boolean value)
        {
            if (value)
                installedFlags.add(id);
            else
                installedFlags.remove(id);
        }

        @Override
        public boolean isFilterActive() {
            return installedFlags.size() != 0;
        }

        // The item passes if it has at least one of the installed flags.
        @Override
        public boolean testItem(ShopItem shopItem) {
            if(isFilterActive())
            {
                for(String key : installedFlags)
                {
                    if(shopItem.filtering.containsKey(key))
                        return true;
                }
                return false;
            }
            else
                return true;
        }

        @Override
        public FlagFilteringState clone() {
            FlagFilteringState res = new FlagFilteringState();

            // Clones the set so that changing flags on the copy leaves this state's set untouched;
            // the flag strings themselves are shared.
            res.installedFlags = (HashSet<String>) installedFlags.clone();
            return res;
        }
    }

    /**
     * Single-selection filter: a non-null selected key makes it active, and it keeps only items
     * carrying that key.
     */
    public class SpinnerFilteringState extends AbsFilteringState implements Serializable {

        private String selectedKey;

        public String getSelectedKey() {
            return selectedKey;
        }

        public void setSelectedKey(String selectedKey) {
            this.selectedKey = selectedKey;
        }

        @Override
        public boolean isFilterActive() {
            return selectedKey != null;
        }

        public boolean testItem(ShopItem item)
        {
            return isFilterActive() ? item.filtering.containsKey(selectedKey) : true;
        }

        @Override
        public SpinnerFilteringState clone() {
            SpinnerFilteringState res = new SpinnerFilteringState();

            res.selectedKey = selectedKey;

            return res;
        }

    }

    /**
     * Live map from filter id to its state; getFilteringStates hands out this same map.
     */
    private HashMap<String, AbsFilteringState> filteringStates;

    /**
     * Filters of any other type get no entry. A repeated id keeps only the state of the last
     * filter with that id.
     */
    public FilteringState(Filtering[] filters)
    {
        filteringStates = new HashMap<String, AbsFilteringState>();

        for(Filtering f : filters)
        {
            if(f instanceof FilteringFlag)
            {
                filteringStates.put(f.getId(), new FlagFilteringState());
            }
            else if(f instanceof FilteringSpinner)
            {
                filteringStates.put(f.getId(), new SpinnerFilteringState());
            }
            else if(f instanceof FilteringRange)
            {
                filteringStates.put(f.getId(), new RangeFilteringState());
            }
            else if(f instanceof FilteringSingle)
            {
                filteringStates.put(f.getId(), new SingleFilteringState());
            }
        }
    }

    /**
     * Used only by clone, which fills in the map itself.
     */
    private FilteringState()
    {
    }

    public HashMap<String, AbsFilteringState> getFilteringStates() {
        return filteringStates;
    }

    /**
     * True as soon as any one per-filter state is active; an empty map gives false.
     */
    public boolean isFilterActive() {
        for(AbsFilteringState filteringState : filteringStates.values())
        {
            if (filteringState.isFilterActive())
                return true;
        }
        return false;
    }

    @Override
    public FilteringState clone() {
        FilteringState res = new FilteringState();

        res.filteringStates = new HashMap<String, AbsFilteringState>();

        for(String key : filteringStates.keySet())
        {
            // Each entry is cloned through its own clone, so the copy does not share mutable state
            // objects with this instance.
            res.filteringStates.put(key, filteringStates.get(key).clone());
        }

        return res;
    }
}
