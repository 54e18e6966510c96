/*
 * Adds no behaviour of its own. It has the two-argument constructor that layout inflation calls,
 * so the class can be named directly in XML.
 */
package com.dormezo.zrdevbd.browser;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The private browser's pull-to-refresh container around its WebView.
 */
public class SwipeToRefresh extends SwipeRefreshLayout {

    public SwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
