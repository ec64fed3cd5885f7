/*
 * Runs the checkout screen: it loads the delivery options for the current cart, lets the user
 * choose a delivery type, builds a form from it, and submits the order in the background.
 * onCreateView binds the widgets and listeners first. The base class then drives needLoading,
 * loadInBackground and afterLoaded, which picks a delivery and calls bindUi, which calls
 * updateFields to rebuild the cost labels and field rows. Each change of the delivery spinner
 * calls updateFields again, and the buy button calls doMakeOrder, which validates and collects
 * every row. Typed values are kept by field id in an in-memory map and in OrderDataStorage, so
 * they survive both rebuilds and recreation.
 */
package com.calnelio.reference.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.framework.executing.ExecutingAsyncTask;
import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.framework.shop.data.DeliverDescription;
import com.calnelio.framework.shop.data.DeliverFormField;
import com.calnelio.framework.shop.data.DeliveryFormSelectField;
import com.calnelio.framework.shop.data.DeliveryInformation;
import com.calnelio.framework.shop.data.OrderData;
import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.framework.shop.data.SelectItem;
import com.calnelio.reference.BasicLoadableFragment;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.storage.OrderDataStorage;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferFragment extends BasicLoadableFragment {
    private Spinner deliveryTypesView;
    /**
     * The delivery type chosen in the spinner. updateFields reads it to fill the costs and build
     * the per-delivery rows.
     */
    private DeliverDescription currentDelivery;
    private LinearLayout deliveryFieldsView;
    private TextView deliveryCostView;
    private TextView deliveryCostTitleView;
    private TextView totalCostView;
    private Button buyButton;

    // hold cached data
    private HashMap<String,String> deliveryData = new HashMap<String, String>();
    /**
     * Recreated on every onResume, so it exists before afterLoaded or onPause use it. It holds
     * field values and the default delivery type, and is the second source of prefill after the
     * deliveryData map.
     */
    private OrderDataStorage orderDataStorage;
    /**
     * Null until loadInBackground has run; needLoading treats a non-null value as loaded.
     */
    private DeliveryInformation deliveryInformation;
    /**
     * The delivery whose fields were used to build currentViews. It is set together with that
     * array, so getFieldAt(i) always describes currentViews[i].
     */
    private DeliverDescription currentViewFields;
    /**
     * One row per field of currentViewFields, in the same order.
     */
    private View[] currentViews;
    /**
     * Its child i is always built from deliveryInformation.getStaticFields()[i]; saveFields and
     * doMakeOrder depend on that pairing.
     */
    private LinearLayout staticFieldsView;

    @Override
    protected String getTitle() {
        return "Оформление заказа";
    }

    @Override
    protected View getContentView() {
        return getView().findViewById(R.id.content);
    }

    @Override
    protected View getProgressView() {
        return getView().findViewById(R.id.progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        orderDataStorage = new OrderDataStorage(getActivity());
        // Once deliveryInformation is loaded it is kept for the life of this instance, so
        // returning to the screen rebuilds the form, and the delivery types of a new view,
        // without a new request.
        if (!needLoading()) {
            // get data from the cached values
            afterLoaded();
        }
    }

    @Override
    protected boolean needLoading() {
        return deliveryInformation == null;
    }

    @Override
    protected void loadInBackground() throws ExecutingException {
        // The assignment makes needLoading return false, so later resumes reuse this result.
        deliveryInformation = getApplication().getExecutor().getDeliveryVariants(getApplication().getCart());
    }

    @Override
    protected void afterLoaded() {
        // Example: if the stored default id equals the id of the third description, selectedIndex
        // becomes 2. With no stored id or no match, it stays 0. That means the descriptions array
        // must not be empty.
        int selectedIndex = 0;

        // get first delivery by default, or the saved one
        if (orderDataStorage.getDefaultDeliveryType() != null) {
            for (int i=0; i<deliveryInformation.getDeliverDescriptions().length; i++) {
                if (deliveryInformation.getDeliverDescriptions()[i].getId().equals(orderDataStorage.getDefaultDeliveryType())) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        currentDelivery = deliveryInformation.getDeliverDescriptions()[selectedIndex];
        bindUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores typed values when the screen is left. Before the first load this does nothing,
        // because currentViewFields is null and the static layout has no children.
        saveFields();
    }

    private void bindUi() {
        // The adapter is built over the same array the spinner listener indexes, so spinner
        // position i is array index i.
        ArrayAdapter<DeliverDescription> adapter = new ArrayAdapter<DeliverDescription>(getActivity(), android.R.layout.simple_spinner_item
            , deliveryInformation.getDeliverDescriptions());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deliveryTypesView.setAdapter(adapter);
        deliveryTypesView.setSelection(adapter.getPosition(currentDelivery));
        updateFields();
    }

    private void saveFields() {
        // Null until updateFields has built the first set of rows.
        if (currentViewFields != null) {
            for (int i = 0; i < currentViewFields.getFieldsCount(); i++) {
                DeliverFormField field = currentViewFields.getFieldAt(i);
                // The R.id.field view is an EditText for text rows, and for select rows it is the
                // container that holds the spinner.
                String value = getFieldValue(field, currentViews[i].findViewById(R.id.field));
                if(deliveryData.containsKey(field.getId()))
                    deliveryData.remove(field.getId());
                // Writing to the map lets values survive delivery-type switches, and writing to
                // storage lets them survive recreation. Both are keyed by field id, so a field
                // with the same id in another delivery type is prefilled with this value.
                deliveryData.put(field.getId(), value);
                orderDataStorage.putField(field.getId(), value);
            }
        }

        if(staticFieldsView.getChildCount()!=0)
        {
            // Iterates the rows actually shown and takes the matching static field by the same
            // index.
            for(int i = 0; i< staticFieldsView.getChildCount(); i++)
            {
                DeliverFormField field = deliveryInformation.getStaticFields()[i];
                String value = getFieldValue(field, staticFieldsView.getChildAt(i).findViewById(R.id.field));
                if(deliveryData.containsKey(field.getId()))
                    deliveryData.remove(field.getId());
                deliveryData.put(field.getId(), value);
                orderDataStorage.putField(field.getId(), value);
            }
        }
    }


    private View createSelectFieldView(final DeliveryFormSelectField field)
    {
        final View fieldView = View.inflate(getActivity(), R.layout.order_field_select, null);
        ((TextView)fieldView.findViewById(R.id.title)).setText(field.getTitle());

        ArrayList<String> itemTitles = new ArrayList<String>();
        // The placeholder occupies position 0, so real items are shifted by one. For example, with
        // items A and B, the spinner shows placeholder, A, B at positions 0, 1, 2.
        itemTitles.add(field.getExtraString("selectTitle", "Выберите вариант"));
        for(SelectItem item:field.getSelectItems()) {
            itemTitles.add(item.getTitle());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item
                , itemTitles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) fieldView.findViewById(R.id.field).findViewById(R.id.spinner);
        spinner.setAdapter(adapter);

        // A single option is preselected, so a required field with only one choice passes
        // validation without user action.
        if(field.getSelectItems().length == 1)
            spinner.setSelection(1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the placeholder again does not clear a shown error.
                if (i != 0)
                    disableErrorOnSelect(fieldView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return fieldView;

    }
    private void enableErrorOnSelect(View selectView)
    {

        TextView errorView = (TextView)selectView.findViewById(R.id.field).findViewById(R.id.message);
        errorView.setError(getErrorString());
        errorView.setVisibility(View.VISIBLE);
    }

    private void disableErrorOnSelect(View selectView)
    {
        TextView errorView = (TextView)selectView.findViewById(R.id.field).findViewById(R.id.message);
        errorView.setVisibility(View.GONE);
    }
    private View createFieldView(DeliverFormField field) {

        final View fieldView;
        // A SELECT-typed field must be a DeliveryFormSelectField instance, or this cast throws.
        if (field.getType() == DeliverFormField.FieldType.SELECT) {
            fieldView = createSelectFieldView((DeliveryFormSelectField) field);
        } else {
            fieldView = View.inflate(getActivity(), R.layout.order_field_text, null);

            // A "title" extra overrides the field's own title.
            if (field.hasExtra("title")) {
                ((TextView) fieldView.findViewById(R.id.title)).setText(field.getExtraString("title"));
            } else {
                ((TextView) fieldView.findViewById(R.id.title)).setText(field.getTitle());
            }

            if (field.hasExtra("description")) {
                ((TextView) fieldView.findViewById(R.id.subtitle)).setText(field.getExtraString("description"));
                fieldView.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
            } else {
                fieldView.findViewById(R.id.subtitle).setVisibility(View.GONE);
            }

            // Required text fields are marked only through the hint.
            if (field.isRequired()) {
                ((EditText) fieldView.findViewById(R.id.field)).setHint("Обязательное поле");
            }

            // hide label field
            if (field.getType() == DeliverFormField.FieldType.LABEL) {
                // A LABEL row shows only its title and subtitle. Its hidden EditText is still read
                // and validated like a text row.
                fieldView.findViewById(R.id.field).setVisibility(View.GONE);
            } else if (field.getType() == DeliverFormField.FieldType.TEXT) {
                fieldView.findViewById(R.id.field).setVisibility(View.VISIBLE);
            }

            // Any "isMultiline" extra, whatever its value, gives a three-line box with text
            // starting at the top left.
            if (field.hasExtra("isMultiline")) {
                ((EditText) fieldView.findViewById(R.id.field)).setLines(3);
                ((EditText) fieldView.findViewById(R.id.field)).setGravity(Gravity.TOP | Gravity.LEFT);
            }

            // The in-memory value wins over the stored one, so edits made since the fragment was
            // created take precedence over older saved input.
            if (deliveryData.containsKey(field.getId())) {
                ((EditText) fieldView.findViewById(R.id.field)).setText(deliveryData.get(field.getId()));
            }
            // set saved value
            else if (orderDataStorage.getSavedFieldValue(field.getId()) != null) {
                ((EditText) fieldView.findViewById(R.id.field)).setText(orderDataStorage.getSavedFieldValue(field.getId()));
            }

            // clear the error once the user starts typing
            final EditText editField = ((EditText) fieldView.findViewById(R.id.field));
            editField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The error is cleared only when some text is present. Erasing all text
                    // neither clears nor sets it; validation does that on the next submit.
                    if(charSequence != null && charSequence.length() > 0 && editField.getError() != null){
                        editField.setError(null);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

        }
        return fieldView;


    }

    private void updateFields() {
        // Values must be captured before the rows are removed below, or anything typed under the
        // previous delivery type would be lost.
        saveFields();

        // If no delivery is chosen yet but data is loaded, afterLoaded picks one and builds the
        // form, and this call then rebuilds it with that choice.
        if (currentDelivery == null) {
            if (deliveryInformation == null) return;
            afterLoaded();
        }

        // A ready-made cost string from the delivery description is preferred over formatting the
        // numeric cost.
        String deliveryCostString = currentDelivery.getDeliveryCostString();
        if(deliveryCostString != null)
            deliveryCostView.setText(deliveryCostString);
        else
 	       deliveryCostView.setText(getApplication().formatCurrency(currentDelivery.getDeliveryCost()));

        // The cost and its title are shown or hidden together.
        if (currentDelivery.getDeliveryCostVisibility()) {
            deliveryCostView.setVisibility(View.VISIBLE);
            deliveryCostTitleView.setVisibility(View.VISIBLE);
        }
        else {
            deliveryCostView.setVisibility(View.GONE);
            deliveryCostTitleView.setVisibility(View.GONE);
        }

        totalCostView.setText(getApplication().formatCurrency(currentDelivery.getTotalCost()));

        deliveryFieldsView.removeAllViews();
        staticFieldsView.removeAllViews();
        // The array and currentViewFields are replaced together, keeping their indexes in step
        // with the rows built below.
        currentViews = new View[currentDelivery.getFieldsCount()];
        currentViewFields = currentDelivery;

        // Static fields are rebuilt on every delivery change in array order, which keeps child
        // index equal to array index.
        for(int i = 0; i< deliveryInformation.getStaticFields().length;i++)
        {
            DeliverFormField field = deliveryInformation.getStaticFields()[i];
            View fieldView = createFieldView(field);
            staticFieldsView.addView(fieldView);
        }
        for (int i = 0; i < currentDelivery.getFieldsCount(); i++) {
            DeliverFormField field = currentDelivery.getFieldAt(i);
            View fieldView = createFieldView(field);
            currentViews[i] = fieldView;
            deliveryFieldsView.addView(fieldView);

        }


    }


    private void doMakeOrder() {
        // Reports the "make_order" event to the dashboard activity before anything else.
        getDashboardActivity().onEvent("make_order");

        // Input is saved even if validation fails below, so nothing typed is lost.
        saveFields();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the result or the toast appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        boolean valid = true;
        for (int i = 0; i < currentViewFields.getFieldsCount(); i++) {
            DeliverFormField field = currentViewFields.getFieldAt(i);
            // The use of &= instead of && means every field is validated and marked. For example,
            // with three rows where the first is empty, valid becomes false but the other two are
            // still checked and flagged.
            valid &= validateField(field, currentViews[i].findViewById(R.id.field));
        }
        if(staticFieldsView.getChildCount()!=0)
        {
            for (int i = 0; i < staticFieldsView.getChildCount(); i++) {
                DeliverFormField field = deliveryInformation.getStaticFields()[i];
                valid &= validateField(field, staticFieldsView.getChildAt(i).findViewById(R.id.field));
            }
        }

        // Nothing is sent unless all required rows are filled.
        if (!valid) {
            Toast.makeText(getActivity(), "Не все необходимые поля заполнены", Toast.LENGTH_SHORT).show();
        } else {
            // The order is tagged with the chosen delivery id. Per-delivery values are added
            // first, then static ones, each under its field id.
            final OrderData data = new OrderData(currentViewFields.getId());
            for (int i = 0; i < currentViewFields.getFieldsCount(); i++) {
                View view = currentViews[i].findViewById(R.id.field);
                DeliverFormField field = currentViewFields.getFieldAt(i);
                addFieldDataInOrder(field, data, view);
            }

            if(staticFieldsView.getChildCount()!=0)
            {
                for(int i = 0; i< staticFieldsView.getChildCount(); i++)
                {
                    View view = staticFieldsView.getChildAt(i).findViewById(R.id.field);
                    DeliverFormField field = deliveryInformation.getStaticFields()[i];
                    addFieldDataInOrder(field,data,view);
                }
            }

            executeAsync(new ExecutingAsyncTask() {
                private OrderResponse response = null;
                // The cart items are captured on the background thread before makeOrder runs, and
                // this snapshot is handed to onSuccessOrder.
                private CartItem[] items;

                @Override
                public void executeAsync() throws ExecutingException {
                    items = getApplication().getCart().getItems();
                    // currentViewFields is read when the task runs, not when it was created.
                    response = getApplication().getExecutor().makeOrder(data, currentViewFields, getApplication().getCart());
                }

                @Override
                public void afterExecute() {
                    // Without a response, no success handling or navigation happens and the form
                    // stays open.
                    if (response != null) {
                        getApplication().onSuccessOrder(items, deliveryInformation, currentViewFields, data, response);
                        ((MainDashboardActivity)getActivity()).doOpenSuccessOrder(response);
                    }
                }
            });
        }
    }

    private boolean validateField(DeliverFormField field, View currentView) {
        // Dispatch is by instance type, matching getFieldValue, so both agree on how a row is
        // read.
        if (field instanceof DeliveryFormSelectField) {
            return validateSelect((DeliveryFormSelectField)field, currentView);
        } else {
            return validateEditText(field, currentView);
        }
    }

    private boolean validateEditText(DeliverFormField field, View currentView) {
        boolean valid ;

        EditText editText = (EditText)currentView;

        // The value is trimmed, so for a required field "   " counts as empty and fails.
        String value = editText.getText().toString().trim();

        if (field.isRequired() && value.equals("")) {
            editText.setError(getErrorString());
            valid = false;
        }
        else {
            editText.setError(null);
            valid = true;
        }

        return valid;
    }

    private boolean validateSelect(DeliveryFormSelectField field, View currentView) {
        boolean valid ;
        // Here currentView is the R.id.field container, which holds both the spinner and the
        // message view.
        Spinner spinner = (Spinner)currentView.findViewById(R.id.spinner);
        // position 0 is the placeholder item
        if(field.isRequired() && spinner.getSelectedItemPosition()==0)
        {
            ((TextView)currentView.findViewById(R.id.message)).setError(getErrorString());
            // The message view is shown only while the field is in error.
            currentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
            valid = false;
        }
        else
        {
            ((TextView)currentView.findViewById(R.id.message)).setError(null);
            currentView.findViewById(R.id.message).setVisibility(View.GONE);
            valid = true;
        }
        return valid;
    }
    private void addFieldDataInOrder(DeliverFormField field, OrderData data, View currentView) {
        String value = getFieldValue(field, currentView);
        data.setValue(field.getId(), value);
    }

    private String getFieldValue(DeliverFormField field, View currentView) {
        if (field instanceof DeliveryFormSelectField) {
            return getSelectFieldValue((DeliveryFormSelectField) field, currentView);
        } else {
            return getEditTextFieldValue(currentView);
        }
    }

    private String getSelectFieldValue(DeliveryFormSelectField field, View currentView) {


        // Spinner positions are shifted by the placeholder. For example, position 3 maps to select
        // item 2. The placeholder itself gives no value.
        int index = ((Spinner)currentView.findViewById(R.id.spinner)).getSelectedItemPosition();
        // The placeholder yields an empty string rather than an item id.
        if(index!=0)
            index--;
        else
            return "";

        return field.getSelectItems()[index].getId();
    }

    private String getEditTextFieldValue(View currentView) {
        EditText editText = (EditText)currentView;
        // This uses the same trimming as validateEditText, so the stored and submitted value is
        // the one that was validated.
        return editText.getText().toString().trim();
    }
    private CharSequence getErrorString()
    {
        String estring = "Поле не заполнено   ";
        // Colours the whole error text gray (190,190,190), trailing spaces included.
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.rgb(190,190,190));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
        ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
        return ssbuilder;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The attach flag is false, so the container is used only for layout parameters and the
        // view is returned unattached.
        View res = inflater.inflate(R.layout.fragment_offer, container, false);

        deliveryTypesView = (Spinner)res.findViewById(R.id.deliveryTypes);
        deliveryFieldsView = (LinearLayout)res.findViewById(R.id.deliveryFields);
        deliveryCostView = (TextView)res.findViewById(R.id.deliveryCost);
        deliveryCostTitleView = (TextView)res.findViewById(R.id.deliveryCostTitle);
        totalCostView = (TextView)res.findViewById(R.id.totalCost);
        buyButton = (Button)res.findViewById(R.id.buyButton);

        deliveryTypesView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the descriptions array directly, because the adapter was
                // built over that same array.
                currentDelivery = deliveryInformation.getDeliverDescriptions()[i];
                // The choice becomes the stored default that afterLoaded looks up next time.
                orderDataStorage.setDefaultDeliveryType(currentDelivery.getId());
                updateFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // restore the selected delivery after recreation
        if (savedInstanceState != null && savedInstanceState.containsKey("currentDelivery")) {
            // This restored value is replaced when afterLoaded runs, which selects by the stored
            // default type instead.
            currentDelivery = (DeliverDescription) savedInstanceState.getSerializable("currentDelivery");
        }
        // saveFields reads this layout, so onCreateView must run before onPause or updateFields.
        staticFieldsView = (LinearLayout) res.findViewById(R.id.deliveryStaticFields);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation, collection and submission all happen in doMakeOrder.
                doMakeOrder();
            }
        });
        return res;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable accepts this value, so DeliverDescription is Serializable. The value is
        // null if nothing has been chosen yet.
        outState.putSerializable("currentDelivery", currentDelivery);
    }
}
