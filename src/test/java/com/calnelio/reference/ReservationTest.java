/*
 * Covers the reservation form, reached from a product's availability tab or opened directly: a
 * shop reservation sent as JSON, an order that ends on a success screen with a number issued by
 * the server, and the refusals that stop a submission. submit fills every field, sets consent,
 * taps the button and waits until the form is visible again, so each call returns after the app
 * has answered. closeDialog reads the shown alert as "title: message" and dismisses it, so the
 * next step starts with no dialog. Counts of server.getReservations() taken before a step show
 * whether anything was sent.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.ReservationFragment;
import com.calnelio.reference.fragments.SuccessOfferFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Reserve or order a product in a shop. */
public class ReservationTest extends ProductTestBase {

    @Test
    public void reserveInShop() throws Exception {
        MainDashboardActivity activity = openAvailability(launch());
        assertTrue(texts(shownPage(activity)).containsAll(Arrays.asList(
                "Невский пр., 100", "ОТЛОЖИТЬ", "пр. Ветеранов, 87", "ЗАКАЗАТЬ", "ул. Савушкина, 141")));
        // before is read after navigation, so only what this tap sends is counted.
        int before = server.getReservations().size();

        // The first ОТЛОЖИТЬ belongs to the first listed shop, Невский пр., 100, which the form
        // text and the shopId spb1 in the JSON confirm.
        tap(shownPage(activity), "ОТЛОЖИТЬ");
        assertEquals("Резервирование", title(activity));
        assertEquals("Для резервирования \"Холодильник Атлант ХМ-4024\" в магазине \"Невский пр., 100\" укажите, пожалуйста, свои контактные данные",
                text(activity, R.id.reservation_product_name));
        submit(activity, true, "ivan@example.com", "2");
        waitFor(() -> current(activity) instanceof ProductFragment);
        assertEquals("Товар успешно зарезервирован", ShadowToast.getTextOfLatestToast());
        List<JSONObject> reservations = server.getReservations();
        assertEquals(before + 1, reservations.size());
        // The raw JSON string is compared, so key order and every field matter; the name and phone
        // are submit's fixed values, count is the typed text, and comment is empty because submit
        // never fills it.
        assertEquals("{\"type\":\"reserve\",\"productId\":\"101\",\"shopId\":\"spb1\",\"clientName\":\"Иван\","
                + "\"email\":\"ivan@example.com\",\"phone\":\"+79990000000\",\"count\":\"2\",\"comment\":\"\"}",
                reservations.get(before).toString());
    }

    /**
     * An order gets a number from the server and opens the success screen with price × count; the
     * form and its warning come back when the activity is recreated, as after a rotation.
     */
    @Test
    public void orderOpensSuccessScreen() throws Exception {
        ActivityController<MainDashboardActivity> controller = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        idle();
        // The first submission below has no consent, so the warning dialog is still open when the
        // activity is recreated.
        tap(shownPage(openAvailability(controller.get())), "ЗАКАЗАТЬ");
        submit(controller.get(), false, "ivan@example.com", "3");
        // Recreating while the warning is up checks that the filled form and the dialog both
        // survive, as after a rotation.
        controller.recreate();
        settle();
        // The activity is fetched again after recreate, because the old instance has been
        // replaced.
        MainDashboardActivity activity = controller.get();
        assertEquals("Предупреждение: Для резервирования товара необходимо дать согласие с правилами покупки и оплаты.",
                closeDialog());
        assertEquals("Заказ товара", title(activity));
        assertEquals("Заказать", text(activity, R.id.reservation_button));
        submit(activity, true, "ivan@example.com", "3");
        waitFor(() -> current(activity) instanceof SuccessOfferFragment);
        // frames lets the success screen lay out before its texts are read.
        frames(activity.getWindow().getDecorView());
        List<JSONObject> reservations = server.getReservations();
        // The number shown must equal the num field of the last reservation the server stored,
        // that is, the one issued for this order.
        assertEquals(reservations.get(reservations.size() - 1).getString("num"), text(activity, R.id.orderNumber));
        // The unit price 32 990 times the count 3 gives 98 970 руб.
        assertEquals("98 970 руб.", text(activity, R.id.orderCost));
        screenshot(activity, "reservation-success");
    }

    /**
     * Without consent or with an empty field nothing is sent; a refusal with mayRetry false shows
     * the error dialog, one with mayRetry true (nine asked, four in stock) leaves the form as it is.
     */
    @Test
    public void refusals() throws Exception {
        MainDashboardActivity activity = launch();
        // Opens the form directly with product 101, shop spb1 and price 32990, without going
        // through the product card.
        activity.doOpenReservation("101", "spb1", "Холодильник Атлант ХМ-4024", "Невский пр., 100", 32990);
        waitShown(activity, "Зарезервировать");
        int before = server.getReservations().size();
        // The same dialog text is expected for an empty email and for a count of 0.
        String check = "Ошибка резервирования товара: Проверьте верно ли заполнены все поля.";

        submit(activity, false, "ivan@example.com", "1");
        assertEquals("Предупреждение: Для резервирования товара необходимо дать согласие с правилами покупки и оплаты.",
                closeDialog());
        submit(activity, true, "", "1");
        assertEquals(check, closeDialog());
        submit(activity, true, "ivan@example.com", "0");
        assertEquals(check, closeDialog());
        // No dialog and still on ReservationFragment after this refusal means the user stays on
        // the filled form to change the count.
        submit(activity, true, "ivan@example.com", "9");
        assertNull(dialog());
        assertTrue(current(activity) instanceof ReservationFragment);
        // The unchanged count shows that none of the four submissions reached the server's
        // reservation list.
        assertEquals(before, server.getReservations().size());
    }

    private MainDashboardActivity openAvailability(MainDashboardActivity launched) throws Exception {
        MainDashboardActivity activity = openFromActions(launched, "Холодильник Атлант ХМ-4024");
        tap(activity.getWindow().getDecorView(), "НАЛИЧИЕ");
        waitShown(activity, "ОТЛОЖИТЬ");
        return activity;
    }

    /** Fills the form, taps its button and waits for the reply to show the form again. */
    private static void submit(MainDashboardActivity activity, boolean agreed, String email, String count) throws Exception {
        // The fragment's content view is taken before the tap, because the wait below watches its
        // visibility.
        View form = current(activity).getView().findViewById(R.id.content);
        ((TextView) activity.findViewById(R.id.reservation_client_name)).setText("Иван");
        ((TextView) activity.findViewById(R.id.reservation_email)).setText(email);
        ((TextView) activity.findViewById(R.id.reservation_phone_number)).setText("+79990000000");
        ((TextView) activity.findViewById(R.id.reservation_count)).setText(count);
        ((CheckBox) activity.findViewById(R.id.reservation_agreed)).setChecked(agreed);
        activity.findViewById(R.id.reservation_button).performClick();
        // If the app hides the form while it waits for the reply, this wait returns only once the
        // form is back; a form that never hides passes at once.
        waitFor(() -> form.getVisibility() == View.VISIBLE);
    }

    private static String closeDialog() {
        AlertDialog shown = dialog();
        // Fails here when no dialog is on screen, instead of passing null to the calls below.
        assertTrue(shown != null);
        // Produces, for example, "Ошибка резервирования товара: Проверьте верно ли заполнены все
        // поля." from the title and the message.
        String text = Shadows.shadowOf(shown).getTitle() + ": " + message(shown);
        // The positive button dismisses the dialog, so a later dialog() call does not find it
        // again.
        press(shown, AlertDialog.BUTTON_POSITIVE);
        return text;
    }
}
