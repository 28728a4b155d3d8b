package app.razorpay;

import android.app.Activity;

import com.pelbeza.R;
import com.pelbeza.model.InAppPaymentDetailsModel;
import com.razorpay.Checkout;

import org.json.JSONException;
import org.json.JSONObject;

import app.payment.PaymentHandler;
import app.payment.PurchaseType;

/**
 * Opens Razorpay Checkout for the order the server created. Checkout delivers the result itself,
 * through its own fragment, to the Activity's com.razorpay.PaymentResultListener, so no activity
 * result is handled here.
 */
public class RazorpayPaymentHandler extends PaymentHandler {

    public RazorpayPaymentHandler(Activity activity, PurchaseType purchaseType) {
        super(activity, purchaseType);
    }

    @Override
    public void handlePaymentDetails(InAppPaymentDetailsModel details) {
        Checkout checkout = new Checkout();
        checkout.setKeyID(details.getMerchantKey());
        try {
            JSONObject options = new JSONObject();
            options.put("name", context.getString(R.string.app_name));
            options.put("order_id", details.getOrderId());
            options.put("currency", "INR");
            // Razorpay takes the amount in paise.
            options.put("amount", Math.round(details.getAmount() * 100));
            checkout.open(activity, options);
        } catch (JSONException e) {
            showError(e.getMessage(), true);
        }
    }
}
