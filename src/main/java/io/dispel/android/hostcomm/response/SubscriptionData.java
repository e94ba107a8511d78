/*
 * One subscription plan, with id, name, description and monthly_price, plus allowances for
 * computing minutes and bandwidth and an overage price for each. Allowances are ints but every
 * price is a String, so prices must be parsed before any arithmetic.
 */
package io.dispel.android.hostcomm.response;

public class SubscriptionData {
    public int id;
    public String name;
    public int computing_minute_allowance;
    public int bandwidth_allowance;
    public String computing_overage_price;
    public String bandwidth_overage_price;
    public String monthly_price;
    public String description;

    public SubscriptionData() {}

    public SubscriptionData(
            final int id,
            final String name,
            final int computing_minute_allowance,
            final int bandwidth_allowance,
            final String computing_overage_price,
            final String bandwidth_overage_price,
            final String monthly_price,
            final String description) {
        this.id = id;
        this.name = name;
        this.computing_minute_allowance = computing_minute_allowance;
        this.bandwidth_allowance = bandwidth_allowance;
        this.computing_overage_price = computing_overage_price;
        this.bandwidth_overage_price = bandwidth_overage_price;
        this.monthly_price = monthly_price;
        this.description = description;
    }
}
