package app.support;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialogs.NetworkDialog;

/**
 * Shows a non-cancelable NetworkDialog while the requested network is lost and hides it when one
 * is available. The context must be an Activity, because both callbacks cast it, and a
 * LifecycleOwner, whose destruction releases the request.
 */
public class NetworkMonitor {
    private final Context context;
    private final NetworkDialog loadingDialog;

    /**
     * Transport types are OR'ed, so either Wi-Fi or cellular with internet capability satisfies
     * the request.
     */
    private final NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build();

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            ((Activity) context).runOnUiThread(loadingDialog::dismiss);
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            ((Activity) context).runOnUiThread(loadingDialog::show);
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }
    };

    private NetworkMonitor(Context context) {
        this.context = context;
        this.loadingDialog = NetworkDialog.with(context).setCancelable(false);
    }

    public void registerNetworkCallback() {
        // Failures, for example a SecurityException when the network permission is absent, are
        // only recorded. The dialog then never reacts to connectivity.
        try {
            ConnectivityManager connectivityManager =
                    context.getSystemService(ConnectivityManager.class);
            connectivityManager.requestNetwork(request, networkCallback);
            // Released when the activity is destroyed, so it neither keeps the activity nor shows
            // the dialog on it afterwards.
            ((LifecycleOwner) context).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    loadingDialog.dismiss();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static NetworkMonitor create(Context context) {
        return new NetworkMonitor(context);
    }
}
