package com.calnelio.reference;

import com.calnelio.framework.resources.GraphicsResource;
import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.framework.shop.data.ICartListener;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.shop.data.ShoppingCart;
import com.calnelio.framework.shop.data.Sorting;
import com.calnelio.reference.viewmodel.CategoryModel;
import com.calnelio.reference.viewmodel.ListCategoryModel;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data rules the catalog and the cart rest on, with values parsed as the server sends them. */
public class ShopDataTest {

    private static ShopItem item(String json) throws Exception {
        return ShopItem.fromJson(new JSONObject(json));
    }

    private static List<String> ids(ShopItem[] items) {
        List<String> out = new ArrayList<String>();
        for (ShopItem item : items) out.add(item.id);
        return out;
    }

    private final List<String> calls = new ArrayList<String>();

    /** Not Serializable (it holds the test), as the activity's and product page's listeners are not. */
    private final ICartListener listener = new ICartListener() {
        @Override
        public void cartChanged() {
            calls.add("changed");
        }
    };

    @Test
    public void cartLinesCountsTotalAndListeners() throws Exception {
        ShoppingCart cart = new ShoppingCart();
        cart.addCartListener(listener);
        cart.addItem(item("{id:'1', cost:100}"));
        cart.addItem(item("{id:'1', cost:100}"));
        cart.addItem(item("{id:'2', cost:250}"), 3);
        assertEquals(2, cart.getItems().length);
        assertEquals(2, cart.getItemCount("1"));
        assertEquals(5, cart.getItemsCount());
        assertEquals(2 * 100 + 3 * 250, cart.getItemsCost());
        assertEquals(3, calls.size());

        CartItem[] before = cart.getItems();
        cart.addItem(before[0].item, -2);
        assertEquals(0, cart.getItemCount("1"));
        assertEquals(1, cart.getItems().length);
        assertEquals(2, before[0].count);
        cart.addItem(item("{id:'9', cost:1}"), -1);
        assertEquals(1, cart.getItems().length);
        assertEquals(4, calls.size());

        cart.removeCartListener(listener);
        cart.clear();
        assertEquals(0, cart.getItemsCount());
        assertEquals(4, calls.size());
    }

    @Test
    public void cartWithListenersSerializes() throws Exception {
        ShoppingCart cart = new ShoppingCart();
        cart.addItem(item("{id:'1', cost:100, icon:'http://x/1.png', extras:{vendor:'V'}}"), 2);
        cart.addCartListener(listener);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(cart);
        ShoppingCart copy = (ShoppingCart) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(200, copy.getItemsCost());
        assertEquals("V", copy.getItems()[0].item.getExtraString("vendor"));
        copy.addCartListener(listener);
        copy.addItem(copy.getItems()[0].item);
        assertEquals(Arrays.asList("changed"), calls);
    }

    @Test
    public void extrasReadAsTheCallersReadThem() throws Exception {
        ShopItem item = item("{id:'7', cost:5, extras:{countOfShopsWithAvailableProduct:3, hasRelatedItems:true,"
                + " key_action_new:'', gone:null, inCredit:'true'}, images:[{url:'http://x/a.png', hd:'http://x/a-hd.png'}, 'http://x/b.png']}");
        assertEquals(3, (int) Integer.valueOf(item.getExtraString("countOfShopsWithAvailableProduct", "0")));
        assertTrue(Boolean.valueOf(item.getExtraString("hasRelatedItems", "false")));
        assertFalse(Boolean.valueOf(item.getExtraString("hasOtherItems", "false")));
        assertTrue(item.hasExtra("key_action_new"));
        assertEquals("", item.getExtraString("key_action_new"));
        assertFalse(item.hasExtra("gone"));
        assertNull(item.getExtraString("vendor"));
        assertTrue(item.getExtraBoolean("inCredit", false));
        assertNull(item.icon.getUrl());
        GraphicsResource[] images = item.<GraphicsResource[]>getExtra("images");
        assertEquals("http://x/a-hd.png", images[0].getUrl("hd"));
        assertEquals("http://x/b.png", images[1].getUrl("hd"));

        ShopCategory category = ShopCategory.fromJson(new JSONObject("{id:'1', title:'T', extras:{itemCount:'12',"
                + " multishop_load_category_items:false}, childs:[{id:'11', extras:{itemCount:'many'}}]}"));
        CategoryModel model = new CategoryModel(category);
        assertFalse(model.getExtraBoolean("multishop_has_more_subcategories"));
        assertFalse(model.getExtraBoolean("multishop_load_category_items", true));
        assertEquals(0, model.getSortings().length);
        assertEquals(12, new ListCategoryModel(category).getExtraInteger("itemCount", 0));
        assertEquals(0, new ListCategoryModel(category.childs.get(0)).getExtraInteger("itemCount", 0));
    }

    @Test
    public void sortingAndFilteringValuesTypedAsTheyAreCast() throws Exception {
        ShopCategory category = ShopCategory.fromJson(new JSONObject("{id:'11', sortings:[{id:'price', type:'number'},"
                + " {id:'title', type:'string'}, {id:'odd', type:'other'}], filterings:[{id:'price', type:'range', min:10, max:50},"
                + " {id:'brand', type:'flag', values:[{key:'b1'}, {key:'b2'}]}, {id:'nofrost', type:'single'}, {id:'x', type:'unknown'}]}"));
        assertEquals(Sorting.Type.STRING, category.sortings[2].getType());
        assertEquals(3, category.filterings.length);
        ShopItem[] items = {
                item("{id:'a', cost:1, sorting:{price:30, title:'Bb'}, filtering:{price:50, b1:true}}"),
                item("{id:'b', cost:1, sorting:{price:4, title:'Cc'}, filtering:{price:10, b2:true, nofrost:true}}"),
                item("{id:'c', cost:1, sorting:{price:100, title:'Aa'}, filtering:{price:50.5, b1:true, nofrost:true}}"),
                item("{id:'d', cost:1, filtering:{b2:true}}")};

        SortingController sorting = new SortingController();
        assertEquals(Arrays.asList("d", "b", "a", "c"), ids(sorting.applySort(items, Sorting.Type.NUMBER, "price", false)));
        assertEquals(Arrays.asList("c", "a", "b", "d"), ids(sorting.applySort(items, Sorting.Type.NUMBER, "price", true)));
        assertEquals(Arrays.asList("d", "c", "a", "b"), ids(sorting.applySort(items, Sorting.Type.STRING, "title", true)));
        assertEquals(Arrays.asList("a", "b", "c", "d"), ids(items));

        FilteringState state = new FilteringState(category.filterings);
        FilteringController filter = new FilteringController();
        FilteringState.RangeFilteringState price = (FilteringState.RangeFilteringState) state.getFilteringStates().get("price");
        price.setTitle("Цена");
        price.setKey("price");
        price.setCurrentMinValue(10);
        price.setCurrentMaxValue(50);
        assertEquals(Arrays.asList("a", "b", "d"), ids(filter.applyFilter(items, state)));
        ((FilteringState.FlagFilteringState) state.getFilteringStates().get("brand")).setFlag("b2");
        assertEquals(Arrays.asList("b", "d"), ids(filter.applyFilter(items, state)));
        ((FilteringState.SingleFilteringState) state.getFilteringStates().get("nofrost")).setKey("nofrost", true);
        assertEquals(Arrays.asList("b"), ids(filter.applyFilter(items, state)));
    }
}
