package display;

import android.util.DisplayMetrics;

/**
 * Gives the screen density, in dots per inch, of the given metrics.
 */
public interface DisplayMetricsProvider {

	int getDensity(DisplayMetrics metrics);
}
