/*
 * Adds no behaviour to SwipeRefreshLayout and offers only the constructor used when inflating from
 * XML.
 */
package com.ralnozo.mplus.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
