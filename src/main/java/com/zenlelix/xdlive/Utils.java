/*
 * Converts dp to whole pixels, rounding to nearest (10dp at density 1.5 gives 15), and finds
 * drawable ids by name.
 */
package com.zenlelix.xdlive;

import android.content.Context;

public class Utils {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
