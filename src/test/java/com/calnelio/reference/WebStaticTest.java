package com.calnelio.reference;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnelio.framework.shop.data.Action;
import com.calnelio.reference.fragments.StartFragment;
import com.calnelio.reference.fragments.WebStaticFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;


import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The web screen: a page from GetPage, a URL, and back stepping through the pages first. */
public class WebStaticTest extends AppTestBase {

    @Test
    public void pageFromTheServerAUrlAndBackThroughItsPages() throws Exception {
        MainDashboardActivity activity = launch();
        find(activity.findViewById(R.id.content), "О магазине").performClick();
        idle();
        waitFor(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("<h1>О магазине</h1>"));
        assertEquals("О магазине", title(activity));
        activity.onBackPressed();
        idle();

        find(activity.findViewById(R.id.content), "Интернет-магазин").performClick();
        idle();
        assertEquals("http://shop.example/1/index.html", web(activity).getLastLoadedUrl());
        // A link followed inside the page.
        web(activity).pushEntryToHistory("http://shop.example/1/index.html");
        web(activity).pushEntryToHistory("http://shop.example/1/sale.html");
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertTrue(current(activity) instanceof WebStaticFragment);
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof StartFragment);
    }

    /**
     * Coming back to the page shows it again without a load; a page the server lacks shows its error.
     */
    @Test
    public void pageIsShownAgainAfterReturnAndAMissingPageFails() throws Exception {
        ActivityController<MainDashboardActivity> controller = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        MainDashboardActivity activity = controller.get();
        idle();
        activity.doAction(new Action("openPage", "delivery", "Доставка"));
        idle();
        waitFor(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        activity.doOpenCart(null);
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("<h1>Доставка</h1>"));
        assertEquals(View.GONE, current(activity).getView().findViewById(R.id.progress).getVisibility());

        activity.doAction(new Action("openPage", "missing"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Страница не найдена", Shadows.shadowOf(error).getMessage().toString());
        assertEquals("Информация", title(activity));
    }

    private static ShadowWebView web(MainDashboardActivity activity) {
        return Shadows.shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static String title(MainDashboardActivity activity) {
        return ((TextView) activity.findViewById(R.id.screenTitle)).getText().toString();
    }

}
