package io.dispel.android;

import android.app.Application;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;

import io.dispel.android.utils.CredentialsManager;
import io.dispel.android.utils.IntercomManager;
import io.dispel.android.utils.NodeApiManager;
import io.dispel.android.utils.ServiceBrokerIpv6Manager;
import io.dispel.android.utils.ServiceBrokerManager;
import io.dispel.android.utils.UtilsSingleton;

import java.io.IOException;

/**
 * The application: the context the singletons read, and the place that sets them up before the
 * first activity starts.
 */
public class DispelApplication extends Application {

    private static final String TAG = "DispelApplication";

    //size of the disk cache that keeps the login between starts
    private static final long CACHE_SIZE = 1024 * 1024;

    private static DispelApplication theInstance = null;

    /**
     * @return the running application
     */
    public static DispelApplication getInstance() {
        return theInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        theInstance = this;

        // Before CredentialsManager is first used, since it reads the cached login from it
        try {
            Reservoir.init(this, CACHE_SIZE);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open the cache", e);
        }

        UtilsSingleton.getInstance().loadCustomFonts();
        IntercomManager.getInstance().initialize(this);

        NodeApiManager.getInstance().setContext(this);
        CredentialsManager.getInstance().setContext(this);
        ServiceBrokerManager.getInstance().setContext(this);
        ServiceBrokerIpv6Manager.getInstance().setContext(this);
    }
}
