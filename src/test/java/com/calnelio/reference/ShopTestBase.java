/*
 * Reaches shop screens through the search bar, with each helper building on the one before. search
 * types a query and waits until the fragment has left its hint and progress states. results
 * flattens the result list into comparable strings. openProduct taps a result by its id and waits
 * for the price, and cartWith buys from that card and opens the cart. A caller therefore needs
 * only a query and an item id to reach a product or a filled cart.
 */
package com.calnelio.reference;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;

import java.util.ArrayList;
import java.util.List;

import ru.fenvatra.android.R;

/** Searches, products and the cart for the search, cart, checkout, history, favourites and credit tests. */
abstract class ShopTestBase extends AppTestBase {

    static View root(MainDashboardActivity activity) {
        // The current fragment's view, used as the root for id lookups so that views from other
        // screens are never matched.
        return current(activity).getView();
    }

    static boolean visible(View root, int id) {
        // A missing id throws NullPointerException, because findViewById returns null.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types the query into the search bar, taps Найти and waits for the search to end. */
    static View search(MainDashboardActivity activity, String query) throws Exception {
        ((EditText) activity.findViewById(R.id.searchField)).setText(query);
        activity.findViewById(R.id.searchButton).performClick();
        return searched(activity);
    }

    static View searched(MainDashboardActivity activity) throws Exception {
        // settle runs first, so the search fragment is current before its views are looked up.
        settle();
        View root = root(activity);
        // Done once the hint is gone and progress is hidden, whichever of results, empty or error
        // then shows.
        waitFor(() -> !visible(root, R.id.hintText) && !visible(root, R.id.progress));
        return root;
    }

    /** Categories as "c:title", then item ids. */
    static List<String> results(View searchRoot) {
        ListView list = (ListView) searchRoot.findViewById(R.id.searchResults);
        List<String> res = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // Any row that is not a ShopCategory is cast to ShopItem; a list gives, for example,
            // ["c:Холодильники", "101", "102"].
            res.add(o instanceof ShopCategory ? "c:" + ((ShopCategory) o).title : ((ShopItem) o).id);
        }
        return res;
    }

    /** Finds the product and opens its card, waiting for it to load. */
    static View openProduct(MainDashboardActivity activity, String query, String id) throws Exception {
        ListView list = (ListView) search(activity, query).findViewById(R.id.searchResults);
        // The ListView itself is passed to results, which works because findViewById on a view
        // returns that view when its own id matches. An id absent from the results gives position
        // -1.
        list.performItemClick(null, results(list).indexOf(id), 0);
        settle();
        View root = root(activity);
        // The cost text is filled in only once the product has loaded, so an empty text means it
        // is still loading.
        waitFor(() -> text(root, R.id.product_common_cost).length() > 0);
        return root;
    }

    /** Adds the product to the cart count times from its card and opens the cart. */
    static View cartWith(MainDashboardActivity activity, String query, String id, int count) throws Exception {
        View product = openProduct(activity, query, id);
        for (int i = 0; i < count; i++) {
            product.findViewById(R.id.product_common_buy_btn).performClick();
        }
        ((View) activity.findViewById(R.id.cartCounter2).getParent()).performClick();
        settle();
        return root(activity);
    }
}
