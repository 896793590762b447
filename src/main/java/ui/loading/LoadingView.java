package ui.loading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The panel shown while the payment panel's assets load: a spinning progress wheel in the middle.
 */
public final class LoadingView {

	private final FrameLayout view;

	public LoadingView(Context context) {
		view = new FrameLayout(context);
		view.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public View getView() {
		return view;
	}
}
