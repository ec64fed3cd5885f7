/*
 * Lists shop addresses for one city at a time, with a spinner to pick the city. loadInBackground
 * fetches "GetShopsInfo" through the executor and parses it into CityShops, and needLoading
 * requests this only while shops is null. afterPrepared fills the spinner and chooses the starting
 * city, and the spinner listener changes selectedCity after that. updateShops rebuilds the shop
 * rows from selectedCity. Tapping a row asks the activity to call that shop's phone, and the map
 * button passes selectedCity to the map.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.reference.BasicLoadableFragment;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.model.Cities;
import com.calnelio.reference.model.City;
import com.calnelio.reference.model.CityShops;
import com.calnelio.reference.model.ShopAddress;
import com.calnelio.reference.model.WindowConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsFragment extends BasicLoadableFragment {
    private LinearLayout shopContainer;
    private Spinner citiesSpinner;
    /**
     * Null until loaded. Spinner position i matches shops[i], because the spinner's list is built
     * in the same order.
     */
    private CityShops[] shops;
    /**
     * Kept for as long as this fragment instance lives, so a rebuilt view returns to the previous
     * city instead of the application's selected one.
     */
    private CityShops selectedCity;

    @Override
    protected String getTitle() {
        return "Адреса";
    }

    public WindowConfiguration getWidowConfig() {
        return new WindowConfiguration(false, true, false, false, false);
    }

    @Override
    protected View getContentView() {
        return getView().findViewById(R.id.contentContainer);
    }

    @Override
    protected View getProgressView() {
        return getView().findViewById(R.id.progress);
    }

    @Override
    protected boolean needLoading() {
        return shops == null;
    }

    @Override
    protected void afterPrepared() {
        // Cities
        ArrayList<String> cities = new ArrayList<String>();
        for (CityShops shop : shops) {
            cities.add(shop.getCity());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_dropdown_item, cities);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        citiesSpinner.setAdapter(adapter);
        // Select default
        String currentCityTitle = Cities.defaultCity.getTitle();
        // With no earlier choice, the title comes from the first entry in Cities.CITIES whose key
        // equals the application's selected city. If none matches, Cities.defaultCity's title
        // stays.
        if (selectedCity == null) {
            for (City city : Cities.CITIES) {
                if (city.getKey().equals(getApplication().getSelectedCity())) {
                    currentCityTitle = city.getTitle();
                    break;
                }
            }
        } else {
            currentCityTitle = selectedCity.getCity();
        }
        boolean setSelected = false;
        // Cities are matched by title. If no title matches, the first city is used. With no city
        // at all, no shops are listed.
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.getItem(i).equals(currentCityTitle)) {
                citiesSpinner.setSelection(i);
                // The same index works in shops, because the adapter's cities were added in shops
                // order.
                selectedCity = shops[i];
                setSelected = true;
                break;
            }
        }
        if (!setSelected) {
            if (shops.length == 0) {
                return;
            }
            selectedCity = shops[0];
        }
        // Fill city
        updateShops();
    }

    private void updateShops() {
        // The previous city's rows are removed before rebuilding, so switching cities never stacks
        // up rows.
        shopContainer.removeAllViews();
        View divider = new View(getActivity());
        try {
            // setBackground is missing on older Android versions. There the NoSuchMethodError is
            // caught, and the divider is still added, without a background.
            divider.setBackground(getResources().getDrawable(R.drawable.product_tab_content_divider));
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        shopContainer.addView(divider);
        // Needs a non-null selectedCity. afterPrepared returns before this call when there are no
        // cities at all.
        for (final ShopAddress address : selectedCity.getShopAddresses()) {
            View shopView = View.inflate(getActivity(), R.layout.item_shop, null);
            // Metro
            if (address.getMetro() != null && !address.getMetro().equals("null")) {
                // org.json's getString turns a JSON null into the text "null", so both that text
                // and a missing metro hide the field.
                shopView.findViewById(R.id.metro).setVisibility(View.VISIBLE);
                ((TextView) shopView.findViewById(R.id.metro)).setText("ст.м. " + address.getMetro());
            } else {
                ((TextView) shopView.findViewById(R.id.metro)).setText("");
                shopView.findViewById(R.id.metro).setVisibility(View.GONE);
            }
            WebImageView imageView = (WebImageView) shopView.findViewById(R.id.shopImage);
            // The image view shows only when there is an icon URL. setUrl below still receives the
            // value, null included.
            if (address.getIcon() == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }
            imageView.setWaitingImage(getResources().getDrawable(R.drawable.waiting_image));
            imageView.setErrorImage(getResources().getDrawable(R.drawable.error_image));
            imageView.setUrl(address.getIcon());
            ((TextView) shopView.findViewById(R.id.address)).setText(Html.fromHtml(address.getAddress()));
            ((TextView) shopView.findViewById(R.id.hours)).setText(Html.fromHtml(address.getHours()));
            // The whole row is tappable and passes this address's phone to the activity's call
            // dialog.
            shopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainDashboardActivity) getActivity()).doCallWithDialog(address.getPhone());
                }
            });
            shopContainer.addView(shopView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_shops, container, false);

        citiesSpinner = (Spinner) res.findViewById(R.id.citiesSpinner);
        shopContainer = (LinearLayout) res.findViewById(R.id.shopContainer);
        Button openMapBtn = (Button) res.findViewById(R.id.openMapBtn);

        openMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes selectedCity as it is at click time, which is null if no city was ever
                // chosen.
                getDashboardActivity().doOpenMap(view, selectedCity);
            }
        });

        citiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on the spinner's position matching the shops index. The rows are then
                // rebuilt for the new city.
                selectedCity = shops[i];
                getDashboardActivity().onEvent("select_city_contacts", "region_title", selectedCity.getCity());
                updateShops();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return res;
    }

    @Override
    protected void loadInBackground() throws ExecutingException {
        try {
            // The executor's reply holds the array under "response". getString returns it as text,
            // which is parsed again here.
            JSONArray response = new JSONArray(
                    getApplication().getExecutor()
                            .customRequest("GetShopsInfo")
                            .getString("response")
            );
            // Assigned only after the whole parse succeeds, so needLoading stays true when a parse
            // fails. Any JSONException is rethrown as ExecutingException with the internal server
            // error text.
            this.shops = parseShops(response);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ExecutingException(getString(R.string.error_internal_server_error), e);
        }
    }

    /**
     * The public entry point reads the "shops" key of each city.
     */
    public static CityShops[] parseShops(JSONArray response) throws JSONException {
        return parseShops(response, "shops");
    }

    private static CityShops[] parseShops(JSONArray response, String shopKind) throws JSONException {
        ArrayList<CityShops> shopsArrayList = new ArrayList<CityShops>();
        for (int i = 0; i < response.length(); ++i) {
            JSONObject city = response.getJSONObject(i).getJSONObject("city");
            // Cities without a shops object are skipped, so the returned array can be shorter than
            // response.
            if (city.has(shopKind) && !city.isNull("shops")) {
                ArrayList<ShopAddress> addresses = new ArrayList<ShopAddress>();
                // "shop" may be an array of shops or a single object. For example, {"shop":{...}}
                // yields one address and {"shop":[{...},{...}]} yields two.
                if (city.getJSONObject(shopKind).get("shop") instanceof JSONArray) {
                    JSONArray shops = city.getJSONObject(shopKind).getJSONArray("shop");
                    for (int j = 0; j < shops.length(); ++j) {
                        JSONObject o = shops.getJSONObject(j);
                        addresses.add(parseShopAddress(o));
                    }
                } else {
                    JSONObject o = city.getJSONObject(shopKind).getJSONObject("shop");
                    addresses.add(parseShopAddress(o));
                }
                CityShops cityShops = new CityShops(
                        city.getString("title"),
                        addresses.toArray(new ShopAddress[addresses.size()])
                );
                shopsArrayList.add(cityShops);
            }
        }
        return shopsArrayList.toArray(new CityShops[shopsArrayList.size()]);
    }

    /**
     * id, address, icon, phone and hours are required, and a missing one throws JSONException.
     * Metro may be absent and becomes null. Coordinates become whole millionths of a degree,
     * truncated: lat "55.75" gives 55750000. Without coordinates, both are 0.
     */
    private static ShopAddress parseShopAddress(JSONObject o) throws JSONException {
        return new ShopAddress(
                o.getString("id"),
                o.getString("address"),
                o.getString("icon"),
                o.has("metro") ? o.getString("metro") : null,
                o.getString("phone"),
                o.getString("hours"),
                null,
                o.has("coordinates") ? ((int) (1E6 * Double.parseDouble(o.getJSONObject("coordinates").getString("lat")))) : 0,
                o.has("coordinates") ? ((int) (1E6 * Double.parseDouble(o.getJSONObject("coordinates").getString("lon")))) : 0
        );
    }
}
