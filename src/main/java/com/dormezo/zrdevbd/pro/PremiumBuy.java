/*
 * Callback contract handing a billing library ProductDetails to its click method.
 */
package com.dormezo.zrdevbd.pro;

import com.android.billingclient.api.ProductDetails;

public interface PremiumBuy {

    public void click(ProductDetails details);

}
