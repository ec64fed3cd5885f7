package com.calnelio.reference;

import android.view.View;

import com.calnelio.framework.shop.data.Action;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The web screen: a page from GetPage kept across a return and a recreation. */
public class WebStaticTest extends AppTestBase {

    /**
     * Coming back to the page shows it again without a load; a recreated screen fetches its page
     * again by the kept content id.
     */
    @Test
    public void pageIsShownAgainAfterReturnAndRecreation() throws Exception {
        ActivityController<MainDashboardActivity> controller = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        MainDashboardActivity activity = controller.get();
        idle();
        activity.doAction(new Action("openPage", "delivery", "Доставка"));
        idle();
        waitForPage(activity);
        activity.doOpenCart(null);
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("<h1>Доставка</h1>"));
        assertEquals(View.GONE, shown(activity, R.id.progress).getVisibility());

        controller.recreate();
        MainDashboardActivity recreated = controller.get();
        idle();
        assertTrue(waitForPage(recreated).contains("<h1>Доставка</h1>"));
        assertEquals("Доставка", title(recreated));
    }
}
