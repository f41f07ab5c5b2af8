package edu.dorrira.ictutils.library.pulltorefresh;

import edu.dorrira.ictutils.R;

public class SwipeRefreshLayoutUtils {

    /**
     * The four colour resource ids of the refresh animation.
     */
    public static int[] getDefaultColorScheme() {
        // Returns a new array on every call, so a caller may change its copy.
        return new int[] {
                R.color.ictutils_refresh_color_1,
                R.color.ictutils_refresh_color_2,
                R.color.ictutils_refresh_color_3,
                R.color.ictutils_refresh_color_4
        };
    }
}
