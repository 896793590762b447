package display;

import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Picks the density source for the platform: densityDpi exists from SDK 4 on; older platforms are
 * taken as the default density.
 */
public final class DensityProviderFactory {

	private final int sdkVersion;

	public DensityProviderFactory(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public DisplayMetricsProvider createProvider() {
		if (sdkVersion >= Build.VERSION_CODES.DONUT) {
			return metrics -> metrics.densityDpi;
		}
		return metrics -> DisplayMetrics.DENSITY_DEFAULT;
	}
}
