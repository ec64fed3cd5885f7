/*
 * Returns a reordered copy of a product array, keyed on each item's sorting map entry under
 * sortingId. The NUMBER type compares the entries as Integer, and every other type compares them
 * as String.
 */
package com.calnelio.reference;

import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.shop.data.Sorting;

import java.util.Arrays;
import java.util.Comparator;

public class SortingController {
	public ShopItem[] applySort(ShopItem[] shopItems, Sorting.Type sortingType, String sortingId, boolean isAscending){
		switch (sortingType){
			case NUMBER:
				return numberSort(shopItems, sortingId, isAscending);	
			default:
				return stringSort(shopItems, sortingId, isAscending);	
		}
	}
	
	private ShopItem[] numberSort(ShopItem[] shopItems, final String sortingId, final boolean isAscending){
		// Array clone is a shallow copy, so the caller's array keeps its order. Arrays.sort on
		// objects is stable, so items with equal keys keep their input order.
		ShopItem[] res = shopItems.clone();
		Arrays.sort(res, new Comparator<ShopItem>() {
			@Override
			public int compare(ShopItem s1, ShopItem s2) {
				// A missing key, or a value that is not an Integer, counts as 0. The failed cast
				// is caught before the assignment, so 0 remains.
				int leftValue = 0;
				int rightValue = 0;
				try {
					if (s1.sorting.containsKey(sortingId)){
						leftValue = (Integer) s1.sorting.get(sortingId);
					}
				} catch(Exception ex){ ex.printStackTrace(); }
				try {
					if (s2.sorting.containsKey(sortingId)){
						rightValue = (Integer) s2.sorting.get(sortingId);
					}
				} catch(Exception ex){ ex.printStackTrace(); }				
				// With isAscending false, values 3 and 5 give 3 - 5 = -2, so the item with 3 is
				// placed first.
				return (isAscending)?(-(leftValue - rightValue)):(leftValue - rightValue);
			}
		});
		return res;
	}

	private ShopItem[] stringSort(ShopItem[] shopItems, final String sortingId, final boolean isAscending){
		ShopItem[] res = shopItems.clone();
		Arrays.sort(res, new Comparator<ShopItem>() {
			@Override
			public int compare(ShopItem s1, ShopItem s2) {
				// A missing key or a non-String value counts as "", which compareTo places before
				// any non-empty string.
				String leftValue = "", rightValue = "";
				try {
					if (s1.sorting.containsKey(sortingId)){
						leftValue = (String) s1.sorting.get(sortingId);
					}
				} catch(Exception ex){ ex.printStackTrace(); }
				try {
					if (s2.sorting.containsKey(sortingId)){
						rightValue = (String) s2.sorting.get(sortingId);
					}
				} catch(Exception ex){ ex.printStackTrace(); }
					
				// With isAscending true the natural String order is used, so "apple" comes before
				// "banana". Otherwise the result is negated.
				return (isAscending)?(leftValue.compareTo(rightValue)):(-leftValue.compareTo(rightValue));
			}
		});
		return res;
	}
}
