/*
 * Models the user account record that the host returns: snake_case public fields that Gson fills
 * by matching JSON keys to field names, plus three client-side flags with default values.
 * Instances come either from fromJson, which decodes a standalone JSON document through the
 * no-argument constructor, or from the all-fields constructor when a caller already has every
 * value.
 */
package io.dispel.android.hostcomm.response;

import com.google.gson.Gson;

public class UserData
{
    public int id;
    public String hours_visited;
    public int credits;
    public double bandwidth_used;
    public String phone;
    public int downgrade_requested;
    public String created_at;
    public String credit_reserve;
    public String subscription_signup_date;
    public boolean show_notifications;
    public boolean overage_autocharge_permission;
    public boolean make_receipts;
    public String updated_at;
    public boolean accepted_terms_of_service;
    public double computing_minutes_used;
    public int subscription_id;
    public String email;
    public int times_visited;
    public boolean accepted_privacy_policy;
    public boolean validated_email;
    public String intercom_hash;
    public String intercom_android_hash;
    public int bill_31_days;
    public int bill_30_days;
    public int bill_29_days;
    public int bill_28_days;
    public boolean can_build_vpn;
    public double desktop_usage_remaining;
    public boolean can_build_desktop;
    public boolean free_trial_expired;
    public double vpn_usage_remaining;

    /**
     * Gson creates objects through the no-argument constructor when one exists, so these
     * initializers run first and the defaults of true, true and null stay in place whenever the
     * JSON has no key with the same name; primitive fields without a key stay 0 or false.
     */
    public boolean isAdmin = true;
    public boolean validAccount = true;
    public String invalidAccountMessage = null;

    /**
     * Parameters map one-to-one onto the fields by name, but the bill values arrive in ascending
     * order (28 to 31 days) while the fields are declared in descending order, so callers must
     * follow this parameter list, not the field order.
     */
    public UserData(int id, String hours_visited, int credits, double bandwidth_used, String phone,
                    int downgrade_requested, String created_at, String credit_reserve,
                    String subscription_signup_date, boolean show_notifications,
                    boolean overage_autocharge_permission, boolean make_receipts, String updated_at,
                    boolean accepted_terms_of_service, double computing_minutes_used,
                    int subscription_id, String email, int times_visited,
                    boolean accepted_privacy_policy, boolean validated_email, String intercom_hash,
                    String intercom_android_hash, int bill_28_days, int bill_29_days,
                    int bill_30_days, int bill_31_days, boolean can_build_vpn,
                    double desktop_usage_remaining, boolean can_build_desktop,
                    boolean free_trial_expired, double vpn_usage_remaining)
    {
        this.id = id;
        this.hours_visited = hours_visited;
        this.credits = credits;
        this.bandwidth_used = bandwidth_used;
        this.phone = phone;
        this.downgrade_requested = downgrade_requested;
        this.created_at = created_at;
        this.credit_reserve = credit_reserve;
        this.subscription_signup_date = subscription_signup_date;
        this.show_notifications = show_notifications;
        this.overage_autocharge_permission = overage_autocharge_permission;
        this.make_receipts = make_receipts;
        this.updated_at = updated_at;
        this.accepted_terms_of_service = accepted_terms_of_service;
        this.computing_minutes_used = computing_minutes_used;
        this.subscription_id = subscription_id;
        this.email = email;
        this.times_visited = times_visited;
        this.accepted_privacy_policy = accepted_privacy_policy;
        this.validated_email = validated_email;
        this.intercom_hash = intercom_hash;
        this.intercom_android_hash = intercom_android_hash;
        this.bill_28_days = bill_28_days;
        this.bill_29_days = bill_29_days;
        this.bill_30_days = bill_30_days;
        this.bill_31_days = bill_31_days;
        this.can_build_vpn = can_build_vpn;
        this.desktop_usage_remaining = desktop_usage_remaining;
        this.can_build_desktop = can_build_desktop;
        this.free_trial_expired = free_trial_expired;
        this.vpn_usage_remaining = vpn_usage_remaining;
    }

    /**
     * Required for Gson decoding as described above; removing it would skip the field initializers
     * of the three client-side flags.
     */
    public UserData()
    {
    }

    /**
     * Initialize a UserData object from the given JSON string.
     *
     * @param json - JSON text.
     * @return - the UserData object
     */
    public static UserData fromJson(final String json)
    {
        // De-serialize it
        Gson gson = new Gson();
        // A null or empty json string makes Gson return null instead of an object, and malformed
        // JSON makes it throw a JsonSyntaxException, so callers must handle both outcomes.
        UserData resp = gson.fromJson(json, UserData.class);

        return resp;
    }
}
