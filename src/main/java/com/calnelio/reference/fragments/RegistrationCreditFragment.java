/*
 * Collects a buyer's name, phone, email and bank choices for a credit application on the current
 * cart, and submits them as a "CreditRequest" custom request. The send button's click listener
 * copies the form and the cart cost into a CreditRegistrationData. doMakeRequest validates that
 * object, then runs sendData through the executing framework's async task. afterExecute shows a
 * toast and pops the back stack when the reply holds no error. The cart survives re-creation
 * through the saved-instance bundle, and ReservationWarningDialog shows the consent and validation
 * warnings.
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
import android.widget.Toast;

import com.calnelio.framework.executing.ExecutingAsyncTask;
import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.framework.shop.data.ShoppingCart;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationCreditFragment extends BasicContentFragment {
    /**
     * Rebuilt on every send click that has consent, then read by doMakeRequest and sendData; it
     * stays null until the first such click.
     */
    private CreditRegistrationData registrationData;
    /**
     * Starts as an empty cart so onStart and the click listener always have one, even when setCart
     * is never called; setCart or the copy restored in onCreate replaces it.
     */
    private ShoppingCart cart;

    public RegistrationCreditFragment(){
        cart = new ShoppingCart();
    }

    /**
     * The given cart is stored by reference and is what sendData lists and sums, so it must be set
     * before the user presses send.
     */
    public void setCart(ShoppingCart cart) {
        this.cart = cart;
    }

    @Override
    protected String getTitle() {
        return "Оформление кредита";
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
        if (savedInstanceState != null) {
            // Reads the cart saved under the same key in onSaveInstanceState, so a cart passed
            // through setCart is kept when the fragment is re-created.
            cart = (ShoppingCart) savedInstanceState.getSerializable("ShoppingCart");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("ShoppingCart", cart);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen opening with the cart cost as text; a cost of 15000 is sent as
        // "15000".
        getDashboardActivity().onEvent("registration_credit", String.valueOf(cart.getItemsCost()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_registration, container, false);
        final CheckBox alphaBankCheck = (CheckBox) res.findViewById(R.id.alpfa_bank);
        final CheckBox rusBankCheck = (CheckBox) res.findViewById(R.id.russian_bank);
        final EditText fio = (EditText) res.findViewById(R.id.credit_fio);
        final EditText phone = (EditText)res.findViewById(R.id.credit_phone);
        final EditText email = (EditText)res.findViewById(R.id.credit_email);
        final CheckBox agreed = (CheckBox) res.findViewById(R.id.credit_agreed);
        Button sendBtn = (Button)res.findViewById(R.id.credit_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without consent nothing is built or sent and only the warning dialog appears;
                // registrationData keeps whatever value it had before.
                if (agreed.isChecked()) {
                    String sFIO = fio.getText().toString();
                    String sPhone = phone.getText().toString();
                    String sEmail = email.getText().toString();
                    // Both bank flags are read at click time, so either, both or neither may be
                    // set; the sum comes from the cart, not from the form.
                    registrationData = new CreditRegistrationData(sFIO, sPhone, sEmail,
                            cart.getItemsCost(), alphaBankCheck.isChecked(), rusBankCheck.isChecked());
                    doMakeRequest();
                } else {
                    new ReservationWarningDialog("Предупреждение", "Для отправки запроса на оформление кредита необходимо дать согласие на обработку банком персональных данных.").
                            show(getDashboardActivity().
                                    getSupportFragmentManager(),
                            "dontAgreedDialog");
                }
            }
        });
        return res;
    }

    private JSONObject sendData() throws ExecutingException {
        // Stays null if building the arguments throws JSONException; afterExecute treats null as
        // no reply and shows nothing.
        JSONObject object = null;
        try {
            JSONObject jArgs = new JSONObject();
            jArgs.put("fio", registrationData.fio).put("phone", registrationData.phone).
                    put("email", registrationData.email).put("sum", registrationData.sum).
                    put("alphaBank", registrationData.isCheckAlphaBank).put("rusBank", registrationData.isCheckRusBank);

            JSONArray productsJSONArray = new JSONArray();
            // Each cart item becomes one entry holding its product id and count, so a cart of two
            // items gives a two-element "products" array.
            for (CartItem cartItem : cart.getItems()) {
                productsJSONArray.put(new JSONObject().put("productId", cartItem.item.id).put("count", cartItem.count));
            }
            jArgs.put("products", productsJSONArray);

            // An ExecutingException from the request is not caught here and passes up to the async
            // task's executeAsync.
            object = getApplication().getExecutor().customRequest("CreditRequest", jArgs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public boolean isHasSearch() {
        return false;
    }

    private void doMakeRequest() {
        // Logged before validation, so a rejected form is counted as well.
        getDashboardActivity().onEvent("make_order");
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // An invalid form stops here with a dialog, and no request is made.
        if (!registrationData.isValidate()) {
            new ReservationWarningDialog("Ошибка отправки заявки на кредит",
                    "Проверьте правильность заполнения всех полей.").show(getActivity().getSupportFragmentManager(),
                    "warningDialog");
            return;
        }

        executeAsync(new ExecutingAsyncTask() {
            // Written on the worker side by executeAsync and read in afterExecute; it stays null
            // when sendData returns null.
            private JSONObject response = null;

            @Override
            public void executeAsync() throws ExecutingException {
                response = sendData();
            }

            @Override
            public void afterExecute() {
                // A null reply, or one whose "response" object has an "error" key, leaves the
                // screen open without a message; a reply that lacks a "response" object throws
                // JSONException, which is only printed.
                if (response != null) {
                    try {
                        if (!response.getJSONObject("response").has("error")) {
                            Toast.makeText(getDashboardActivity().getBaseContext(),
                                    "Заявка на кредит отправлена", Toast.LENGTH_LONG).show();
                            getFragmentManager().popBackStack();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private class CreditRegistrationData {
        private String fio;
        private String phone;
        private String email;
        private int sum;
        private boolean isCheckAlphaBank;
        private boolean isCheckRusBank;

        private CreditRegistrationData(String sFIO, String sPhone, String sEmail, int sum,
                                       boolean checkAlphaBank, boolean checkRusBank) {
            fio = sFIO;
            phone = sPhone;
            email = sEmail;
            this.sum = sum;
            isCheckAlphaBank = checkAlphaBank;
            isCheckRusBank = checkRusBank;
        }

        public boolean isValidate() {
            // Only name and email must be non-empty; the phone may be blank, and a value made only
            // of spaces passes.
            return !fio.equals("") && !email.equals("");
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
