/*
 * Forwards every click on its view to the owning ErrorDialog's onConfirm method.
 */
package display2;

import android.view.View;

final class DialogClickListener implements View.OnClickListener {

	private ErrorDialog owner;
	
	DialogClickListener(ErrorDialog errorDialog) {
		owner = errorDialog;
	}
		
	@Override
	public final void onClick(View v) {
		owner.onConfirm();
	}

}
