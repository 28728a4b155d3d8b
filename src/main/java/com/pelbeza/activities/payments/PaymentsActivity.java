/*
 * Hosts a PaymentsFragment inside a container frame and sends the user back to UserAccountActivity
 * when they press back or when the fragment reports a result. onCreate sets the layout and then
 * calls showPaymentsFragment. That method reads the "requester" extra into two flags, passes the
 * same extras to the fragment, wires the fragment's result listener and posts the replace
 * transaction. The flags are read later, on return, to pick which fragmentIndex extra goes with
 * the switch back.
 */
package com.pelbeza.activities.payments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.support.UiHelper;
import com.pelbeza.R;
import com.pelbeza.activities.UserAccountActivity;
import com.pelbeza.core.BaseActivity;
import com.pelbeza.fragments.PaymentsFragment;

public class PaymentsActivity extends BaseActivity{

    /**
     * Set only when the "requester" extra equals "payments" (case-insensitive); together with
     * inmatesRequester it picks the index sent back to UserAccountActivity.
     */
    private boolean paymentsRequester;
    private boolean inmatesRequester;

    private void showPaymentsFragment(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null ){
            String requester = bundle.getString("requester");
            // When the extra is missing or empty, both flags stay false, and returnToUserAccount
            // then puts no fragmentIndex in its bundle.
            if(requester != null && !requester.isEmpty()) {
                paymentsRequester = requester.equalsIgnoreCase("payments");
                inmatesRequester = requester.equalsIgnoreCase("inmates");
            }
        }
        PaymentsFragment paymentsFragment = new PaymentsFragment();
        paymentsFragment.setArguments(bundle);
        paymentsFragment.setActivityListener((String message, Context context) -> handleFragmentResult(message, context));
        // The Handler is built on the main thread, so the commit runs as a later main-thread
        // message, after onCreate has returned and the content view exists.
        final Runnable fragmentCommitter = () -> commitFragment(paymentsFragment);
        final Handler fragmentHandler = new Handler();
        fragmentHandler.post(fragmentCommitter);
    }

    private void commitFragment(PaymentsFragment fragment){
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.payments_container_frame, fragment);
        fragmentTransaction.commit();
    }

    private void returnToUserAccount(Context context){
        Bundle bundle = new Bundle();
        // Payments puts index 6 and inmates puts index 4; any other requester sends an empty
        // bundle.
        if(paymentsRequester)
            bundle.putInt("fragmentIndex", 6);
        else if(inmatesRequester)
            bundle.putInt("fragmentIndex", 4);

        UiHelper.switchActivityWithExtras(context, UserAccountActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_v2);
        enableHomeButton();
        showPaymentsFragment();
    }

    private void handleFragmentResult(String message, Context context){
        // The fragment's message is shown through the base activity's dialog helper, and that
        // dialog's click listener leads back to the user account screen.
        showDialogWithListener(context, message, view -> onBackClick(context, view));
    }

    private void onBackClick(Context context, View view){
        returnToUserAccount(context);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always goes through returnToUserAccount instead of simply
        // finishing this activity.
        returnToUserAccount(this);
    }

    public interface ResultCallback{
        void onResult(String message, Context context);
    }
}
