/*
 * Exercises the cart screen and the checkout form through the ShopTestBase helpers. It covers
 * counts, totals and removal prompts in the cart, placing an order with the server, checks on
 * required fields, and the values the form keeps in OrderDataStorage. Before each checkout the
 * test counts the server's orders, so only the new order is inspected. checkout and loaded wait
 * for the form's static field rows, which appear only after the form's data has loaded.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.calnelio.reference.fragments.CartFragment;
import com.calnelio.reference.fragments.SuccessOfferFragment;
import com.calnelio.reference.storage.OrderDataStorage;
import com.calnelio.reference.storage.OrderDescription;
import com.calnelio.reference.storage.ProfileStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cart and the checkout. */
public class CartCheckoutTest extends ShopTestBase {

    @Test
    public void cartChangesCountsAndTotalsUntilEmpty() throws Exception {
        MainDashboardActivity activity = launch();
        // Two of product 501 make 3 000, so one costs 1 500; adding a third below gives 4 500.
        View cart = cartWith(activity, "установка", "501", 2);
        assertTrue(current(activity) instanceof CartFragment);
        assertEquals("x2", text(cart, R.id.itemCount));
        assertEquals("3 000 руб.", text(cart, R.id.totalCost));
        screenshot(activity, "cart");

        cart.findViewById(R.id.addButton).performClick();
        assertEquals("x3", text(cart, R.id.itemCount));
        assertEquals("4 500 руб.", text(cart, R.id.totalCost));
        // The counter in the top panel follows the item count, here 3.
        assertEquals("3", text(activity.findViewById(R.id.top_panel), R.id.cartCounter2));

        cart.findViewById(R.id.deleteButton).performClick();
        // Deleting a line asks for confirmation even with several items in it.
        assertEquals("Вы уверены, что хотите удалить товар из корзины?", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(visible(cart, R.id.hintText));
        // With the cart empty the hint shows and the checkout button is disabled.
        assertFalse(cart.findViewById(R.id.buyButton).isEnabled());
        assertEquals(0, activity.application.getCart().getItemsCount());
    }

    @Test
    public void lastItemRemovalAsksAndCreditShowsFromThreeThousand() throws Exception {
        MainDashboardActivity activity = launch();
        View cart = cartWith(activity, "установка", "501", 2);
        // At two items, 3 000, the credit button shows; at one item, 1 500, it becomes invisible
        // but keeps its space.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.creditButton).getVisibility());

        cart.findViewById(R.id.removeButton).performClick();
        // Removing one of two items asks nothing; removing the last one asks, and the negative
        // button keeps it.
        assertNull(dialog());
        assertEquals("x1", text(cart, R.id.itemCount));
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.creditButton).getVisibility());

