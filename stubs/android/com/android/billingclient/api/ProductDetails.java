/*
 * Stand-in for the Play Billing library's ProductDetails (not served here). PremiumBuy only names
 * it; nothing in the app creates one.
 */
package com.android.billingclient.api;

/**
 * Empty here; the library's ProductDetails offers getProductId and the offer details.
 */
public final class ProductDetails {
}
