/*
 * Tests the shops screen reached from its tile: the city spinner, shop rows with a dial dialog,
 * and the map's markers and camera. The row container has a divider at index 0, so row counts
 * subtract one and the first shop is child 1. openShops returns the texts of the whole content
 * area, so the selected city comes first. The last test empties the server catalog's city list by
 * reflection and stops the server when it ends.
 */
package com.calnelio.reference;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.calnelio.reference.fragments.MapFragment;
import com.calnelio.reference.fragments.ShopsFragment;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;

import ru.fenvatra.android.R;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shops tile, its city spinner, shop rows with a call dialog, and the map. */
public class ShopsTest extends AppTestBase {

    @Test
    public void shopsOfACityCallAShopAndShowThemOnTheMap() throws Exception {
        MainDashboardActivity activity = launch();
        List<String> shown = openShops(activity);
        assertEquals("Санкт-Петербург", shown.get(0));
        // Three shops in Санкт-Петербург, the divider not counted.
        assertEquals(3, rows(activity).getChildCount() - 1);
        assertTrue(shown.contains("ст.м. Площадь Восстания"));
        assertTrue(shown.contains("ул. Савушкина, 141"));
        // A shop with no metro station must not show its station line built from a null.
        assertFalse(shown.contains("ст.м. null"));
        screenshot(activity, "shops-list");

        // Child 1 is the first shop; tapping it opens a dialog whose positive button dials its
        // number.
        rows(activity).getChildAt(1).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7(000)000-01-01", dial.getDataString());

        ((Spinner) activity.findViewById(R.id.citiesSpinner)).setSelection(1);
        // idle lets the selection listener rebuild the rows before they are read.
        idle();
        shown = texts(rows(activity));
        assertEquals(2, rows(activity).getChildCount() - 1);
        assertEquals("пр. Революции, 35", shown.get(0));

        activity.findViewById(R.id.openMapBtn).performClick();
        idle();
        assertEquals("Воронеж", title(activity));
        GoogleMap map = ((MapFragment) current(activity)).getMap();
        assertEquals(2, map.getMarkers().size());
        // The first marker matches the first row, with the phone number as its snippet.
        assertEquals("пр. Революции, 35", map.getMarkers().get(0).getTitle());
        assertEquals("+7(000)000-02-01", map.getMarkers().get(0).getSnippet());
        // The camera target is checked to within 1e-6 degrees of latitude and longitude.
        assertEquals(51.66525, map.getCameraUpdate().getTarget().latitude, 1e-6);
        assertEquals(39.20348, map.getCameraUpdate().getTarget().longitude, 1e-6);
    }

    /**
     * The spinner starts on the app's city when it has shops, else on the first; a city with one
     * shop (sent as an object) lists it; shops without coordinates get no marker; coming back from
     * the map keeps the chosen city.
     */
    @Test
    public void spinnerStartsOnTheAppCityAndTheMapSkipsShopsWithoutCoordinates() throws Exception {
        MainDashboardActivity activity = launch();
        ReferenceApplication app = activity.application;
        // The app's city is set before the screen opens, because it decides where the spinner
        // starts.
        app.setSelectedCity("pet");
        assertEquals("Санкт-Петербург", openShops(activity).get(0));
        activity.findViewById(R.id.openMapBtn).performClick();
        idle();
        // Two markers for a city with three shop rows.
        assertEquals(2, ((MapFragment) current(activity)).getMap().getMarkers().size());
        // Two backs: from the map to the shops, then from the shops to the start screen, so
        // openShops can tap the tile again.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();

        app.setSelectedCity("che");
        List<String> shown = openShops(activity);
        assertEquals("Череповец", shown.get(0));
        assertEquals(1, rows(activity).getChildCount() - 1);
        activity.findViewById(R.id.openMapBtn).performClick();
        idle();
        GoogleMap map = ((MapFragment) current(activity)).getMap();
        assertTrue(map.getMarkers().isEmpty());
        // With no marker at all, no camera update is made.
        assertNull(map.getCameraUpdate());
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof ShopsFragment);
        assertEquals("Череповец", ((Spinner) activity.findViewById(R.id.citiesSpinner)).getSelectedItem());
        // The same shop row is shown again after returning from the map.
        assertEquals("Советский пр., 8", texts(rows(activity)).get(0));
    }

    /** With no city that has shops, the screen lists none. */
    @Test
    public void noCityWithShopsListsNone() throws Exception {
        // catalog is private to ShopServer; reflection lets the test empty its cities before the
        // app asks for them.
        Field catalog = ShopServer.class.getDeclaredField("catalog");
        catalog.setAccessible(true);
        ((JSONObject) catalog.get(server)).put("cities", new JSONArray());
        try {
            MainDashboardActivity activity = launch();
            activity.findViewById(R.id.shops_button).performClick();
            // The wait is for progress to hide, because no shop row ever appears here.
            waitFor(() -> current(activity) instanceof ShopsFragment && shown(activity, R.id.progress).getVisibility() == View.GONE);
            assertEquals(0, ((Spinner) activity.findViewById(R.id.citiesSpinner)).getCount());
            assertEquals(0, rows(activity).getChildCount());
        } finally {
            server.stop(); // the next test starts one from the catalog file
        }
    }

    private static List<String> openShops(MainDashboardActivity activity) throws Exception {
        activity.findViewById(R.id.shops_button).performClick();
        idle();
        // More than one child means at least one shop row after the divider.
        waitFor(() -> rows(activity).getChildCount() > 1);
        // Texts of the whole content container, so the spinner's city comes before the rows.
        return texts(activity.findViewById(R.id.contentContainer));
    }

    /** The shop rows, after the divider at index 0. */
    private static ViewGroup rows(MainDashboardActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.shopContainer);
    }
}
