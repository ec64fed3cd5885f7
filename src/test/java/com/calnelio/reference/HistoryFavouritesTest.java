/*
 * Checks the order history and the favourites screens end to end. The helper `order` places real
 * orders through the application's executor and wraps each response in an `OrderDescription`. Each
 * test then adds those orders or favourites to the profile storage, navigates by clicking
 * dashboard or menu buttons, and calls `settle()` so the fragment transaction and list layout
 * finish before the assertions. List rows are read from child index 1 onward, and clicking a row
 * opens the matching detail fragment.
 */
package com.calnelio.reference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calnelio.framework.shop.data.DeliverDescription;
import com.calnelio.framework.shop.data.DeliveryInformation;
import com.calnelio.framework.shop.data.OrderData;
import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.framework.shop.data.ShoppingCart;
import com.calnelio.reference.fragments.FavouritesFragment;
import com.calnelio.reference.fragments.HistoryFragment;
import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.ViewOrderFragment;
import com.calnelio.reference.storage.OrderDescription;
import com.calnelio.reference.storage.ProfileStorage;

import org.junit.Test;

import java.util.List;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The order history and the favourites. */
public class HistoryFavouritesTest extends ShopTestBase {

    @Test
    public void historyListsOrdersNewestFirstAndOpensOne() throws Exception {
        MainDashboardActivity activity = launch();
        // The extra 30 seconds puts each order just past the whole interval it is labelled with. 3
        // * 86400 + 30 = 259230 seconds gives "3 дня назад", and 2 * 3600 + 30 = 7230 seconds
        // gives "2 часа назад".
        OrderDescription older = order(activity, 3 * 86400 + 30, "Пётр");
        OrderDescription newer = order(activity, 2 * 3600 + 30, "Иван");
        // The older order is stored first, yet the assertions below expect the newer one in the
        // first row, so the list's order cannot come from insertion order.
        activity.application.getProfileStorage().addOrder(older);
        activity.application.getProfileStorage().addOrder(newer);
        activity.findViewById(R.id.orders_button).performClick();
        settle();
        assertTrue(current(activity) instanceof HistoryFragment);
        ListView orders = (ListView) root(activity).findViewById(R.id.orders);
        View row = orders.getChildAt(1);
        assertEquals(newer.getOrderNumber(), text(row, R.id.orderValue));
        assertEquals("2 часа назад", text(row, R.id.orderTime));
        // Two of item 501 at 1 500 руб. each make 3 000 руб., the same "2 x 1 500 руб." line the
        // order screen shows later.
        assertEquals("3 000 руб.", text(row, R.id.costValue));
        // The helper always picks delivery variant 1, which is the pickup option this label names.
        assertEquals("Самовывоз из магазина", text(row, R.id.deliveryValue));
        // The cart holds one distinct item (quantity 2), so one image is expected, not two.
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.imagesContainer)).getChildCount());
        assertEquals(older.getOrderNumber(), text(orders.getChildAt(2), R.id.orderValue));
        assertEquals("3 дня назад", text(orders.getChildAt(2), R.id.orderTime));
        screenshot(activity, "history");

        // Position 1 matches the child index used for `row`, so the click selects the newer order.
        orders.performItemClick(row, 1, 0);
        settle();
        assertTrue(current(activity) instanceof ViewOrderFragment);
        List<String> shown = texts(root(activity));
        assertEquals("Заказ: " + newer.getOrderNumber(), title(activity));
        // The count is the quantity, 2, not the number of distinct items, 1.
        assertEquals("2", text(root(activity), R.id.orderItemsCount));
        assertTrue(shown.contains("Имя: ") && shown.contains("Иван"));
        assertTrue(shown.contains("Установка и подключение техники") && shown.contains("2 x 1 500 руб."));
    }

    @Test
    public void favouritesListRememberedProducts() throws Exception {
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.favorites_button).performClick();
        settle();
        assertTrue(current(activity) instanceof FavouritesFragment);
        // With no favourites stored, the hint is shown and the product list is hidden.
        assertTrue(visible(root(activity), R.id.hintText));
        assertFalse(visible(root(activity), R.id.products));

        View product = openProduct(activity, "атлант", "101");
        product.findViewById(R.id.product_common_favourite_btn).performClick();
        // The counter in the top panel updates as soon as the button is clicked, before any
        // navigation.
        assertEquals("1", text(activity.findViewById(R.id.menuFavouritesButton), R.id.favouritesCounter));
        activity.findViewById(R.id.menuFavouritesButton).performClick();
        settle();
        assertTrue(current(activity) instanceof FavouritesFragment);
        ListView products = (ListView) root(activity).findViewById(R.id.products);
        assertEquals("Холодильник Атлант ХМ-4024", text(products.getChildAt(1), R.id.title));
        // A fresh `ProfileStorage` sees the favourite, so it was written to storage and not only
        // held by the running screen.
        assertEquals(1, new ProfileStorage(activity).getFavourites().length);

        products.performItemClick(products.getChildAt(1), 1, 0);
        settle();
        assertTrue(current(activity) instanceof ProductFragment);
    }

    /** Places an order for two services on the server, dated secondsAgo back. */
    private static OrderDescription order(MainDashboardActivity activity, int secondsAgo, String name) throws Exception {
        // Each call places a new order on the server with a one-line cart, so every returned
        // description carries its own order id.
        ReferenceApplication app = activity.application;
        ShoppingCart cart = new ShoppingCart();
        cart.addItem(app.getExecutor().loadItem("501"), 2);
        DeliveryInformation info = app.getExecutor().getDeliveryVariants(cart);
        // Index 1 of the delivery variants is the pickup option that the history row shows as
        // "Самовывоз из магазина".
        DeliverDescription pickup = info.getDeliverDescriptions()[1];
        OrderData data = new OrderData(pickup.getId());
        data.setValue("name", name);
        data.setValue("phone", "+7 900 000-00-00");
        // The shop id is sent along with the name and phone as the pickup order's fields.
        data.setValue("shop", "spb1");
        OrderResponse response = app.getExecutor().makeOrder(data, pickup, cart);
        // The time is in whole seconds since the epoch, shifted back by `secondsAgo` so the
        // history's relative labels can be predicted.
        int time = (int) (System.currentTimeMillis() / 1000) - secondsAgo;
        // The description bundles the cart items, the static fields, the chosen variant, the
        // entered data and the server's response. The caller still has to add it to the profile
        // storage.
        return new OrderDescription(time, response.getOrderId(), cart.getItems(), info.getStaticFields(), pickup, data, response);
    }
}
