/*
 * Fills the credit form through the UI and inspects the JSON requests the test server records,
 * counting them before each send so that earlier requests don't matter. Sent from the cart, a
 * request carries the whole cart sum and each product's count and leads back to the cart; sent
 * from a product card, it carries that product alone and leads back to the card. Missing consent
 * or an empty email blocks the send with a dialog, and a recreation between send and check shows
 * that the dialog is shown again.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calnelio.reference.fragments.CartFragment;
import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.RegistrationCreditFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The credit request, from the cart or a product card. */
public class CreditTest extends ShopTestBase {

    @Test
    public void creditFromTheCartSendsTheRequestAndGoesBack() throws Exception {
        MainDashboardActivity activity = launch();
        // Taken before the send, so the index used below and the size check hold whatever other
        // tests sent.
        int sent = server.getCreditRequests().size();
        cartWith(activity, "установка", "501", 2).findViewById(R.id.creditButton).performClick();
        settle();
        assertTrue(current(activity) instanceof RegistrationCreditFragment);
        View form = root(activity);
        fill(form, "Иванов Иван", "ivan@example.com", true);
        ((CheckBox) form.findViewById(R.id.alpfa_bank)).setChecked(true);
        screenshot(activity, "credit");
        form.findViewById(R.id.credit_send).performClick();
        // The screen returns to the cart after the send; the toast and request checks below rely
        // on this wait.
        waitFor(() -> current(activity) instanceof CartFragment);

        assertEquals("Заявка на кредит отправлена", ShadowToast.getTextOfLatestToast());
        assertEquals(sent + 1, server.getCreditRequests().size());
        JSONObject request = server.getCreditRequests().get(sent);
        assertEquals("Иванов Иван", request.getString("fio"));
        // Two units give 3000, the whole cart's total rather than one unit's price.
        assertEquals(3000, request.getInt("sum"));
        assertTrue(request.getBoolean("alphaBank"));
        assertEquals(2, request.getJSONArray("products").getJSONObject(0).getInt("count"));
    }

    /** The warnings come back when the activity is recreated, as after a rotation. */
    @Test
    public void creditNeedsConsentNameAndEmail() throws Exception {
        ActivityController<MainDashboardActivity> controller = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        idle();
        int sent = server.getCreditRequests().size();
        openProduct(controller.get(), "атлант", "101").findViewById(R.id.product_common_credit_btn).performClick();
        settle();
        View form = root(controller.get());

        fill(form, "Иванов Иван", "ivan@example.com", false);
        send(form);
        // Consent is checked before the fields: with a valid name and email but the box cleared,
        // the bank-consent dialog appears and nothing is sent.
        assertEquals("Для отправки запроса на оформление кредита необходимо дать согласие на обработку банком персональных данных.", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // With consent given, the empty email fails the field check next.
        fill(form, "Иванов Иван", "", true);
        send(form);
        // The recreation falls between the send and the check, so the error dialog must be shown
        // again by the new activity, and the form and dialog are read after it.
        controller.recreate();
        settle();
        MainDashboardActivity activity = controller.get();
        assertEquals("Проверьте правильность заполнения всех полей.", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Neither failed attempt reached the server.
        assertEquals(sent, server.getCreditRequests().size());

        // The phone may stay empty; the card asks for its product alone.
        form = root(activity);
        fill(form, "Иванов Иван", "ivan@example.com", true);
        send(form);
        waitFor(() -> current(activity) instanceof ProductFragment);
        // 32990 is the single product's price from the card, not a cart total.
        assertEquals(32990, server.getCreditRequests().get(sent).getInt("sum"));
    }

    /**
     * Sets the three fields the form checks and leaves the phone field as it is.
     */
    private static void fill(View form, String name, String email, boolean agreed) {
        ((EditText) form.findViewById(R.id.credit_fio)).setText(name);
        ((EditText) form.findViewById(R.id.credit_email)).setText(email);
        ((CheckBox) form.findViewById(R.id.credit_agreed)).setChecked(agreed);
    }

    private static void send(View form) {
        form.findViewById(R.id.credit_send).performClick();
        // settle after the click lets the check or the send run before the caller asserts.
        settle();
    }
}
