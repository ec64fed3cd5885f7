/*
 * Robolectric UI tests that drive the dashboard into the catalog: category rows, a product list of
 * three fridges, the sliding sort-and-filter menu, and the tiles that open a category directly.
 * Each test waits with waitRows until the current CatalogFragment's list holds an expected title,
 * because the rows are not there right after a click. The private helpers build on one another:
 * list finds the current fragment's ListView, titles reads its adapter past the headers, row
 * scrolls to a title and returns its view, and tapRow clicks that view as a list item.
 * CatalogFragment keeps the chosen sorting in a static field that outlives each test, so the
 * @After step resets it by reflection.
 */
package com.calnelio.reference;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.fragments.CatalogFragment;
import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.viewmodel.ListCategoryModel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing the catalog, sorting and filtering a product list, the alias tiles. */
public class CatalogTest extends AppTestBase {
    /**
     * The titles of the three fridges; the sorting and filter assertions compare lists of these
     * exact strings, so they must match the served data character for character.
     */
    private static final String ATLANT = "Холодильник Атлант ХМ-4024";
    private static final String BOSCH = "Холодильник Bosch KGN39VW17R";
    private static final String LG = "Холодильник LG GA-B419SLGL";

    /** The chosen sorting is process-wide (a static), so it is forgotten for the tests that follow. */
    @After
    public void forgetSorting() throws Exception {
        // The null receiver in set works only because the field is static; if the field is
        // renamed, this throws NoSuchFieldException and every test in the class fails.
        Field field = CatalogFragment.class.getDeclaredField("lastSortingId");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void browsesCategoriesDownToProductRows() throws Exception {
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.catalog_button).performClick();
        waitRows(activity, "Бытовая техника");
        // Each category row shows its title, its count and a word chosen for that count: 6 takes
        // "товаров" and 2 takes "товара", the rule FrameworkRulesTest checks.
        assertEquals(Arrays.asList("Бытовая техника", "6", "товаров"), texts(row(activity, "Бытовая техника")));
        assertEquals(Arrays.asList("Услуги", "2", "товара"), texts(row(activity, "Услуги")));

        openFridges(activity);
        // Compared as sets because this test doesn't check the default order;
        // sortsAndFiltersTheListAndCount fixes the order by choosing a sorting first.
        assertEquals(new HashSet<String>(Arrays.asList(ATLANT, BOSCH, LG)), new HashSet<String>(titles(activity)));
        View atlant = row(activity, ATLANT);
        // The row's texts in view order: the full title, the short name, the price with its
        // currency, and the promotion label.
        assertEquals(Arrays.asList(ATLANT, "Атлант", "32 990 руб.", "Акция"), texts(atlant));
        // The first action icon on a promoted row shows the promotion's text as a toast and does
        // not open the product.
        atlant.findViewById(R.id.actionImageFirst).performClick();
        assertEquals("Скидка 10% до конца месяца", ShadowToast.getTextOfLatestToast());

        // A tap on the row itself, unlike the icon, replaces the list with the product card; idle
        // lets the fragment transaction run before the type check.
        tapRow(activity, ATLANT);
        idle();
        assertTrue(current(activity) instanceof ProductFragment);
    }

    @Test
    public void sortsAndFiltersTheListAndCount() throws Exception {
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.catalog_button).performClick();
        waitRows(activity, "Бытовая техника");
        openFridges(activity);
        // The sortings icon opens the sliding menu's secondary side, which holds the found count,
        // the sorting spinner and the filter groups.
        activity.findViewById(R.id.sortingsGragIcon).performClick();
        idle();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        View menu = activity.getSlidingMenu().getSecondaryMenu();
        // The header counts the products that pass the current filters; with no filter all three
        // fridges count.
        assertEquals("Найдено 3 шт.", found(menu));

