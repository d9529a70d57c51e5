/*
 * Converts dp to pixels by screen density, rounding: 3 dp at 1.5 gives 5.
 */
package com.zenverex.dfu.util;

import android.content.Context;

public class DimensionUtils {

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
