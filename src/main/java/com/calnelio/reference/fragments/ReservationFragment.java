/*
 * Lets a user reserve or order one product in one shop, and the type field chooses between the
 * "reserve" and "order" wording. The send button copies the form into a ReservationData.
 * doMakeReservation validates that object and runs sendData as a "ReservationRequest" through the
 * async executor. afterExecute branches on the reply: an error shows a warning unless a retry is
 * allowed, an order number opens the success screen with the total cost, and any other reply shows
 * a toast and pops the back stack. Product, shop, type and price go through the instance bundle,
 * but the typed form is rebuilt on each click.
 */
package com.calnelio.reference.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.framework.executing.ExecutingAsyncTask;
import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationFragment extends BasicContentFragment {

    /**
     * Both constants are compared with the type field; they are also the values sent as "type" in
     * the request.
     */
    public static final String RESERVE_TYPE = "reserve";
    public static final String ORDER_TYPE = "order";

    private String productId;
    private String shopId;
    private String productName;
    private String shopName;
    private String type;
    private ReservationData reservationData;
    /**
     * Unit price, multiplied by the entered count when a reply carries an order number.
     */
    private int price;

    /**
     * Leaves every field null and the price 0 until onCreate restores them from a saved bundle.
     */
    public ReservationFragment(){}

    public ReservationFragment(String productId, String shopId, String productName, String shopName, String type, int price) {
        this.productId = productId;
        this.shopId = shopId;
        this.productName = productName;
        this.shopName = shopName;
        this.type = type;
        this.price = price;
    }

    @Override
    protected String getTitle() {
        // Any type other than "reserve", including null, gets the order title.
        return RESERVE_TYPE.equals(type) ? "Резервирование" : "Заказ товара";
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values written in onSaveInstanceState, under matching keys.
        if (savedInstanceState != null) {
            productId = savedInstanceState.getString("productId");
            shopId = savedInstanceState.getString("shopId");
            shopName = savedInstanceState.getString("shopName");
            productName = savedInstanceState.getString("productName");
            type = savedInstanceState.getString("type");
            price = savedInstanceState.getInt("price");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("productId", productId);
        outState.putString("shopId", shopId);
        outState.putString("shopName", shopName);
        outState.putString("productName", productName);
        outState.putString("type", type);
        outState.putInt("price", price);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the product and shop ids as key-value pairs after the event name.
        getDashboardActivity().onEvent("reservation", "product_id", productId, "shop_id", shopId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_reservation, container, false);
        String doing;
        // Only "order" gets order wording here; any other value, including null, gets the
        // reservation wording.
        if (ORDER_TYPE.equals(type))
            doing = "заказа";
        else
            doing = "резервирования";

        TextView header = (TextView)res.findViewById(R.id.reservation_product_name);
        // The slots are filled in order with the action word, the product name and the shop name.
        String headerString = "Для %s \"%s\" в магазине \"%s\" укажите, пожалуйста, свои контактные данные";
        headerString = String.format(headerString, doing, productName, shopName);
        header.setText(headerString);
        final EditText clientName = (EditText)res.findViewById(R.id.reservation_client_name);
        final EditText email = (EditText)res.findViewById(R.id.reservation_email);
        final EditText phone = (EditText)res.findViewById(R.id.reservation_phone_number);
        final EditText count = (EditText)res.findViewById(R.id.reservation_count);
        final EditText comment = (EditText)res.findViewById(R.id.reservation_comment);
        final CheckBox agreed = (CheckBox) res.findViewById(R.id.reservation_agreed);
        Button reserve = (Button)res.findViewById(R.id.reservation_button);
        // Follows the same rule as the header: "order" gets the order label, and every other value
        // gets the reserve label.
        if (ORDER_TYPE.equals(type))
            reserve.setText("Заказать");
        else
            reserve.setText("Зарезервировать");

        reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent is needed before the form is read; without it only the warning dialog
                // appears.
                if (agreed.isChecked()) {
                    String sClientName = clientName.getText().toString();
                    String sEmail = email.getText().toString();
                    String sPhone = phone.getText().toString();
                    String sCount = count.getText().toString();
                    String sComment = comment.getText().toString();
                    // The count is kept as text and is only parsed when a reply carries an order
                    // number.
                    reservationData = new ReservationData(sClientName, sEmail, sPhone, sCount, sComment);
                    doMakeReservation();
                } else {
                    new ReservationWarningDialog("Предупреждение", "Для резервирования товара необходимо дать согласие с правилами покупки и оплаты.").
                            show(getActivity().
                                    getSupportFragmentManager(),
                            "dontAgreedDialog");
                }
            }
        });
        return res;
    }

    private JSONObject sendData() throws ExecutingException {
        JSONObject args = new JSONObject();
        try {
            // If put throws JSONException, the exception is only printed and the request below is
            // still sent with the keys added so far.
            args.put("type", type).put("productId", productId).put("shopId", shopId).put("clientName",
                            reservationData.clientName).put("email", reservationData.email).put("phone", reservationData.phone).
                            put("count", reservationData.count).put("comment", reservationData.comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An ExecutingException from the request passes up to the async task's executeAsync.
        return getApplication().getExecutor().customRequest("ReservationRequest", args);
    }

    @Override
    public boolean isHasSearch() {
        return false;
    }

    private void doMakeReservation(){
        // Logged before validation, so a rejected form is counted as well.
        getDashboardActivity().onEvent("make_order");
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // An invalid form gets a warning, and no request is made.
        if (!reservationData.isValidate()) {
            new ReservationWarningDialog("Ошибка резервирования товара", "Проверьте верно ли заполнены все поля.").show(getActivity().getSupportFragmentManager(),
                    "warningDialog");
        } else {

            executeAsync (new ExecutingAsyncTask() {
                // Written by executeAsync and read in afterExecute; a null value means no reply,
                // and the screen is left unchanged.
                private JSONObject response = null;

                @Override
                public void executeAsync() throws ExecutingException {
                    response = sendData();
                }

                @Override
                public void afterExecute() {
                    if (response != null) {
                        try {
                            // On an error reply, the warning appears unless "mayRetry" is true.
                            // When it is true, nothing is shown.
                            if (response.getJSONObject("response").has("error")) {
                                if (!response.getJSONObject("response").optBoolean("mayRetry"))
                                    new ReservationWarningDialog("Ошибка резервирования товара", "Проверьте верно ли заполнены все поля.").show(
                                            getActivity().getSupportFragmentManager(),
                                            "warningDialog");
                            } else {
                                // A "num" key marks a created order, which opens the success
                                // screen instead of closing this one.
                                if (response.getJSONObject("response").has("num")) //Успешный поход на страницу
                                {
                                    String orderNumber = response.getJSONObject("response").getString("num");
                                    // Total equals price times count; a price of 1200 and a count
                                    // of "3" give 3600, with Integer.valueOf parsing the typed
                                    // count.
                                    getDashboardActivity().doOpenSuccessOrder(new OrderResponse(orderNumber, null, price * Integer.valueOf(reservationData.count)));
                                } else {
                                    // A successful reply without "num" is treated as a finished
                                    // reservation: a toast appears and the previous screen
                                    // returns.
                                    Toast.makeText(getDashboardActivity().getBaseContext(),
                                            "Товар успешно зарезервирован", Toast.LENGTH_LONG).show();
                                    getFragmentManager().popBackStack();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private class ReservationData {
        String clientName;
        String email;
        String phone;
        String count;
        String comment;

        private ReservationData(String clientName, String email, String phone, String count, String comment) {
            this.clientName = clientName;
            this.email = email;
            this.phone = phone;
            this.count = count;
            this.comment = comment;
        }

        public boolean isValidate() {
            // Phone, email and count must be non-empty, while the name and comment may be blank;
            // the count is checked only for being non-empty, not for being a number.
            return !phone.equals("") && !email.equals("") && !count.equals("");
        }
    }


    public static class ReservationWarningDialog extends DialogFragment implements DialogInterface.OnClickListener {

        /**
         * The framework re-creates the dialog through this constructor, with its arguments.
         */
        public ReservationWarningDialog() {
        }

        /**
         * Title and message go into the arguments bundle rather than into fields, so they are
         * still there when the framework rebuilds the dialog through the no-argument constructor.
         */
        private ReservationWarningDialog(String title, String message) {
            Bundle arguments = new Bundle();
            arguments.putString("title", title);
            arguments.putString("message", message);
            setArguments(arguments);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds a dialog with a single OK button and uses this fragment as the button's
            // listener.
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton("Ок", this)
                    .setMessage(getArguments().getString("message"));
            return adb.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button is routed to onAgree; any other button value falls through
            // the switch without action.
            switch (which) {
                // положительная кнопка
                case Dialog.BUTTON_POSITIVE:
                    onAgree();
                    break;
            }
        }

        private void onAgree() {

        }
    }
}