        Spinner sortings = (Spinner) menu.findViewById(R.id.sortingSpinner);
        assertEquals("По цене (Вверх)", sortings.getItemAtPosition(1).toString());
        // Position 1 is ascending price, so the cheapest fridge comes first, giving the order
        // asserted below.
        sortings.setSelection(1);
        idle();
        assertEquals(Arrays.asList(ATLANT, LG, BOSCH), titles(activity));

        ViewGroup filters = (ViewGroup) menu.findViewById(R.id.filtersContent);
        // The filter groups by child index: 0 is the price range, 1 the maker list, and 2 a single
        // checkbox whose label is read from its value view rather than from a title.
        assertEquals(Arrays.asList("Цена ( руб.)", "Производитель", "No Frost"), Arrays.asList(
                text(filters.getChildAt(0), R.id.title), text(filters.getChildAt(1), R.id.title), text(filters.getChildAt(2), R.id.value)));
        // Ticking the checkbox drops one fridge; the two left keep the ascending-price order
        // chosen above.
        filters.getChildAt(2).findViewById(R.id.value).performClick();
        idle();
        assertEquals("Найдено 2 шт.", found(menu));
        assertEquals(Arrays.asList(LG, BOSCH), titles(activity));

        ViewGroup brands = (ViewGroup) filters.getChildAt(1).findViewById(R.id.group_content);
        // Child 2 of the maker group is the third maker; ticking it narrows the two fridges left
        // to that maker's one.
        assertEquals("LG", text(brands.getChildAt(2), R.id.value));
        brands.getChildAt(2).findViewById(R.id.value).performClick();
        idle();
        assertEquals("Найдено 1 шт.", found(menu));
        assertEquals(Arrays.asList(LG), titles(activity));

