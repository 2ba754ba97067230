/*
 * Converts dp to pixels and rounds to the nearest one; for example, 10dp at density 2.75 gives 28.
 */
package com.ralnozo.mplus.utils;

import com.ralnozo.mplus.base.BaseApplication;

public class DensityUtils {

    public static int dp2px(float dp) {
        return (int) (dp * BaseApplication.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }
}
