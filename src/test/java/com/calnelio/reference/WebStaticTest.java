/*
 * Opens the delivery page through an openPage action, covers it with the cart and goes back. It
 * then checks that the web view's last loaded HTML still holds the page heading and that the
 * progress view is hidden.
 */
package com.calnelio.reference;

import android.view.View;

import com.calnelio.framework.shop.data.Action;

import org.junit.Test;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The web screen: a page from GetPage kept across a return. */
public class WebStaticTest extends AppTestBase {

    /** Coming back to the page shows it again without a load. */
    @Test
    public void pageIsShownAgainAfterReturn() throws Exception {
        MainDashboardActivity activity = launch();
        activity.doAction(new Action("openPage", "delivery", "Доставка"));
        idle();
        waitForPage(activity);
        activity.doOpenCart(null);
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("<h1>Доставка</h1>"));
        assertEquals(View.GONE, shown(activity, R.id.progress).getVisibility());
    }
}