        cart.findViewById(R.id.removeButton).performClick();
        assertNotNull(dialog());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("x1", text(cart, R.id.itemCount));
        cart.findViewById(R.id.removeButton).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(visible(cart, R.id.hintText));
    }

    @Test
    public void checkoutPlacesTheOrderKeepsItAndClearsTheCart() throws Exception {
        MainDashboardActivity activity = launch();
        // Orders already on the server are skipped by using this count as the index of the new
        // one.
        int sent = server.getOrders().size();
        View offer = checkout(activity);
        Spinner deliveries = (Spinner) offer.findViewById(R.id.deliveryTypes);
        assertEquals(2, deliveries.getCount());
        assertEquals("Курьерская доставка", deliveries.getSelectedItem().toString());
        // The total is 3 500 against the cart's 3 000, so the default courier delivery adds 500.
        assertEquals("3 500 руб.", text(offer, R.id.totalCost));

        field(offer, R.id.deliveryStaticFields, 0).setText("Иван");
        field(offer, R.id.deliveryStaticFields, 1).setText("+7 900 000-00-00");
        field(offer, R.id.deliveryFields, 0).setText("Невский, 1");
        ((Spinner) ((ViewGroup) offer.findViewById(R.id.deliveryFields)).getChildAt(1).findViewById(R.id.spinner)).setSelection(2);
        // The second delivery field's spinner was set to index 2 just above, and the server
        // receives that as evening for time.
        offer.findViewById(R.id.buyButton).performClick();
        // The order goes over the network, so the test waits for the success screen.
        waitFor(() -> current(activity) instanceof SuccessOfferFragment);
        settle();
        screenshot(activity, "order-success");

        JSONObject order = server.getOrders().get(sent);
        assertEquals("courier", order.getString("deliveryId"));
        assertEquals("evening", order.getJSONObject("fields").getString("time"));
        // The number shown is the orderId the server returned.
        assertEquals(order.getString("orderId"), text(root(activity), R.id.orderNumber));
        assertEquals(0, activity.application.getCart().getItemsCount());
        assertEquals(order.getString("orderId"), activity.application.getOrderHistory()[0].getOrderNumber());
        // A new launch reads the profile afresh.
        OrderDescription kept = new ProfileStorage(activity).getOrders()[0];
        assertEquals(order.getString("orderId"), kept.getOrderNumber());
        assertEquals("501", kept.getItems()[0].item.id);
        assertEquals("Невский, 1", kept.getOrderData().getValue("address"));
    }

    @Test
    public void checkoutRefusesEmptyRequiredFields() throws Exception {
        MainDashboardActivity activity = launch();
        int sent = server.getOrders().size();
        View offer = checkout(activity);
        // A value of only spaces counts as empty, the name left untouched fails too, and the third
        // static field is optional.
        field(offer, R.id.deliveryStaticFields, 1).setText("   ");
        offer.findViewById(R.id.buyButton).performClick();
        settle();

        assertEquals("Не все необходимые поля заполнены", ShadowToast.getTextOfLatestToast());
        assertNotNull(field(offer, R.id.deliveryStaticFields, 0).getError());
        assertNotNull(field(offer, R.id.deliveryStaticFields, 1).getError());
        assertNull(field(offer, R.id.deliveryStaticFields, 2).getError());
        assertNotNull(field(offer, R.id.deliveryFields, 0).getError());
        // A spinner field shows its message view instead of an input error.
        assertTrue(visible(((ViewGroup) offer.findViewById(R.id.deliveryFields)).getChildAt(1), R.id.message));
        // No order was sent.
        assertEquals(sent, server.getOrders().size());
    }

    @Test
    public void checkoutRemembersFieldValuesAndDelivery() throws Exception {
        MainDashboardActivity activity = launch();
        View offer = checkout(activity);
        // Choosing the second delivery type and then leaving with back must store both the name
        // and the delivery type, as the fresh OrderDataStorage below shows.
        field(offer, R.id.deliveryStaticFields, 0).setText("Иван");
        ((Spinner) offer.findViewById(R.id.deliveryTypes)).setSelection(1);
        settle();
        activity.onBackPressed();
        settle();
        OrderDataStorage stored = new OrderDataStorage(activity);
        assertEquals("Иван", stored.getSavedFieldValue("name"));
        // The untouched time spinner is stored as an empty string, not left out.
        assertEquals("", stored.getSavedFieldValue("time"));
        assertEquals("pickup", stored.getDefaultDeliveryType());

        // Reopens the checkout from the cart, which must restore the stored choice and values.
        root(activity).findViewById(R.id.buyButton).performClick();
        offer = loaded(activity);
        assertEquals("Самовывоз из магазина", ((Spinner) offer.findViewById(R.id.deliveryTypes)).getSelectedItem().toString());
        // Pickup hides the delivery cost.
        assertFalse(visible(offer, R.id.deliveryCost));
        assertEquals("Иван", field(offer, R.id.deliveryStaticFields, 0).getText().toString());

        // Back from a later screen, the form has its delivery types and the chosen one again.
        ((View) activity.findViewById(R.id.cartCounter2).getParent()).performClick();
        // The cart counter's parent, clicked just above, opens a later screen; back must rebuild
        // the form with both types and keep pickup.
        settle();
        activity.onBackPressed();
        offer = loaded(activity);
        assertEquals(2, ((Spinner) offer.findViewById(R.id.deliveryTypes)).getCount());
        assertEquals("Самовывоз из магазина", ((Spinner) offer.findViewById(R.id.deliveryTypes)).getSelectedItem().toString());
        assertEquals("pickup", new OrderDataStorage(activity).getDefaultDeliveryType());
    }

    /** Puts two services (3 000 руб.) in the cart and opens the checkout. */
    private static View checkout(MainDashboardActivity activity) throws Exception {
        cartWith(activity, "установка", "501", 2).findViewById(R.id.buyButton).performClick();
        return loaded(activity);
    }

    private static View loaded(MainDashboardActivity activity) throws Exception {
        settle();
        View root = root(activity);
        // Settling before lets the screen change, the wait covers the form's data arriving, and
        // settling after lets the form's own posts finish.
        waitFor(() -> ((ViewGroup) root.findViewById(R.id.deliveryStaticFields)).getChildCount() > 0);
        settle();
        return root;
    }

    private static EditText field(View offer, int group, int index) {
        // Each row holds its input under R.id.field, and index counts rows within the given group.
        return (EditText) ((ViewGroup) offer.findViewById(group)).getChildAt(index).findViewById(R.id.field);
    }
}
