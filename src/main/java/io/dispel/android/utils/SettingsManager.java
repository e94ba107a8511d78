package io.dispel.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import io.dispel.android.DispelApplication;
import io.dispel.android.R;

/**
 * Settings manager is a singleton for setting and getting settings from shared preference.
 * On every setter the preference is saved, on every getter it is read.
 */
public class SettingsManager {

    //tag for the logs
    private static final String TAG = "SettingsManager";

    //singleton instance
    private static SettingsManager theInstance = null;

    //member variables
    protected String mThisClass = getClass().getSimpleName();
    /**
     * Field initializers run before the constructor body, so DispelApplication.getInstance() must
     * already return the application at the first getInstance() call.
     */
    protected Context mContext = DispelApplication.getInstance();
    private SharedPreferences settings = null;
    private SharedPreferences.Editor editor = null;

    /*
     * Constructor for setting the private access for SettingsManager
     */
    private SettingsManager() {
        settings = mContext.getSharedPreferences(mContext.getString(R.string.dispel_settings), Context.MODE_PRIVATE);
        // One editor is shared by all setters. Each setter puts a single key and applies at once,
        // so no setter leaves a change pending for another.
        editor = settings.edit();
    }

    /**
     * @return Singleton instance of SettingsManager
     */
    public static SettingsManager getInstance() {

        //If there is no instance available, create new one
        if (theInstance == null) {
            // The first call opens the preferences file; later calls reuse it.
            theInstance = new SettingsManager();
        }

        //Return already created instance
        return theInstance;
    }

    /**
     * @return the last received data notification change's app inactive time
     */
    public long getLastLowDataWarningMessageTime() {
        // 0 means no warning time has been saved yet.
        return settings.getLong("lastLowDataWarningMessageTime", 0);
    }

    /**
     * Saves last notification sent time
     *
     * @param lastMessageTime last message time
     */
    public void setLastLowDataWarningMessageTime(long lastMessageTime) {
        editor.putLong("lastLowDataWarningMessageTime", lastMessageTime);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        editor.apply();
    }

    /**
     * @return VPN service name set on settings
     */
    public String getVpnServiceName() {
        return settings.getString("VpnServiceName", "Invisible Connection");
    }

    /**
     * Save service name to shared preference
     *
     * @param name vpn service name
     */
    public void setVpnServiceName(String name) {
        editor.putString("VpnServiceName", name);
        editor.apply();
    }

    /**
     * @return desktop client service name set on settings
     */
    public String getDesktopServiceName() {
        return settings.getString("DesktopServiceName", "Invisible Computer");
    }

    /**
     * Sets desktop client service name
     *
     * @param name service name
     */
    public void setDesktopServiceName(String name) {
        editor.putString("DesktopServiceName", name);
        editor.apply();
    }

    /**
     * @return Service broker CaCertificate set on the settings
     */
    public String getServiceBrokerCaCert() {
        // Returns an empty string until setCaCertHttpClient has stored a certificate.
        return settings.getString("ServiceBrokerCaCert", "");
    }

    /**
     * Sets service broker Ca certificate on settings
     *
     * @param cert ca certificate for service broker
     */
    public void setServiceBrokerCaCert(String cert) {
        editor.putString("ServiceBrokerCaCert", cert);
        editor.apply();
    }

    /**
     * @return current connected vpn exit point IP
     */
    public String getConnectedExitPoint() {
        return settings.getString("ConnectedExitPoint", "");
    }

    /**
     * Saves connected vpn exit point Ip to settings
     *
     * @param exit vpn exit point IP
     */
    public void setConnectedExitPoint(String exit) {
        editor.putString("ConnectedExitPoint", exit);
        editor.apply();
    }

    /**
     * @return last active vpn common name if available else empty
     */
    public String getActiveVpnCommonName() {
        return settings.getString("ActiveVpnCommonName", "");
    }

    /**
     * Saves connected vpn client common name to settings
     *
     * @param name vpn client common name
     */
    public void setActiveVpnCommonName(String name) {
        editor.putString("ActiveVpnCommonName", name);
        editor.apply();
    }

    /**
     * @return last active vpn userName or email is available else returns empty
     */
    public String getActiveUserName() {
        return settings.getString("ActiveUserName", "");
    }

    /**
     * Saves last connected vpn user email
     *
     * @param name vpn user email
     */
    public void setActiveUserName(String name) {
        editor.putString("ActiveUserName", name);
        editor.apply();
    }

    /**
     * Get password if available else empty
     *
     * @return vpn user password
     */
    public String getActivePassword() {
        // The value is kept only in encrypted form under "UserCredentials". Empty storage returns
        // "" without calling decrypt, and a decrypt failure also yields "".
        String decryptValue, encryptedValue = settings.getString("UserCredentials", "");
        if (encryptedValue.length() == 0) {
            decryptValue = "";
        } else {
            decryptValue = "";
            try {
                decryptValue = SimpleCrypto.decrypt("PREFS_SECRET_KEY_PLACEHOLDER", encryptedValue);
            } catch (Exception ex) {
            }
        }
        return decryptValue;
    }

    /**
     * Saves vpn user password
     *
     * @param name vpn user password
     */
    public void setActivePassword(String name) {
        try {
            // If encryption throws, nothing is written and the previously stored value stays.
            String encryptedValue = SimpleCrypto.encrypt("PREFS_SECRET_KEY_PLACEHOLDER", name);
            editor.putString("UserCredentials", encryptedValue);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * @return host of the node API, optionally followed by a path
     */
    public String getNodeApiHost() {
        return settings.getString("NodeApiHost", "api.nodehost.example");
    }

    /**
     * @return host of the login service, optionally followed by a path
     */
    public String getLoginHost() {
        return settings.getString("LoginHost", "api.vendor.example");
    }

    /**
     * @return service broker address, reached through the private connection
     */
    public String getServiceBrokerHost() {
        return settings.getString("ServiceBrokerHost", "10.8.0.1");
    }

    /**
     * @return service broker IPv6 address in brackets
     */
    public String getServiceBrokerIpv6Host() {
        return settings.getString("ServiceBrokerIpv6Host", "[fd45:db8:0:1000::1]");
    }

}
