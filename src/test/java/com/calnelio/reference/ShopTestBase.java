package com.calnelio.reference;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.fenvatra.android.R;

/** Taps and waits for the search, cart, checkout, history, favourites and credit tests. */
abstract class ShopTestBase extends AppTestBase {

    /** Runs the main looper past posted navigation and fades. */
    static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static ReferenceApplication app(MainDashboardActivity activity) {
        return (ReferenceApplication) activity.getApplication();
    }

    static View root(MainDashboardActivity activity) {
        return current(activity).getView();
    }


    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the shown view with this text. */
    static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            settle();
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Types the query into the search bar, taps Найти and waits for the search to end. */
    static View search(MainDashboardActivity activity, String query) throws Exception {
        ((EditText) activity.findViewById(R.id.searchField)).setText(query);
        activity.findViewById(R.id.searchButton).performClick();
        return searched(activity);
    }

    static View searched(MainDashboardActivity activity) throws Exception {
        settle();
        final View root = root(activity);
        waitFor(() -> !shown(root, R.id.hintText) && !shown(root, R.id.progress));
        return root;
    }

    /** Categories as "c:title", then item ids. */
    static List<String> results(View searchRoot) {
        ListView list = (ListView) searchRoot.findViewById(R.id.searchResults);
        List<String> res = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            res.add(o instanceof ShopCategory ? "c:" + ((ShopCategory) o).title : ((ShopItem) o).id);
        }
        return res;
    }

    /** Finds the product and opens its card, waiting for it to load. */
    static View openProduct(MainDashboardActivity activity, String query, String id) throws Exception {
        ListView list = (ListView) search(activity, query).findViewById(R.id.searchResults);
        list.performItemClick(null, results(list).indexOf(id), 0);
        settle();
        final View root = root(activity);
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

    static String dialogMessage() {
        return dialog() != null ? Shadows.shadowOf(dialog()).getMessage().toString() : null;
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }
}
