package org.quatetix.library.util;

import android.content.Context;

/**
 * Unit conversions for layout code.
 */
public class ConversionUtil {

    /**
     * Converts density-independent pixels to pixels for the context's display, rounded to the
     * nearest whole pixel.
     */
    public static int convertDipToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
