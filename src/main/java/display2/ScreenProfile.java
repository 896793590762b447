package display2;

import android.util.DisplayMetrics;

/**
 * Sizes of the payment panel for a display, in pixels, for portrait: the panel is 320 x 480 dp,
 * cut to the screen, with a 48 dp header and a 48 dp footer (landscape swaps width and height).
 */
public final class ScreenProfile {

	private final int viewWidth;
	private final int viewHeight;
	private final int headerHeight;
	private final int footerHeight;

	private ScreenProfile(int viewWidth, int viewHeight, int headerHeight, int footerHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.headerHeight = headerHeight;
		this.footerHeight = footerHeight;
	}

	public static ScreenProfile forDisplay(int density, int minDimension, int maxDimension) {
		return new ScreenProfile(Math.min(minDimension, 320 * density / DisplayMetrics.DENSITY_DEFAULT),
				Math.min(maxDimension, 480 * density / DisplayMetrics.DENSITY_DEFAULT), 48 * density / DisplayMetrics.DENSITY_DEFAULT, 48 * density / DisplayMetrics.DENSITY_DEFAULT);
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public int getFooterHeight() {
		return footerHeight;
	}
}
