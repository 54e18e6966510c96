/*
 * Builds one plan from a server JSON object and formats its price for display. Missing string keys
 * become empty strings, a missing or non-numeric price becomes NaN, and a missing currency falls
 * back to USD.
 */
package com.dormezo.zrdevbd.model;

import org.json.JSONObject;

public class SubscriptionPlan {
    private String productId;
    private String name;
    private String duration;
    private double price;
    private String currency;

    public SubscriptionPlan(JSONObject obj) {
        this.productId = obj.optString("product_id");
        this.name = obj.optString("name");
        this.duration = obj.optString("duration");
        this.price = obj.optDouble("price");
        // The second argument is the fallback used only when the key is absent, so a plan without
        // a currency always reads as USD.
        this.currency = obj.optString("currency", "USD");
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public double getPrice() {
        return price;
    }
    public String getCurrency() {
        return currency;
    }

    /**
     * Always two decimals after the currency code, for example USD and 4.99 give "USD 4.99", and 5
     * gives "USD 5.00".
     */
    public String getFormattedPrice() {
        return currency + " " + String.format("%.2f", price);
    }
}
