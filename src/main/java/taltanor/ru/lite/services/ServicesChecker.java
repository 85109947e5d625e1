/*
 * Queries Google Play services once, at construction, stores the status code and reports to the
 * callback whether that code equals ConnectionResult.SUCCESS. With a null context nothing is
 * queried and the callback is never called.
 */
package taltanor.ru.lite.services;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Класс проверки служб Google
 */

public class ServicesChecker {

    private Context context;
    private ServicesCallback listener;
    /**
     * Holds the raw code from GoogleApiAvailability and is written only by queryServicesStatus.
     */
    private int servicesStatus;

    public ServicesChecker(Context context, ServicesCallback listener) {
        this.context = context;
        this.listener = listener;
        checkServices();
    }

    private boolean isServicesAvailable() {
        return this.servicesStatus == ConnectionResult.SUCCESS;
    }

    private void checkServices() {
        if (this.context == null) return;
        queryServicesStatus();
        listener.onResult(isServicesAvailable());
    }

    private void queryServicesStatus() {
        this.servicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
    }
}
