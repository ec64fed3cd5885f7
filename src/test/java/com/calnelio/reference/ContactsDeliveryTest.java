/*
 * Picks the second city, then checks that the contacts button asks before calling and, once
 * confirmed, starts a dial intent with that city's number, and that the delivery button opens a
 * static web page under the delivery title.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.content.Intent;

import com.calnelio.reference.fragments.WebStaticFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Contacts call the selected city's phone; delivery runs its configured action. */
public class ContactsDeliveryTest extends AppTestBase {

    @Test
    public void contactsDialsTheCityAndDeliveryOpensItsPage() throws Exception {
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.currentCityTitle).performClick();
        Shadows.shadowOf(dialog()).clickOnItem(1);

        activity.findViewById(R.id.mainContactsButton).performClick();
        AlertDialog call = dialog();
        assertEquals("Позвонить в магазин?", message(call));
        press(call, AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity returns the intent the confirm button sent; ACTION_DIAL only
        // fills in the number and leaves the call to the user.
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7(000)000-00-02", dial.getDataString());

        activity.findViewById(R.id.mainDeliveryButton).performClick();
        waitForTitle(activity, "Доставка");
        assertTrue(current(activity) instanceof WebStaticFragment);
        // The page text is waited for separately because it loads after the fragment is shown.
        assertTrue(waitForPage(activity).contains("Курьерская доставка"));
    }
}