        EditText upTo = (EditText) filters.getChildAt(0).findViewById(R.id.endValue);
        // The bound is committed through the keyboard's done action, as a user would do it; the
        // one remaining fridge costs more than 40000, so the count falls to 0 and the list holds
        // no rows.
        upTo.setText("40000");
        upTo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Найдено 0 шт.", found(menu));
        assertEquals(0, titles(activity).size());
    }

    @Test
    public void aliasTilesOpenTheirCategories() throws Exception {
        MainDashboardActivity activity = launch();
        // Each row of the table holds the button id, the screen title it must open, a row title
        // that shows the rows have loaded, and the number of rows expected.
        Object[][] tiles = {
                {R.id.new_button, "Новинки", "Смартфон Apple iPhone 11", 4},
                {R.id.mainActionButton, "Акции", "Смартфон Samsung Galaxy A50", 4},
                {R.id.mainServicesButton, "Услуги", "Подключение стиральной машины", 2}};
        for (Object[] tile : tiles) {
            activity.findViewById((Integer) tile[0]).performClick();
            waitRows(activity, (String) tile[2]);
            assertEquals(tile[1], title(activity));
            // tile[3] is a boxed Integer, so assertEquals compares objects and size() is boxed to
            // match; a Long in the table would fail even with the same value.
            assertEquals(tile[3], titles(activity).size());
            // Back returns to the dashboard, so the next tile's button can be found in the
            // activity again.
            activity.onBackPressed();
            idle();
        }
    }

    /** The screen's state goes through a Parcel, as when the activity is recreated. */
    @Test
    public void filteredListSurvivesRecreation() throws Exception {
        // The controller is kept so the same activity can later be taken through pause, save, stop
        // and destroy.
        ActivityController<MainDashboardActivity> controller = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        idle();
        MainDashboardActivity activity = controller.get();
        activity.findViewById(R.id.catalog_button).performClick();
        waitRows(activity, "Бытовая техника");
        openFridges(activity);
        activity.findViewById(R.id.sortingsGragIcon).performClick();
        idle();
        ViewGroup filters = (ViewGroup) activity.getSlidingMenu().getSecondaryMenu().findViewById(R.id.filtersContent);
        filters.getChildAt(2).findViewById(R.id.value).performClick();
        idle();

        Bundle saved = new Bundle();
        // The lifecycle runs in the order the system uses on recreation, and the bundle is filled
        // between pause and stop.
        controller.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // The round trip through a Parcel forces every saved value to be written out and read
        // back; a Bundle passed on as-is could keep the same object references and hide a value
        // that cannot be parcelled.
        saved.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the read.
        parcel.setDataPosition(0);
        // The test's class loader is passed so that parcelable classes inside the bundle can be
        // resolved when it is read.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        MainDashboardActivity again = Robolectric.buildActivity(MainDashboardActivity.class).setup(restored).get();
        idle();

        // Compared as a set because only the filter was applied here and no sorting was chosen.
        assertEquals(new HashSet<String>(Arrays.asList(LG, BOSCH)), new HashSet<String>(titles(again)));
        again.findViewById(R.id.sortingsGragIcon).performClick();
        idle();
        assertTrue(again.getSlidingMenu().isMenuShowing());
        View menu = again.getSlidingMenu().getSecondaryMenu();
        assertEquals("Найдено 2 шт.", found(menu));
        filters = (ViewGroup) menu.findViewById(R.id.filtersContent);
        // A checked box after recreation shows that the filter state itself came back from the
        // bundle, not only the filtered list.
        assertTrue(((CheckBox) filters.getChildAt(2).findViewById(R.id.value)).isChecked());
    }

    /**
     * Goes two levels down: the appliance category, then its fridges subcategory; the title check
     * confirms that the first tap opened that category.
     */
    private static void openFridges(MainDashboardActivity activity) throws Exception {
        tapRow(activity, "Бытовая техника");
        waitRows(activity, "Холодильники");
        assertEquals("Бытовая техника", title(activity));
        tapRow(activity, "Холодильники");
        waitRows(activity, ATLANT);
    }

    /**
     * The filters header, whose text carries the found count.
     */
    private static String found(View menu) {
        return text(menu, R.id.filters_title);
    }

    private static ListView list(MainDashboardActivity activity) {
        // Looks the list up in whichever fragment is current, so callers fetch it again after each
        // screen change instead of holding it.
        return (ListView) current(activity).getView().findViewById(R.id.catalogItems);
    }

    /** Titles of every row the list holds, shown or not. */
    private static List<String> titles(MainDashboardActivity activity) {
        List<String> out = new ArrayList<String>();
        Adapter adapter = list(activity).getAdapter();
        // Starts past the header views because adapter positions include them; a list without an
        // adapter yet gives an empty result, which waitRows can keep polling on.
        for (int i = list(activity).getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Product lists hold ShopItem rows and category lists hold ListCategoryModel rows; any
            // other row type throws ClassCastException here.
            out.add(row instanceof ShopItem ? ((ShopItem) row).title : ((ListCategoryModel) row).getTitle());
        }
        return out;
    }

    private static void waitRows(MainDashboardActivity activity, String title) throws Exception {
        // The fragment's view must exist as well, because list() dereferences getView() and would
        // throw before the fragment is created.
        waitFor(() -> current(activity) instanceof CatalogFragment && current(activity).getView() != null
                && titles(activity).contains(title));
    }

    /** Scrolls the row with this title into view and returns it. */
    private static View row(MainDashboardActivity activity, String title) {
        ListView list = list(activity);
        // indexOf gives -1 for an absent title, so the position then falls one before the first
        // data row and the view returned is not the row asked for.
        int position = titles(activity).indexOf(title) + list.getHeaderViewsCount();
        list.setSelection(position);
        idle();
        // getChildAt counts only the views on screen, so the adapter position is shifted by the
        // first visible one; for example, position 7 with position 5 at the top is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tapRow(MainDashboardActivity activity, String title) {
        View row = row(activity, title);
        ListView list = list(activity);
        // performItemClick calls the list's item click listener the way a touch does, which a
        // plain click on the row view would not.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }
}
